/*
 * Wraps a path's JSON and caches its title, description, type, navigli names, author and
 * favourite/vote counters. The fields are read from the object that ContentEntity.getContent
 * selects, which is the "poiContent" or "pathContent" child when present and otherwise the root.
 * Each constructor runs ContentEntity's own initialisation first and then this one. The update
 * methods write the new values into that same JSON object before changing the cached fields, so
 * getJsonString reflects the change.
 */
package it.jalritix.navigli.entities;

import android.util.Log;

import it.jalritix.navigli.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Path element.
 *
 */
public class PathEntity extends ContentEntity {

    /** Constants */
    private static final String TAG = PathEntity.class.getName();
    /** Constants */

    /**
     * Title.
     */
    private String title;

    /**
     * Navigli.
     */
    private String[] navigli;

    /**
     * Path type.
     */
    private String pathType;

    /**
     * Description.
     */
    private String description;

    /**
     * Author.
     */
    private UserEntity author;

    /**
     * Favourites (tot).
     */
    private int favourites;

    /**
     * User favourites.
     */
    private int favourite;

    /**
     * Tot votes.
     */
    private int votes;

    /**
     * User votes.
     */
    private int voted;

    /**
     * Constructor.
     *
     * @param json JSON string.
     */
    public PathEntity(String json) {
        super(json);
        initialize();
    }

    /**
     * Constructor.
     *
     * @param json JSON.
     */
    public PathEntity(JSONObject json) {
        super(json);
        initialize();
    }

    /**
     * Missing numeric keys read as 0, and missing text keys read as empty strings rather than
     * null.
     */
    private void initialize() {

        if (this.getJson() != null) {
            JSONObject contentJson = getContent();
            JSONArray poiNavigli = contentJson.optJSONArray("navigli");

            if (poiNavigli == null) {
                navigli = new String[0];
            } else {
                navigli = new String[poiNavigli.length()];
                int i = 0;

                // The copy is all-or-nothing: if any entry cannot be read as a string, the whole
                // array falls back to empty rather than keeping a partly filled one with null
                // slots.
                try {
                    for (; i < poiNavigli.length(); i++) {
                        navigli[i] = poiNavigli.getString(i);
                    }
                } catch (JSONException e) {
                    navigli = new String[0];
                }
            }

            favourite = contentJson.optInt("favourite");
            favourites = contentJson.optInt("favourites");
            voted = contentJson.optInt("voted");
            votes = contentJson.optInt("votes");
            pathType = contentJson.optString("pathType", "");
            description = contentJson.optString("description", "");
            title = contentJson.optString("title", "");

            try {
                // getJSONObject throws when "author" is absent or not an object; author then stays
                // null, which getUserThumbUrl and updateUserThumb both allow for.
                JSONObject authorJson = contentJson.getJSONObject("author");
                author = new UserEntity(authorJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the votes.
     *
     * @return The votes.
     */
    public int getVotes() {
        return votes;
    }

    /**
     * Returns the author info.
     *
     * @return The author info.
     */
    public UserEntity getAuthor() {
        return author;
    }

    /**
     * Returns the title.
     *
     * @return The title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Returns the description.
     *
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the path type.
     *
     * @return The path type.
     */
    public String getPathType() {
        return pathType;
    }

    /**
     * Returns the navigli array.
     *
     * @return Navigli array.
     */
    public String[] getNavigliArray() {
        return navigli;
    }

    public String getUserThumbUrl() {
        return (getAuthor() == null) ? null : getAuthor().getThumb();
    }

    /**
     * A null or empty path is only logged at debug level, so the author's thumb stays unchanged.
     */
    public void updateUserThumb(String localThumbPath) {
        if (Utils.isNullOrEmpty(localThumbPath)) {
            Log.d(TAG, String.format("Null or empty thumb path provided for author of path = %s", getId()));
        } else {
            UserEntity user = getAuthor();

            if (user == null) {
                Log.w(TAG, String.format("FAILED to update user thumb for Path: %s", getId()));
            } else {
                user.updateThumb(localThumbPath);
            }
        }
    }

    /**
     * Both counters move together. For example, favourite 0 and favourites 12 with increment 1
     * become 1 and 13; an increment of -1 then restores 0 and 12.
     */
    public void updateFavouritesData(int increment) {
        if (updateData("favourite", "favourites", favourite, favourites, increment)) {
            favourite += increment;
            favourites += increment;
        }
    }

    /**
     * True only for exactly 1, so a counter pushed to 2 by repeated increments reads as not
     * favourite.
     */
    public boolean isFavourite() {
        return (favourite == 1);
    }

    public void updateVotesData(int increment) {
        if (updateData("voted", "votes", voted, votes, increment)) {
            voted += increment;
            votes += increment;
        }
    }

    /**
     * New values are computed from the cached values passed in plus the increment, not re-read
     * from the JSON. The callers change their fields only when this returns true, which happens
     * only once both keys have been written.
     */
    private boolean updateData(String currentKey, String totalKey, int currentValue, int totalValue, int increment) {
        if (getJson() != null) {
            JSONObject contentJson = getContent();

            try {
                // Update user info
                contentJson.putOpt(currentKey, (currentValue + increment));

                // Update tot info
                contentJson.putOpt(totalKey, (totalValue + increment));

                return true;
            } catch (JSONException e) {
                Log.w(TAG, String.format("FAILED to update Favourites data for Path: %s", getId()));
                e.printStackTrace();
            }
        }

        return false;
    }

}
