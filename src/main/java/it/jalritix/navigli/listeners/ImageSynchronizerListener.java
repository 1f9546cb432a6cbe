/*
 * Reports an image's sync progress for a poi, user and language: saved locally, added remotely
 * with the server's JSON response, or an error with a title and message.
 */
package it.jalritix.navigli.listeners;

import org.json.JSONObject;

public interface ImageSynchronizerListener {

    void onSavedLocally(String poiId, String userId, String language, String localImageName);

    void onAddedRemotely(String poiId, String userId, String language, String localImageName, JSONObject serverResponse);

    void onError(String errorTitle, String errorMessage);

}
