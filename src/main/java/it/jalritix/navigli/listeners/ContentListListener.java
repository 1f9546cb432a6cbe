package it.jalritix.navigli.listeners;

import org.json.JSONObject;

/**
 * This class represents the ContentListListener.
 *
 */
public interface ContentListListener extends NavigliServiceListener {

    /**
     * Delivers the available content list as unparsed JSON.
     */
    public void onAvailableContentList(JSONObject result);
}
