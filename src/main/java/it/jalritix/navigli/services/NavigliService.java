/*
 * Sends POST and GET requests through AsyncRestClient and serves as their NavigliResponseListener.
 * GET requests are de-duplicated by their full URL with query string, using a static concurrent
 * map shared by every instance: a request whose URL is already out is dropped, and its entry is
 * removed when any response arrives or when the device is offline. Errors and failures are passed
 * to the caller's NavigliServiceListener, while success here only clears the map entry. POST
 * requests skip de-duplication.
 */
package it.jalritix.navigli.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.http.AsyncRestClient;
import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NavigliService implements NavigliResponseListener {

    private static final String TAG = NavigliService.class.getName();

    /**
     * Used as a set of in-flight GET URLs; the values are never read.
     */
    private static ConcurrentHashMap<String, String> requestsMap = new ConcurrentHashMap<String, String>();

    public boolean checkConnection(Context activityContext) {
        return Utils.isConnectionAvailable(activityContext);
    }

    protected void postRequest(Context activityContext, String relativeUrl, JSONObject body, NavigliServiceListener serviceListener) {
        if (checkConnection(activityContext)) {
            AsyncRestClient.post(activityContext, relativeUrl, body, NavigliService.this, serviceListener);
        } else {
            // Offline POST requests report an error at once with an empty URL and a null response.
            serviceListener.onError("", null);
        }
    }

    protected void getRequest(Context activityContext, String relativeUrl, RequestParams params, String language, String userId, NavigliServiceListener serviceListener) {

        // A duplicate GET returns without any callback to its listener; only the first request's
        // listener hears the outcome.
        if (checkAndUpdateRequestsMap(relativeUrl, params)) {

            if (checkConnection(activityContext)) {
                AsyncRestClient.get(relativeUrl, params, language, userId, NavigliService.this, serviceListener);
            } else {
                // The entry is removed again when offline, so a later retry of the same URL is not
                // taken for a duplicate.
                removeFromRequestsMap(relativeUrl, params);
                serviceListener.onError("", null);
            }
        }
    }

    @Override
    public void onSuccess(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
        removeFromRequestsMap(relativeUrl, params);
    }

    @Override
    public void onError(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
        removeFromRequestsMap(relativeUrl, params);
        // The null check lets callers pass no service listener; the map entry is cleared either
        // way.
        if (serviceListener != null) {
            serviceListener.onError(relativeUrl, response);
        }
    }

    @Override
    public void onFailure(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener) {
        removeFromRequestsMap(relativeUrl, params);
        if (serviceListener != null) {
            serviceListener.onError(relativeUrl, response);
        }
    }

        /**
         * Returns true and records the URL when it is new, or false when it is already recorded.
         */
        private boolean checkAndUpdateRequestsMap(String relativeUrl, RequestParams params) {
            boolean result = false;
            // The key joins the relative URL with its params, so the same path with different
            // params counts as a different request.
            String requestString = AsyncRestClient.getUrlWithQueryString(relativeUrl, params);
            /**
             * If a request is already in the Hash Map, the new one will be discard
             */
            if (requestsMap.containsKey(requestString)) {
                Log.d(TAG, "Discarded duplicated request: " + requestString);
            } else {
                requestsMap.put(requestString, "");
                Log.d(TAG, "Adding server request: " + requestString);
                result = true;
            }
            return result;
        }

        private void removeFromRequestsMap(String relativeUrl, RequestParams params) {
            // The key is built exactly as in checkAndUpdateRequestsMap, so the same URL and params
            // remove the entry that was added.
            String requestString = AsyncRestClient.getUrlWithQueryString(relativeUrl, params);
            requestsMap.remove(requestString);
        }
        
}
