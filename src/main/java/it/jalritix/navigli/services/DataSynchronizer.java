/*
 * Keeps a per-user queue of pending add and remove operations on item ids for one item type, saved
 * as JSON in Preferences under the synchronizer's name so it outlives the process. addOperation
 * queues an operation, or cancels the pending inverse for the same item. beginSynchronize empties
 * the queue and sends one PUT per user, counting the requests that are out. A request that fails
 * or errors is queued again. When the count returns to zero, the current user's successful
 * responses go to the OnDataSynchronizedListener, so it should be set before synchronizing.
 */
package it.jalritix.navigli.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.http.AsyncRestClient;
import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSynchronizer {

    private static final String TAG = "DATA_SYNCH";

    /**
     * Preferences key for the saved queue; it falls back to the item type name, so two instances
     * with the same name share one stored queue.
     */
    private String synchronizerName;

    private OnDataSynchronizedListener onDataSynchronizedListener;

    /**
     * Filled only by responseListenerForCurrentUser and emptied by onResponse once no request is
     * out.
     */
    private List<JSONObject> successfulResponses = new ArrayList<JSONObject>();

    private Context context;

    // Pending operations: userId -> { operation -> [itemId, ...] }
    private JSONObject dataStore;

    // Operations sent and not yet all answered: userId -> an object as in dataStore, or an array
    // of them when several requests for the user are out. A failed request puts them back.
    private JSONObject outgoingOperations = new JSONObject();

    private ItemType itemType;

    /**
     * Incremented once per PUT sent and decremented once per response of any kind by onResponse.
     */
    private int outgoingRequestCount = 0;

    public enum OperationType {
        Add("add"),
        Remove("remove");

        private String string;

        private OperationType(String string) {
            this.string = string;
        }

        public String toJsonString() {
            return string;
        }

        /**
         * Add maps to Remove, and Remove maps to Add.
         */
        public static OperationType inverse(OperationType operation) {
            return operation == Add? Remove : Add;
        }
    }

    public enum ItemType {
        Votes("vote"),
        Favourites("favourite");

        private String javascriptString;

        private ItemType(String javascriptString) {
            this.javascriptString = javascriptString;
        }

        public String toJavascriptString() {
            return javascriptString;
        }
    }

    public interface OnDataSynchronizedListener {
        void onDataSynchronized(List<JSONObject> results);
    }

    public DataSynchronizer(Context context, String synchronizerName, ItemType itemType) {
        this.itemType = itemType;
        this.context = context;
        // Example: a null or empty name with ItemType.Votes gives the key "Votes".
        this.synchronizerName = Utils.isNullOrEmpty(synchronizerName)? itemType.name() : synchronizerName;
        String stringJson = Preferences.getCurrent().getString(this.synchronizerName);
        if(!Utils.isNullOrEmpty(stringJson)) {
            try {
                dataStore = new JSONObject(stringJson);
            } catch (JSONException e) {}
        } else {
            dataStore = new JSONObject();
        }
    }

    /**
     * Add is checked before Remove; returns null when the item has no pending operation for that
     * user.
     */
    public OperationType getOperation(String userId, String itemId) {
        if(operationExist(userId, itemId, OperationType.Add)) {
            return OperationType.Add;
        } else if(operationExist(userId, itemId, OperationType.Remove)) {
            return OperationType.Remove;
        }
        return null;
    }

    public void addOperation(String userId, String itemId, OperationType operation, String language) {
        // A duplicate request returns without saving, so an item id appears at most once per
        // operation list.
        if(operationExist(userId, itemId, operation)) return;
        // A pending inverse operation is cancelled instead of queuing a new one
        if(operationExist(userId, itemId, OperationType.inverse(operation))) {
            // Example: with add for item p1 pending, a remove for p1 only deletes that add and
            // leaves nothing queued, since the two cancel out.
            removeOperation(userId, itemId, OperationType.inverse(operation), language);
            return;
        }

        try {
            // Creates the user's object and the operation's array on first use, giving {userId:
            // {"add": [itemId]}}.
            if(!dataStore.has(userId)) {
                dataStore.put(userId, new JSONObject());
            }
            JSONObject userOperation = dataStore.getJSONObject(userId);
            String stringOperation = operation.toJsonString();
            if(!userOperation.has(stringOperation)) {
                userOperation.put(stringOperation, new JSONArray());
            }
            JSONArray operations = userOperation.getJSONArray(stringOperation);
            operations.put(itemId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Saved only after a successful change; the early returns leave Preferences untouched.
        saveState();
    }

    private void saveState() {
        Preferences.getCurrent().set(synchronizerName, dataStore.toString());
    }

    public void setOnDataSynchronizedListener(OnDataSynchronizedListener listener) {
        this.onDataSynchronizedListener = listener;
    }

    public void beginSynchronize() {
        // Passes a null current user, so every request uses defaultResponseListener and no results
        // reach the OnDataSynchronizedListener.
        beginSynchronize(null, UserProfileService.Language.it.toString());
    }

    public void beginSynchronize(String currentUserId, String language) {
        // When offline it returns at once and the queue stays as it is for a later call.
        if(!Utils.isCurrentlyConnected(context)) {
            return;
        }

        Log.d(TAG, "Begin synchronizing...");

        JSONObject dataClone = null;
        try {
           // Snapshot the queue, then clear and persist it before sending, so operations added
           // while requests are in flight form a new queue. A failed request queues its user's
           // operations again.
           dataClone = new JSONObject(dataStore.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        dataStore = new JSONObject();
        saveState();

        // Walks the snapshot, not dataStore, which was just emptied.
        Iterator userIds = dataClone.keys();
        while(userIds.hasNext()) {
            String requestUserId = userIds.next().toString();
            try {
                String resourceName = itemType == ItemType.Votes? "Votes" : "Favourites";
                String requestFormat = "%s/?userId=%s&lang=%s";
                // Example: Votes, user "u1" and language "en" give "Votes/?userId=u1&lang=en".
                String request = String.format(requestFormat, resourceName, requestUserId, language);
                JSONObject userOperations = dataClone.getJSONObject(requestUserId);

                // Only the current user's responses are collected for the listener; other users'
                // successes only count down.
                NavigliResponseListener listener = defaultResponseListener;
                if(requestUserId.equals(currentUserId)) {
                    listener = responseListenerForCurrentUser;
                }
                // The counter goes up before the request is sent, so each response's onResponse
                // has a matching increment.
                outgoingRequestCount++;
                // JSONObject.accumulate stores a single object the first time and turns the value
                // into an array when the same user is sent again, which is the form requeue reads.
                outgoingOperations.accumulate(requestUserId, userOperations);
                Log.d(TAG, "outgoing operations: " + outgoingRequestCount);
                // The body is the user's operations object, such as
                // {"add":["p1"],"remove":["p2"]}.
                AsyncRestClient.put(context, request, null, language, requestUserId, userOperations, listener, this.serviceListener);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan of the user's list for that operation; missing users, missing lists or JSON
     * errors all count as not found.
     */
    private boolean operationExist(String userId, String itemId, OperationType operation) {
        try {
            if(dataStore.has(userId)) {
                JSONObject userOperations = dataStore.getJSONObject(userId);
                if(userOperations.has(operation.toJsonString())) {
                    JSONArray operations = userOperations.getJSONArray(operation.toJsonString());
                    for(int i = 0; i < operations.length(); i++) {
                        if(operations.getString(i).equals(itemId))
                            return true;
                    }
                }
            }
        } catch (JSONException e) {/*silent*/}
        return false;
    }

    /**
     * Requires that operationExist found the operation first, because a missing user or list
     * throws IllegalStateException with the input data.
     */
    private void removeOperation(String userId, String itemId, OperationType operation, String language) {
        try {
            JSONObject userOperations = dataStore.getJSONObject(userId);
            JSONArray operations = userOperations.getJSONArray(operation.toJsonString());
            JSONArray list = new JSONArray();
            int len = operations.length();
            String savedItemId;
            if (operations != null) {
                // Copies every entry except the given item id, so all its occurrences are dropped;
                // the emptied array stays under its key.
                for (int i = 0; i < len; i++){
                    savedItemId = operations.getString(i);
                    if(!savedItemId.equals(itemId)) {
                        list.put(operations.get(i));
                    }
                }
            }
            userOperations.put(operation.toJsonString(), list);
        } catch (JSONException e) {
            throw new IllegalStateException(String.format("Ensure that the remove operation is called with valid data. \n" +
                    "Input data\n userId: %s itemId: %s, operation: %s dataStore: %s", userId, itemId, operation.toJsonString(), dataStore.toString()));
        }
        saveState();
    }


    // Http listeners

    private NavigliResponseListener defaultResponseListener = new NavigliResponseListener() {
        @Override
        public void onSuccess(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            // On success the response body is ignored and the request is only counted as answered.
            DataSynchronizer.this.onResponse();
        }

        @Override
        public void onFailure(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            // requeue runs before onResponse, because onResponse may clear outgoingOperations when
            // this was the last request out.
            requeue(userId, language);
            DataSynchronizer.this.onResponse();
        }

        @Override
        public void onError(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            requeue(userId, language);
            DataSynchronizer.this.onResponse();
        }
    };

    private NavigliResponseListener responseListenerForCurrentUser = new NavigliResponseListener() {
        @Override
        public void onSuccess(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            // JsonUtils.addFieldsToJson gets the response with the request's language and userId
            // before the response is collected for the listener.
            JsonUtils.addFieldsToJson(response, language, userId);
            successfulResponses.add(response);
            Log.d(TAG, "success");

            DataSynchronizer.this.onResponse();
        }

        @Override
        public void onFailure(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            requeue(userId, language);
            DataSynchronizer.this.onResponse();
        }

        @Override
        public void onError(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
            requeue(userId, language);
            DataSynchronizer.this.onResponse();
        }
    };

    /**
     * Passed to AsyncRestClient.put with an empty onError; outcomes are handled through the two
     * response listeners.
     */
    private NavigliServiceListener serviceListener = new NavigliServiceListener() {
        @Override
        public void onError(String relativeUrl, JSONObject response) {}
    };

    /**
     * Queues again, in the order they were sent, the operations of the user's requests still out.
     */
    private void requeue(String userId, String language) {
        // Reads the array form left by accumulate, or wraps the single object, so each sent
        // operations object is walked the same way.
        JSONArray sent = outgoingOperations.optJSONArray(userId);
        if (sent == null) {
            sent = new JSONArray().put(outgoingOperations.optJSONObject(userId));
        }
        for (int i = 0; i < sent.length(); i++) {
            for (OperationType operation : OperationType.values()) {
                JSONArray items = sent.optJSONObject(i).optJSONArray(operation.toJsonString());
                for (int j = 0; items != null && j < items.length(); j++) {
                    // Going through addOperation keeps its cancelling rule: if the user queued
                    // remove p1 after add p1 was sent and the send fails, requeueing add p1
                    // cancels that remove.
                    addOperation(userId, items.optString(j), operation, language);
                }
            }
        }
    }

    private void onResponse() {
        outgoingRequestCount--;
        Log.d(TAG, "outgoing operations: " + outgoingRequestCount);
        // More responses than requests drive the counter below zero, which is rejected.
        if (outgoingRequestCount < 0) {
            throw new IllegalStateException("The counter cannot be < 0. The logic is bugged.");
        }
        if (outgoingRequestCount == 0) {
            // Once nothing is out, the record of sent operations is reset, so a later requeue
            // cannot see them.
            outgoingOperations = new JSONObject();
        }
        if (outgoingRequestCount == 0 && successfulResponses.size() > 0) {
            // The listener gets a copy, and the shared list is cleared before the call, so a sync
            // started from the callback begins with an empty list.
            List<JSONObject> results = new ArrayList<JSONObject>(successfulResponses);
            successfulResponses.clear();
            if(onDataSynchronizedListener != null)
                onDataSynchronizedListener.onDataSynchronized(results);
        }
    }
}
