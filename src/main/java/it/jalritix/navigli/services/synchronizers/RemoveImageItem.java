/*
 * Holds the poi id and server image id of one pending image deletion, and converts it to and from
 * the JSON object stored in preferences.
 */
package it.jalritix.navigli.services.synchronizers;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveImageItem {
    private String poiId;
    private String imageId;

    public RemoveImageItem(String poiId, String imageId) {
        this.poiId = poiId;
        this.imageId = imageId;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * put with a string key and string values does not fail here, so any JSONException is reported
     * as an IllegalStateException.
     */
    public JSONObject toJSON() {
        try {
            JSONObject result = new JSONObject();
            result.put("poi_id", poiId);
            result.put("image_id", imageId);

            return result;
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state for RemoveImageItem");
        }
    }

    /**
     * If either key is missing, getString throws, and the error is rethrown as an
     * IllegalArgumentException. That exception is unchecked and is not a JSONException.
     */
    public static RemoveImageItem fromJSON(JSONObject json) {
        RemoveImageItem result = null;

        try {
            String poiId = json.getString("poi_id");
            String imageId = json.getString("image_id");
            result = new RemoveImageItem(poiId, imageId);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid json: " + json);
        }

        return result;
    }
}
