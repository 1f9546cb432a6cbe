package it.jalritix.navigli.entities;

import android.util.Log;

import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * A POI whose images are held both as a JSON array and as a key-to-position map. Ordering is by
 * title, ignoring case.
 */
public class PoiEntity extends ContentEntity implements Comparable<PoiEntity> {

    /** Constants */
    private static final String TAG = PoiEntity.class.getName();
    /** End - Constants */

    /**
     * Title.
     */
    private String title;

    /**
     * Type.
     */
    private String poiType;

    /**
     * Partial text description, that can be
     * displayed in a list or on a custom view.
     */
    private String partialDescription;

    /**
     * Images.
     */
    private JSONArray images;

    /**
     * Category.
     */
    private String category;

    /**
     * Latitude.
     */
    private double latitude;

    /**
     * Longitude.
     */
    private double longitude;

    /**
     * Flag to state if map should be shown.
     */
    private boolean hasMap;

    /**
     * Maps an image key (the id string for remote images, the full name for local ones) to its
     * position in images. It is rebuilt whenever positions may change.
     */
    private Map<String, Integer> imageIndexMap;

    /**
     * Constructor.
     *
     * @param json JSON string.
     */
    public PoiEntity(String json) {
        super(json);
        initialize();
    }

    /**
     * Constructor.
     *
     * @param json JSON.
     */
    public PoiEntity(JSONObject json) {
        super(json);
        initialize();
    }

    /**
     * Object initializer.
     *
     */
    private void initialize() {
        if (this.getJson() != null) {
            JSONObject poiContent = getContent();

            this.title = poiContent.optString("title");
            // Missing coordinates become NaN, which getGeoPoint checks for.
            this.latitude = poiContent.optDouble("latitude");
            this.longitude = poiContent.optDouble("longitude");
            this.images = poiContent.optJSONArray("images");
            this.poiType = poiContent.optString("typeName");
            this.category = poiContent.optString("category");
            this.partialDescription = poiContent.optString("description");

            // Must exist before updateImageData fills it.
            this.imageIndexMap = new HashMap<String, Integer>();
            this.hasMap = poiContent.optBoolean("map", false);
            updateImageData();
        }
    }

    public boolean shouldShowMap() {
        return hasMap;
    }

    public boolean hasCategory() {
        return !Utils.isNullOrEmpty(getCategory());
    }

    public String getCategory() {
        return category;
    }

    /**
     * Indexes every image and stores the array back into the content JSON, so a missing array
     * becomes an empty one there too.
     */
    private void updateImageData() {
        // Keys of removed or replaced images must not keep their old positions.
        imageIndexMap.clear();

        if (images != null) {
            ImageEntity image;

            for (int i = 0; i < images.length(); i++) {
                // A non-object entry gives an ImageEntity with id 0, which is keyed as "0".
                image = new ImageEntity(images.optJSONObject(i));

                // Remote images are keyed by id, local ones by file name
                String imageKey = (image.getId() >= 0) ? String.valueOf(image.getId()) : image.getFullName();
                imageIndexMap.put(imageKey, i);
            }
        } else {
            images = new JSONArray();
        }

        try {
            // The content JSON holds this exact array, so later puts into images show up in
            // getJsonString.
            getContent().putOpt("images", images);
        } catch (JSONException e) {
            Log.w(TAG, String.format("Cannot add \"images\" element to POI:", getId()));
            e.printStackTrace();
        }
    }

    /**
     * @return the partial description
     */
    public String getPartialTextDescription() {
        return partialDescription;
    }

    /**
     * Returns the type.
     *
     * @return The type.
     */
    public String getPoiType() {
        return poiType;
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
     * Returns the latitude.
     *
     * @return The latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the longitude.
     *
     * @return The longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the geo point, or null if the coordinates are missing.
     *
     * @return The geo point.
     */
    public GeoPoint getGeoPoint() {
        return (!Double.isNaN(latitude) && !Double.isNaN(longitude)) ? new GeoPoint(latitude, longitude) : null;
    }

    /**
     * Returns the images.
     *
     * @return The images.
     */
    public JSONArray getImages() {
        return images;
    }

    @Override
    public int compareTo(PoiEntity another) {
        // Case-insensitive title order. A POI built from a null JSON has a null title and throws
        // NullPointerException here.
        return this.title.toLowerCase().compareTo(another.title.toLowerCase());
    }

    /**
     * Updates the JSON element adding the local image path.
     *
     * @param resultsMap Results map.
     */
    public void updateImagePath(Map<Long, String> resultsMap) {
        if (this.getJson() != null) {
            try {
                // putOpt ignores a null value, so a missing map entry leaves imagePath unchanged.
                getContent().putOpt("imagePath", resultsMap.get(getId()));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void addImage(ImageEntity imageToAdd) {
        String imageKey = imageToAdd.getFullName();

        // An image whose full name is already a key is ignored. A new one gets the last index.
        if (!imageIndexMap.containsKey(imageKey)) {
            // Relies on images being non-null, which initialize ensures whenever the JSON is set.
            images.put(imageToAdd.getJson());
            imageIndexMap.put(imageKey, (images.length() - 1));
        }
    }

    public void removeImage(String imageKey) {
        Integer index = imageIndexMap.get(imageKey);

        if (index != null) {
            // Positions after the removed index shift down, so the index map is rebuilt.
            images = JsonUtils.removeFromJsonArray(images, index.intValue());
            updateImageData();
        }
    }

    public void updateImage(String imageKey, ImageEntity imageToAdd) {
        Integer index = imageIndexMap.get(imageKey);

        if (index != null) {
            try {
                // The replacement keeps the old position, but its key may differ, so the map is
                // rebuilt.
                images.put(index.intValue(), imageToAdd.getJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            updateImageData();
        }
    }

    public void updateImages(JSONArray newImageList) {
        // A null argument becomes an empty array, and the new array is written into the content
        // JSON.
        images = newImageList;
        updateImageData();
    }

    public void mergeLocalImages(JSONArray localImages) {
        if (Utils.isNullOrEmpty(localImages)) {
            return;
        }

        // Counted first so the index is rebuilt only when something was added.
        int initialImagesNumber = images.length();

        ImageEntity image;

        for (int i = 0; i < localImages.length(); i++) {
            image = new ImageEntity(localImages.optJSONObject(i));

            // Only local images whose full name is not already indexed are added. Remote ones in
            // the list are skipped.
            if (image.isLocal() && !imageIndexMap.containsKey(image.getFullName())) {
                images.put(image.getJson());
            }
        }

        if (images.length() > initialImagesNumber) {
            updateImageData();
        }
    }

}
