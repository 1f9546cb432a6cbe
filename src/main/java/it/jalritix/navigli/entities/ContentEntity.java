package it.jalritix.navigli.entities;

import android.util.Log;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.jalritix.navigli.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content comes either from the root JSON or from a wrapped "poiContent" or "pathContent" object.
 * Cached fields are filled at construction and change afterwards only through the update methods.
 */
public class ContentEntity extends BaseEntity {
    private static final String TAG = ContentEntity.class.getName();

    /**
     * Unique identifier.
     */
    private long id;

    /**
     * Base url.
     */
    private String baseUrl;

    /**
     * Image path.
     */
    private String imagePath;

    /**
     * Last updated.
     */
    private String lastUpdated;

    /**
     * POI list.
     */
    private List<PoiEntity> poiList;

    /**
     * Constructor.
     *
     * @param json JSON string.
     */
    public ContentEntity(String json) {
        super(json);
        initialize();
    }

    /**
     * Constructor.
     *
     * @param json JSON.
     */
    public ContentEntity(JSONObject json) {
        super(json);
        initialize();
    }

    /**
     * Runs from each constructor once super has stored the JSON. With a null JSON, poiList stays
     * null and every field keeps its default.
     */
    private void initialize() {
        if (this.getJson() != null) {
            // getContent and getPoiJsonArray both need a non-null JSON, which the check above
            // ensures.
            JSONObject contentJson = getContent();
            JSONArray poiListJson = getPoiJsonArray();
            poiList = new ArrayList<PoiEntity>();

            if (poiListJson != null) {
                PoiEntity poi;
                JSONObject poiJson;
                int length = poiListJson.length();

                for (int i = 0; i < length; i++) {
                    // A non-object entry gives null here, so the PoiEntity built from it keeps all
                    // its fields at their defaults.
                    poiJson = poiListJson.optJSONObject(i);
                    poi = new PoiEntity(poiJson);
                    poiList.add(poi);
                }
            }

            // Missing keys give 0 for the id and empty strings for the text fields.
            id = contentJson.optInt("id");
            imagePath = contentJson.optString("imagePath");
            lastUpdated = contentJson.optString("lastUpdated");
            // baseUrl is read from the root JSON, not from the content wrapper, which is also
            // where updateBaseUrl writes it.
            baseUrl = this.getJson().optString("baseUrl");
        }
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
     * Updates the JSON object with the provided unique identifier.
     *
     * @param newId New unique identifier.
     */
    public void updateId(long newId) {
        try {
            // The id field is cached only after the JSON accepts the value, so the field and the
            // JSON stay in step.
            getContent().putOpt("id", newId);
            this.id = newId;
        } catch (JSONException e) {
            Log.w(TAG, String.format("Cannot update id for content: %s", getId()));
            e.printStackTrace();
        }
    }

    /**
     * Returns the base url.
     *
     * @return Base url.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the full image path
     * (concatenates the base url and image path).
     *
     * @return Image full path.
     */
    public String getImageFullPath() {
        String imageFullPath = imagePath;

        // Only a path with no recognised scheme gets baseUrl prepended. For example "img/a.jpg"
        // with baseUrl "srv/" gives "srv/img/a.jpg", while a path that already has a scheme is
        // returned unchanged.
        if (ImageDownloader.Scheme.UNKNOWN.equals(ImageDownloader.Scheme.ofUri(imagePath))) {
            imageFullPath = baseUrl + imagePath;
        }

        return imageFullPath;
    }

    /**
     * Returns the correct image path (can be either a local
     * or remote path).
     *
     * @return Image path.
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns the last updated.
     *
     * @return Last updated.
     */
    public String getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Returns the JSON content.
     *
     * @return JSON content.
     */
    public JSONObject getContent() {
        // Requires a non-null JSON. It falls back to the root object when there is no wrapper key
        // or the wrapper is not an object, so the result is never null.
        String contentName = getContentName();
        JSONObject content = null;

        if (Utils.isNullOrEmpty(contentName)) {
            content = getJson();
        } else {
            content = getJson().optJSONObject(contentName);

            if (content == null) {
                content = getJson();
            }
        }

        return content;
    }

    /**
     * Returns the POI list.
     *
     * @return POI list.
     */
    public List<PoiEntity> getPoiList() {
        return poiList;
    }

    /**
     * Updates the JSON element adding the map of local image paths.
     *
     * @param resultsMap Local image paths by content identifier.
     */
    public void updateImagePaths(Map<Long, String> resultsMap) {
        if (this.getJson() != null) {
            JSONObject contentJson = getContent();

            try {
                // putOpt ignores a null value, so a content id that is absent from the map leaves
                // the stored imagePath as it was.
                contentJson.putOpt("imagePath", resultsMap.get(getId()));
                imagePath = contentJson.optString("imagePath");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            JSONArray poiListJson = getPoiJsonArray();

            if (poiListJson != null) {
                // POI entities are rebuilt from the updated JSON so their cached image paths
                // match. The list is replaced only when a POI array exists.
                poiList = new ArrayList<PoiEntity>();
                int length = poiListJson.length();
                JSONObject poiJson = null;

                for (int i = 0; i < length; i++) {
                    poiJson = poiListJson.optJSONObject(i);

                    // A non-object entry has no path to update; it still gets a PoiEntity, as in
                    // initialize.
                    if (poiJson != null) {
                        long poiId = poiJson.optLong("id");

                        try {
                            // The same null rule applies here: POIs missing from the map keep their
                            // current path.
                            poiJson.putOpt("imagePath", resultsMap.get(poiId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    PoiEntity poi = new PoiEntity(poiJson);
                    poiList.add(poi);
                }
            }
        }
    }

    /**
     * Returns the filtered content JSON (which does not include images, map, sections and poiList).
     *
     * @return Content JSON.
     */
    public JSONObject getFilteredContentJson() {
        // getContent returns the entity's own object, so the removals below strip these keys from
        // this entity too, not from a copy.
        JSONObject contentJson = getContent();

        if (contentJson != null) {
            contentJson.remove("images");
            contentJson.remove("map");
            contentJson.remove("sections");
            contentJson.remove("poiList");
        }

        return contentJson;
    }

    /**
     * Returns the content name.
     *
     * @return Content name.
     */
    private String getContentName() {
        String contentName = null;
        JSONObject json = getJson();

        // "poiContent" takes precedence when both keys are present.
        if (json.has("poiContent")) {
            contentName = "poiContent";
        } else if (json.has("pathContent")) {
            contentName = "pathContent";
        }

        return contentName;
    }

    /**
     * Requires a non-null JSON.
     */
    public boolean hasContent() {
        JSONObject json = getJson();

        return json.has("poiContent") || json.has("pathContent");
    }

    /**
     * Checks if the content entity is group.
     *
     * @return Group info.
     */
    public boolean isGroup() {
        // A negative id marks a group.
        return (getId() < 0);
    }

    /**
     * Updates the JSON element adding the base url.
     *
     * @param newBaseUrl New base url.
     */
    public void updateBaseUrl(String newBaseUrl) {
        if (getJson() != null) {
            try {
                // Written to the root JSON, where initialize reads it back.
                getJson().putOpt("baseUrl", newBaseUrl);
                this.baseUrl = newBaseUrl;
            } catch (JSONException e) {
                Log.w(TAG, String.format("Cannot update base URL for content: %s", newBaseUrl));
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the title.
     *
     * @return Content title.
     */
    public String getTitle() {
        return getContentFieldValue("title");
    }

    /**
     * Returns the first section content.
     *
     * @return First section content.
     */
    public String getFirstSectionContent() {
        JSONArray sections = getContent().optJSONArray("sections");
        String firstSectionContent = "";

        // Only the first section is checked, and only its "infoTextSection" text. Anything else
        // yields "".
        if (sections != null && sections.length() != 0) {
            JSONObject firstSection = sections.optJSONObject(0);

            if (firstSection != null) {
                JSONObject infoTextSection = firstSection.optJSONObject("infoTextSection");

                if (infoTextSection != null) {
                    firstSectionContent = infoTextSection.optString("text");

                    if (firstSectionContent == null) {
                        firstSectionContent = "";
                    }
                }
            }
        }

        return firstSectionContent;
    }

    /**
     * Returns the Web site URL if present in the content.
     *
     * @return Web site URL.
     */
    public String getWebSiteUrl() {
        JSONArray sections = getContent().optJSONArray("sections");
        String webSiteUrl = "";

        if (sections != null && sections.length() != 0) {
            JSONObject section;
            JSONObject infoListSection;
            JSONArray infoList;
            int size;
            int size2;
            JSONObject item;
            String value;

            // Returns the first infoList value starting with "http", scanning sections in order.
            for (int i = 0; i < sections.length(); i++) {
                section = sections.optJSONObject(i);

                if (section != null) {
                    infoListSection = section.optJSONObject("infoListSection");

                    if (infoListSection != null) {
                        infoList = infoListSection.optJSONArray("infoList");

                        if (infoList != null) {
                            size2 = infoList.length();

                            for (int j = 0; j < size2; j++) {
                                item = infoList.optJSONObject(j);

                                if (item != null) {
                                    value = item.optString("value");

                                    if (value != null && value.startsWith("http")) {
                                        webSiteUrl = value;
                                        // Setting both loop indices to their bounds ends both
                                        // loops after the first match.
                                        i = size = sections.length();
                                        j = size2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return webSiteUrl;
    }

    /**
     * Returns the Facebook URL if present in the content. In case it is not, an empty string is returned.
     *
     * @return Facebook URL.
     */
    public String getFacebookUrl() {
        // Returns "" when "poiUrl" is missing.
        return (getContent() == null) ? "" : getContent().optString("poiUrl", "");
    }

    /**
     * Utility method to read the value of a specific JSON content element.
     * Returns null if the content or the element name is null.
     *
     * @param elementName Element name to be searched.
     * @return Element value.
     */
    private String getContentFieldValue(String elementName) {
        // optString gives "" for a missing key, so null comes only from a null content or a null
        // name.
        return (getContent() == null || elementName == null) ? null : getContent().optString(elementName);
    }

    /**
     * Returns the POI list as a JSONArray.
     *
     * @return JSONArray containing the info on the POIs if present in the content.
     */
    private JSONArray getPoiJsonArray() {
        // An explicit "poiList" wins. Otherwise POIs are gathered from the sections.
        JSONArray poiListJson = null;

        if (getContent() != null) {
            poiListJson = getContent().optJSONArray("poiList");

            if (poiListJson == null) {
                JSONArray sections = getContent().optJSONArray("sections");

                if (sections != null) {
                    JSONObject section;
                    String sectionKey;
                    JSONObject contentSectionJson;
                    String category;
                    JSONArray dateSectionItemArray;

                    for (int i = 0; i < sections.length(); i++) {
                        section = sections.optJSONObject(i);

                        if (section != null) {
                            // Only the first key is examined, so each section is expected to be a
                            // single-key wrapper. An empty section object throws
                            // NoSuchElementException.
                            sectionKey = section.keys().next();

                            if ("itemListSection".equals(sectionKey)) {
                                contentSectionJson = section.optJSONObject("itemListSection");

                                if (contentSectionJson != null) {
                                    category = contentSectionJson.optString("category");

                                    if (category != null && "Poi".equals(category)) {
                                        // A later "Poi" item list replaces everything gathered so
                                        // far, including date items. It is copied, so date items
                                        // gathered later stay out of the section's own list.
                                        JSONArray itemList = contentSectionJson.optJSONArray("itemList");
                                        poiListJson = (itemList == null) ? null : new JSONArray();

                                        for (int j = 0; itemList != null && j < itemList.length(); j++) {
                                            poiListJson.put(itemList.opt(j));
                                        }
                                    }
                                }
                            } else if ("dateSection".equals(sectionKey)) {
                                contentSectionJson = section.optJSONObject("dateSection");

                                if (contentSectionJson != null) {
                                    dateSectionItemArray = contentSectionJson.optJSONArray("items");

                                    if (!Utils.isNullOrEmpty(dateSectionItemArray)) {
                                        if (poiListJson == null) {
                                            // Date items accumulate across all date sections. When
                                            // the list came from an itemListSection, they are
                                            // appended to its copy.
                                            poiListJson = new JSONArray();
                                        }

                                        int size = dateSectionItemArray.length();

                                        for (int j = 0; j < size; j++) {
                                            poiListJson.put(dateSectionItemArray.optJSONObject(j));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return poiListJson;
    }

}
