package it.jalritix.navigli.listeners;

import org.json.JSONObject;

public interface ImageSynchronizerListener {

    void onSavedLocally(String userId, String contentId, String language, String url);

    /**
     * Unlike onSavedLocally, remote addition also receives the JSON result.
     */
    void onAddedRemotely(String userId, String contentId, String language, String url, JSONObject result);

    void onError(String relativeUrl, String errorMessage);

}
