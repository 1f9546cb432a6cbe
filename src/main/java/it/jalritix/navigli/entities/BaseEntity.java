package it.jalritix.navigli.entities;

import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.Utils;

import org.json.JSONObject;

/**
 * Holds the JSONObject each entity reads its fields from. Subclass update methods write into this
 * same object, so getJsonString reflects their changes.
 */
public class BaseEntity {
    private static final String TAG = BaseEntity.class.getName();

    /**
     * JSON structure.
     */
    private JSONObject json;

    /**
     * Constructor.
     *
     * @param pJson JSON string.
     */
    BaseEntity(String pJson) {
        json = JsonUtils.getJsonFromString(pJson);
    }

    /**
     * Constructor.
     *
     * @param pJson JSON.
     */
    BaseEntity(JSONObject pJson) {
        json = pJson;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject pJson) {
        json = pJson;
    }

    /**
     * Returns the JSON string.
     *
     * @return The JSON string.
     */
    public String getJsonString() {
        // A null JSON gives null here, not the text "null".
        return (json == null) ? null : json.toString();
    }

    /**
     * Returns the JSON string to be used when displaying HTML content
     * (escapes double quotes, etc).
     *
     * @return The JSON string.
     */
    public String getJsonForHTML() {
        return Utils.escapeJsonString(this.getJsonString());
    }

}
