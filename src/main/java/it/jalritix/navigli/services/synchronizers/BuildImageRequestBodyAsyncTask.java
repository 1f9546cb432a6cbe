/*
 * Builds the JSON upload body for an image on an AsyncTask. It copies the ImageItem's JSON, adds
 * the user id, and reports the result to a listener. The body is built in doInBackground, and
 * onPostExecute then calls either onSuccess or onError.
 */
package it.jalritix.navigli.services.synchronizers;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class BuildImageRequestBodyAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private OnOperationCompletedListener listener;

    private String userId;
    private String path;
    private ImageItem data;

    public BuildImageRequestBodyAsyncTask(
        String userId,
        String path,
        ImageItem data,
        OnOperationCompletedListener listener
    ) {
        this.listener = listener;

        this.userId = userId;
        this.path = path;
        this.data = data;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return buildBody();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the UI thread, so the listener callbacks also run there.
        super.onPostExecute(result);

        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onError();
        }
    }

    private JSONObject buildBody() {
        JSONObject object;

        try {
            // The item's JSON is re-parsed into a new object, so adding "user_id" leaves the
            // JSONObject that ImageItem.toJSON hands out unchanged.
            object = new JSONObject(data.toJSON().toString());
            object.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            // A null result makes onPostExecute call onError instead of onSuccess.
            return null;
        }

        Log.d("BODY_BUILDER", "building body");

        Log.d("BODY_BUILDER", "body builded");
        return object;
    }

    public interface OnOperationCompletedListener {

        void onSuccess(JSONObject result);
        void onError();
    }
}
