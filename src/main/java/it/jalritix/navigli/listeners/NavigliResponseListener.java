package it.jalritix.navigli.listeners;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * This class represents the NavigliResponseListener.
 */
public interface NavigliResponseListener {

    /**
     * Every callback echoes the request's url, params, language and userId, and passes
     * serviceListener along so the implementation can notify the original caller.
     */
    public void onSuccess(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener);

    /**
     * NavigliService treats onError and onFailure the same way.
     */
    public void onError(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener serviceListener);

    /**
     * This method is called when a request fails.
     *
     * @param relativeUrl The url of the request
     * @param params      Parameters of the request
     * @param language    current locale
     * @param userId      user id
     * @param response    the json object
     * @param callback    the {@code NavigliServiceListener} to pass the error to
     */
    public void onFailure(String relativeUrl, RequestParams params, String language, String userId, JSONObject response, NavigliServiceListener callback);
}
