/*
 * Adapts the library's JSON callbacks to a NavigliResponseListener, handing back with each outcome
 * the relative URL, params, language, user id and service listener stored at construction. A JSON
 * reply that JsonUtils.isErr flags is reported as an error though the HTTP call succeeded, other
 * replies as success, and HTTP failures as failure. Every handler built with the full constructor
 * stays in a static set from construction until onFinish.
 */
package it.jalritix.navigli.http;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.utils.JsonUtils;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NavigliResponseHandler extends JsonHttpResponseHandler {
    // # class data
    private String relativeUrl;
    private RequestParams params;
    private String lang;
    private String userId;
    private NavigliResponseListener responseListener;
    private NavigliServiceListener serviceListener;

    // The library's Handler holds a response handler only weakly once its request has run, so a
    // garbage collection before the main thread takes the reply would lose the outcome: each
    // handler is held here until it finishes.
    private static final Set<NavigliResponseHandler> unfinished = Collections.synchronizedSet(new HashSet<NavigliResponseHandler>());

    /**
     * Leaves all fields null and does not join the set, so its callbacks reach no listener.
     */
    public NavigliResponseHandler() {
    }

    public NavigliResponseHandler(String relativeUrl, RequestParams params, String lang, String userId, NavigliResponseListener responseListener,
                                  NavigliServiceListener serviceListener) {
        this.relativeUrl = relativeUrl;
        this.params = params;
        this.lang = lang;
        this.userId = userId;
        this.responseListener = responseListener;
        this.serviceListener = serviceListener;
        unfinished.add(this);
    }

    @Override
    public void onFinish() {
        // Removal here keeps the static set from growing with every finished request.
        unfinished.remove(this);
        super.onFinish();
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The listener runs before the superclass callback; without a listener the reply is only
        // passed on.
        if (null != responseListener) {
            boolean isErr = JsonUtils.isErr(response);
            if (isErr) {
                responseListener.onError(relativeUrl, params, lang, userId, response, serviceListener);
            } else {
                responseListener.onSuccess(relativeUrl, params, lang, userId, response, serviceListener);
            }
        }
        super.onSuccess(response);
    }

    @Override
    public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
        if (null != responseListener) {
            responseListener.onFailure(relativeUrl, params, lang, userId, errorResponse, serviceListener);
        }
        super.onFailure(statusCode, e, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
        // Raw failure bodies are decoded with the platform default charset and parsed, a missing
        // body gives null, and the JSON overload above does the reporting either way.
        JSONObject jsonObject = responseBody == null ? null : JsonUtils.getJsonFromString(new String(responseBody));
        onFailure(statusCode, e, jsonObject);
    }

    @Override
    public void onProgress(int position, int length) {
        // Progress is only logged, never passed to the listener.
        Log.d("progress", "pos: " + position + " len: " + length);
    }
}
