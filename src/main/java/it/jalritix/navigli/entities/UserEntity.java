/*
 * Wraps a user JSON object held by BaseEntity, copying its user_id, user_thumb, user_full_name and
 * user_job values into fields once, right after construction; both constructors let BaseEntity
 * hold the JSON and then run initialize. Getters read the cached fields, and updateThumb writes a
 * new thumbnail URL into both the JSON and the field so the two stay in step.
 */
package it.jalritix.navigli.entities;

import android.util.Log;

import it.jalritix.navigli.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEntity extends BaseEntity {
    // # constants
    private static final String TAG = UserEntity.class.getName();

    // # class data
    private long id;
    private String thumb;
    private String fullName;
    private String job;

    public UserEntity(String jsonObject) {
        super(jsonObject);
        initialize();
    }

    public UserEntity(JSONObject jsonObject) {
        super(jsonObject);
        initialize();
    }

    /**
     * With no backing JSON the fields keep their defaults, id 0 and null strings; a missing key
     * instead yields 0 from optInt and an empty string from optString.
     */
    private void initialize() {
        if (null != getJson()) {
            this.id = getJson().optInt("user_id");

            this.thumb = getJson().optString("user_thumb");
            this.fullName = getJson().optString("user_full_name");
            this.job = getJson().optString("user_job");
        }
    }

    public long getId() {
        return id;
    }

    /**
     * A null or empty thumbnail is only logged at debug level and still returned as it is.
     */
    public String getThumb() {
        if (Utils.isNullOrEmpty(thumb)) {
            Log.d(TAG, String.format("No thumb available for user = %s", getId()));
        }
        return thumb;
    }

    public String getFullName() {
        return fullName;
    }

    public String getJob() {
        return job;
    }

    /**
     * Returns false and changes nothing when there is no backing JSON; the field is updated only
     * after putOpt returns without throwing.
     */
    public boolean updateThumb(String newUrl) {
        boolean success = false;
        if (null != getJson()) {
            try {
                getJson().putOpt("user_thumb", newUrl);
                success = true;
                this.thumb = newUrl;
            } catch (JSONException e) {
                Log.w(TAG, String.format("FAILED to update user thumb for User: %s", getId()));
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }
}
