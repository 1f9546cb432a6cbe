/*
 * Sends every HTTP request through one static AsyncHttpClient, turning a path relative to
 * Constants.SERVER_URL into an absolute URL. Each request gets a NavigliResponseHandler that
 * carries the relative URL and, where supplied, the params, language and user id, so the caller's
 * listener receives that context back with the outcome. JSON bodies go out as UTF-8 text, images
 * as a raw file stream, and query strings are built without URL encoding.
 */
package it.jalritix.navigli.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AsyncRestClient {

    /**
     * Shared by all callers; setURLEncodingEnabled changes this one instance, so a setting made by
     * one call stays in force for later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * lang and userId are not added to the request; they travel only in the handler so the
     * listener gets them back.
     */
    public static void get(String relativeUrl, RequestParams requestParams, String lang, String userId, NavigliResponseListener responseListener,
                           NavigliServiceListener serviceListener) {

        client.setURLEncodingEnabled(false);
        client.get(getAbsoluteUrl(relativeUrl), requestParams,
                new NavigliResponseHandler(relativeUrl, requestParams, lang, userId, responseListener, serviceListener));
    }

    public static void post(final Context context, final String relativeUrl, final JSONObject jsonParams, NavigliResponseListener responseListener,
                            NavigliServiceListener serviceListener) {
        // jsonParams must not be null, since its toString gives the body text.
        HttpEntity entity = getEntityFromJson(jsonParams);

        client.setURLEncodingEnabled(false);
        client.post(context, getAbsoluteUrl(relativeUrl), entity, "application/json",
                new NavigliResponseHandler(relativeUrl, null, null, null, responseListener, serviceListener));
    }

    public static void post(final Context context, final String relativeUrl, final String imagePath, NavigliResponseListener responseListener,
                            NavigliServiceListener serviceListener) {
        // If the file cannot be opened, onError is called at once with only the relative URL and
        // service listener set, and no request is sent.
        File f = new File(imagePath);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            responseListener.onError(relativeUrl, null, null, null, null, serviceListener);
            return;
        }
        InputStreamEntity entity = new InputStreamEntity(fi, f.length());
        entity.setContentType("binary/octet-stream");

        client.setURLEncodingEnabled(false);
        client.post(context, getAbsoluteUrl(relativeUrl), entity, "application/octet-stream",
                new NavigliResponseHandler(relativeUrl, null, null, null, responseListener, serviceListener));
    }

    /**
     * The params, lang and userId go only to the handler; the request itself carries just the JSON
     * body.
     */
    public static void put(final Context context, final String relativeUrl, RequestParams requestParams, String lang, String userId, JSONObject jsonParams,
                           NavigliResponseListener responseListener, NavigliServiceListener serviceListener) {
        HttpEntity entity = getEntityFromJson(jsonParams);
        client.setURLEncodingEnabled(false);
        client.put(context, getAbsoluteUrl(relativeUrl), entity, "application/json",
                new NavigliResponseHandler(relativeUrl, requestParams, lang, userId, responseListener, serviceListener));
    }

    public static void delete(String relativeUrl, NavigliResponseListener responseListener, NavigliServiceListener serviceListener) {
        client.delete(getAbsoluteUrl(relativeUrl), new NavigliResponseHandler(relativeUrl, null, null, null, responseListener, serviceListener));
    }

    // # helpers

    private static HttpEntity getEntityFromJson(JSONObject jsonParams) {
        // Yields null when UTF-8 is reported unsupported; the exception is only printed.
        HttpEntity entity = null;
        try {
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Uses the same no-encoding setting as the requests: relative URL pois with param id=5 gives
     * SERVER_URL/pois?id=5.
     */
    public static String getUrlWithQueryString(String relativeUrl, RequestParams requestParams) {
        return AsyncHttpClient.getUrlWithQueryString(false, getAbsoluteUrl(relativeUrl), requestParams);
    }

    /**
     * The separator is added here, so relative URLs are passed without a leading slash: images/3
     * becomes SERVER_URL/images/3.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return Constants.SERVER_URL + "/" + relativeUrl;
    }
}
