package it.jalritix.navigli.listeners;

import org.json.JSONObject;

/**
 * This class represents the NavigliServiceListener.
 */
public interface NavigliServiceListener {

    /**
     * When offline, NavigliService calls this with an empty relativeUrl and a null response.
     */
    public void onError(String relativeUrl, JSONObject response);
}
