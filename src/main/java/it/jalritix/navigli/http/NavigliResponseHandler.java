package it.jalritix.navigli.http;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.utils.JsonUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class NavigliResponseHandler extends JsonHttpResponseHandler {
    // # class data
    private String relativeUrl;
    private RequestParams params;
    private String lang;
    private String userId;
    private NavigliResponseListener responseListener;
    private NavigliServiceListener serviceListener;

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
    }

    @Override
    public void onSuccess(JSONObject response) {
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
        JSONObject jsonObject = responseBody == null ? null : JsonUtils.getJsonFromString(new String(responseBody));
        onFailure(statusCode, e, jsonObject);
    }

    @Override
    public void onProgress(int position, int length) {
        Log.d("progress", "pos: " + position + " len: " + length);
    }
}
