package it.jalritix.navigli.entities;

import android.util.Log;

import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image element (user related information is present in this entity).
 * {"image":
 *  {"image_id":1257575,
 *  "base_url":"/uploads/reviews/",
 *  "thumb_name":"xxx.jpg",
 *  "medium_name":"bbb.jpg",
 *  "full_name":"eee.jpg",
 *  "user_id":2,
 *  "login":"aaa",
 *  "first_name":"bbb",
 *  "last_name":"ccc",
 *  "thumb":"<user_thumb_url>",
 *  "email":"user@example.com",
 *  "username":"fff"}
 * }
 *
 */
public class ImageEntity extends BaseEntity {

    /** Constants */
    private static final String TAG = ImageEntity.class.getName();
    /** End - Constants */

    /**
     * Unique identifier.
     */
    private long id;

    /**
     * Base url.
     */
    private String base_url;

    /**
     * Thumb name (thumb path without base URL).
     */
    private String thumb_name;

    /**
     * Medium name (medium path without base URL).
     */
    private String medium_name;

    /**
     * Full name (full path without base URL).
     */
    private String full_name;

    /**
     * User entity.
     */
    private UserEntity user;

    /**
     * Constructor.
     *
     * @param baseUrl
     *            Base URL.
     * @param imagePath
     *            Image name, used for thumb, medium and full name.
     * @param userEntity
     *            User entity.
     */
    public ImageEntity(String baseUrl, String imagePath, UserEntity userEntity) {
        // The image keys are written into the JSON taken from userEntity, so image and user data
        // share one object, as in the class example. A null userEntity throws here.
        super(userEntity.getJson()); // The user JSON
        JSONObject contentJson;

        try {
            contentJson = getContent(); // The user JSON content
            // -1 marks the image as local (see isLocal), which makes PoiEntity key it by file
            // name.
            contentJson.put("image_id", -1);
            contentJson.put("base_url", baseUrl);
            contentJson.put("thumb_name", imagePath);
            contentJson.put("medium_name", imagePath);
            contentJson.put("full_name", imagePath);
            // Runs only if every put succeeded.
            this.initialize();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor.
     *
     * @param jsonString JSON string.
     */
    public ImageEntity(String jsonString) {
        super(jsonString);
        this.initialize();
    }

    /**
     * Constructor.
     *
     * @param jsonObject JSON.
     */
    public ImageEntity(JSONObject jsonObject) {
        super(jsonObject);
        this.initialize();
    }

    private void initialize() {
        if (this.getJson() != null) {
            JSONObject contentJson = getContent();
            // Replaces the root with the unwrapped "image" object. Afterwards getJson has no
            // wrapper and getContent falls back to this same object.
            this.setJson(contentJson);

            // A missing image_id gives 0, which counts as remote.
            this.id = contentJson.optInt("image_id");
            this.base_url = contentJson.optString("base_url");
            this.thumb_name = contentJson.optString("thumb_name");
            this.medium_name = contentJson.optString("medium_name");
            this.full_name = contentJson.optString("full_name");

            // The string round trip makes a separate object, so removing the image keys leaves
            // this entity's JSON intact. The keys that remain form the user.
            JSONObject userJson = JsonUtils.getJsonFromString(getContent().toString());
            userJson.remove("image_id");
            userJson.remove("base_url");
            userJson.remove("thumb_name");
            userJson.remove("medium_name");
            userJson.remove("full_name");
            this.user = new UserEntity(userJson);
        }
    }

    /**
     * Returns the content JSON object
     * (to access the "image" JSON segment mapping the entity).
     *
     * @return The JSON object.
     */
    public JSONObject getContent() {
        String contentName = "image";
        JSONObject content = null;

        if (Utils.isNullOrEmpty(contentName)) {
            content = this.getJson();
        } else {
            // Requires a non-null JSON.
            content = this.getJson().optJSONObject(contentName);

            if (content == null) {
                content = this.getJson();
            }
        }

        return content;
    }

    /**
     * Returns the unique identifier relative to the object.
     *
     * @return The unique identifier.
     */
    public long getId() {
        return id;
    }

    /**
     * @return the base_url
     */
    public String getBase_url() {
        return base_url;
    }

    /**
     * Returns the thumb name.
     *
     * @return The thumb name.
     */
    public String getThumbName() {
        return thumb_name;
    }

    /**
     * Returns the medium name.
     *
     * @return The medium name.
     */
    public String getMediumName() {
        return medium_name;
    }

    /**
     * Returns the full name.
     *
     * @return The full name.
     */
    public String getFullName() {
        return full_name;
    }

    public UserEntity getUser() {
        return user;
    }

    /**
     * Returns the thumb name URL.
     *
     * @return The thumb name URL.
     */
    public String getThumbNameUrl() {
        // Plain concatenation, e.g. "/uploads/reviews/" + "xxx.jpg". A missing key contributes "".
        return this.base_url + thumb_name;
    }

    /**
     * Returns the medium name URL.
     *
     * @return The medium name URL.
     */
    public String getMediumNameUrl() {
        return this.base_url + medium_name;
    }

    /**
     * Returns the full name URL.
     *
     * @return The full name URL.
     */
    public String getFullNameUrl() {
        return this.base_url + full_name;
    }

    /**
     * Checks if the image is local.
     *
     * @return Local info.
     */
    public boolean isLocal() {
        // Negative ids are local. The user-entity constructor sets -1.
        return (getId() < 0);
    }

    public void updateThumbName(String newThumbName) {
        if (updateFieldValue("thumb_name", newThumbName)) {
            thumb_name = newThumbName;
        }
    }

    public void updateMediumName(String newMediumName) {
        if (updateFieldValue("medium_name", newMediumName)) {
            medium_name = newMediumName;
        }
    }

    public void updateFullName(String newFullName) {
        if (updateFieldValue("full_name", newFullName)) {
            full_name = newFullName;
        }
    }

    public void updateBaseUrl(String newBaseUrl) {
        if (updateFieldValue("base_url", newBaseUrl)) {
            base_url = newBaseUrl;
        }
    }

    /**
     * The caller updates its cached field only when this returns true.
     */
    private boolean updateFieldValue(String fieldName, String newFieldValue) {
        if (getJson() != null) {
            try {
                // putOpt leaves the key unchanged for a null value, and true is still returned.
                getContent().putOpt(fieldName, newFieldValue);

                return true;
            } catch (JSONException e) {
                Log.w(TAG, String.format("Cannot update field %s with value: %s", fieldName, newFieldValue));
                e.printStackTrace();
            }
        }

        return false;
    }
}
