/*
 * Describes an image tied to a point of interest, and keeps every field in a single JSONObject
 * that is used both to store the item and to send it. Every construction path goes through the
 * private JSON constructor, which validates the object and rejects any object missing one of the
 * seven keys. Each public constructor fills in the fields it does not take as parameters: title
 * and comment default to empty text, and the last-modification time defaults to -1 (unknown). Each
 * getter reads its key from the JSON and turns a read failure into an IllegalStateException.
 */
package it.jalritix.navigli.services.synchronizers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageItem {

    private static final String MIME_TYPE = "image_type";
    private static final String NAME = "image_name";
    private static final String LAST_MODIFICATION = "last_modification";
    private static final String COMMENT = "image_comment";
    private static final String TITLE = "image_title";
    private static final String POI_ID = "poi_id";
    private static final String LANGUAGE = "lang";
    /**
     * Marks a missing modification time, and hasLastModification compares against it.
     */
    public static final long UNKNOWN_LAST_MODIFICATION = -1;

    /**
     * Returned directly by toJSON, so a caller's changes reach this item.
     */
    private JSONObject json;

    public ImageItem(
            String name,
            String mimeType,
            String poiId,
            String language
    ) {
        this(jsonFromParams(name, mimeType, poiId, language, UNKNOWN_LAST_MODIFICATION, "", ""));
    }

    public ImageItem(
            String name,
            String mimeType,
            String poiId,
            String language,
            long lastModification
    ) {
        this(jsonFromParams(name, mimeType, poiId, language, lastModification, "", ""));
    }

    public ImageItem(
            String name,
            String mimeType,
            String poiId,
            String language,
            long lastModification,
            String title,
            String comment
    ) {
        this(jsonFromParams(name, mimeType, poiId, language, lastModification, title, comment));
    }

    private ImageItem(JSONObject json) {
        this.json = json;
        // Validating here covers both the public constructors and fromJson, so every instance
        // holds all seven keys.
        this.validate();
    }

    public JSONObject toJSON() {
        return json;
    }

    public static ImageItem fromJson(JSONObject json) {
        // Throws IllegalStateException when any required key is absent, instead of returning a
        // partial item.
        return new ImageItem(json);
    }

    public String getImageName() {
        try {
            return json.getString(NAME);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid image_name but the json doesn't have one. json: "+json);
        }
    }

    public String getLanguage() {
        try {
            return json.getString(LANGUAGE);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid lang but the json doesn't have one. json: "+json);
        }
    }

    public boolean hasLastModification() {
        try {
            // The key is always present after validation, but a value that is not numeric makes
            // getLong throw, which is turned into IllegalStateException.
            return json.getLong(LAST_MODIFICATION) != UNKNOWN_LAST_MODIFICATION;
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid last_modification but the json doesn't have one. json: "+json);
        }
    }

    public String getImageType() {
        try {
            return json.getString(MIME_TYPE);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid image_type but the json doesn't have one. json: "+json);
        }
    }

    public String getPoiId() {
        try {
            return json.getString(POI_ID);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid poi_id but the json doesn't have one. json: "+json);
        }
    }

    public long getLastModification() {
        // Unlike hasLastModification, a value that is missing or not numeric quietly gives -1
        // here.
        return json.optLong(LAST_MODIFICATION, UNKNOWN_LAST_MODIFICATION);
    }

    private void validate() {
        // Only the presence of each key is checked; values are not checked for type or emptiness.
        if (
            !json.has(NAME)
            || !json.has(COMMENT)
            || !json.has(LANGUAGE)
            || !json.has(MIME_TYPE)
            || !json.has(TITLE)

            || !json.has(LAST_MODIFICATION)
            || !json.has(POI_ID)
        ) {
            throw new IllegalStateException("Invalid state: ImageItem must have a valid image_name, image_type, poi_id, lang, image_title and image_comment. json: "+json);
        }
    }

    private static JSONObject jsonFromParams(
            String name,
            String mimeType,

            String poiId,
            String language,

            long lastModification,
            String title,
            String comment
    ) {
        JSONObject result = new JSONObject();

        try {
            // Android's JSONObject.put drops the key when the value is null, so a null name, type,
            // poi id or language leaves that key out and validate then throws.
            result.put(LANGUAGE, language);
            result.put(NAME, name);
            result.put(MIME_TYPE, mimeType);

            result.put(POI_ID, poiId);
            result.put(LAST_MODIFICATION, lastModification);
            // Null title and comment are replaced with empty text so the item always passes
            // validation.
            result.put(COMMENT, comment == null ? "" : comment);
            result.put(TITLE, title == null ? "" : title);
        } catch (JSONException e) {
            Log.w("Catastrophic", "This cannot happen theoretically");
            e.printStackTrace();
        }

        return result;
    }
}
