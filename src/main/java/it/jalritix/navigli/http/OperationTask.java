/*
 * Runs one blocking web-service call through ServerManager.WSCall off the main thread, optionally
 * behind a non-cancelable progress dialog, then reports the outcome to DataManager on the main
 * thread. A null or error GenericResponse is reported through onErrorFromServer with a connection
 * message; otherwise the parsed response goes in a one-entry map keyed by typeReq, together with
 * id.
 */
package it.jalritix.navigli.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import it.jalritix.navigli.R;
import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.utils.Utils;

import java.util.HashMap;

public class OperationTask extends AsyncTask<String, Integer, String> {
    public static final String TAG = OperationTask.class.getName();

    private Activity activity;

    private ProgressDialog progressDialog;
    private String typeReq;
    private String id;
    private String progressMsg;
    private String errorConnection;
    private boolean showProgress;

    public OperationTask(Activity activity, String typeReq, String id, boolean showProgress) {
        this.activity = activity;
        this.typeReq = typeReq;
        this.id = id;
        this.showProgress = showProgress;

        // Messages are read from resources here; with a null activity they stay null and
        // onPreExecute shows no dialog.
        if (null != activity) {
            this.progressMsg = activity.getResources().getString(R.string.progress_dialog_message);
            this.errorConnection = activity.getResources().getString(R.string.notAvailableInfoMsg);
        }

    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onPreExecute() {
        if (null != activity && showProgress) {
            progressDialog = Utils.newProgressDialogInstance(activity);
            progressDialog.setMessage(progressMsg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first argument is used, so execute must be given at least one URL.
        return ServerManager.WSCall(urls[0]);
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // in case the activity was changed in the mean time and dialog does
            // not exist
        }

        // A null result from newInstance is handled like an error response below.
        GenericResponse respIstance = GenericResponse.newInstance(response);

        if (null == respIstance || respIstance.isError()) {
            // The first argument is always null here, and the message is the one read in the
            // constructor, null when no activity was given.
            DataManager.onErrorFromServer(null, errorConnection);
        } else {
            HashMap<String, GenericResponse> responseMap = new HashMap<String, GenericResponse>();
            responseMap.put(typeReq, respIstance);
            DataManager.onResponseFromServer(responseMap, id);
        }

        super.onPostExecute(response);
    }
}
