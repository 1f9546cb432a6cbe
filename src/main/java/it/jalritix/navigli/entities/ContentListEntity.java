package it.jalritix.navigli.entities;

import it.jalritix.navigli.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content list entity.
 *
 */
public class ContentListEntity extends ContentEntity {

    /**
     * Content list array.
     */
    protected JSONArray contentListJsonArray;

    /**
     * Page index.
     */
    private int pageIndex;

    /**
     * Max results.
     */
    private int maxResults;

    /**
     * Constructor.
     *
     * @param pPageIndex    The page index.
     * @param pMaxResults   Max results per page.
     * @param pLatitude     Latitude.
     * @param pLongitude    Longitude.
     * @param pContentArray Content array.
     * @param pIsPoi Flag indicating whether the array is an array of POI-s
     */
    public ContentListEntity(int pPageIndex, int pMaxResults, double pLatitude, double pLongitude, JSONArray pContentArray,
                             boolean pIsPoi) {
        // super runs ContentEntity's setup on this still-empty object, so inherited fields such as
        // the POI list stay empty. Only this class's initialize runs again below.
        super(new JSONObject());
        String contentArrayName = (pIsPoi) ? "poiList" : "pathList";

        try {
            getJson().putOpt(contentArrayName, pContentArray);
            getJson().putOpt("page_index", pPageIndex);
            getJson().putOpt("max_results", pMaxResults);
            getJson().putOpt("lat", pLatitude);
            getJson().putOpt("lon", pLongitude);
            // Skipped if any put fails, which leaves contentListJsonArray null.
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
    public ContentListEntity(String jsonString) {
        super(jsonString);
        initialize();
    }

    /**
     * Constructor.
     *
     * @param jsonObject JSON.
     */
    public ContentListEntity(JSONObject jsonObject) {
        super(jsonObject);
        initialize();
    }

    /**
     * Initializes the object data.
     *
     */
    private void initialize() {
        if (this.getJson() != null) {
            JSONObject contentJson = getContent();
            String contentListName = getListName();

            // With no list key, pageIndex and maxResults stay 0.
            if (Utils.isNullOrEmpty(contentListName)) {
                contentListJsonArray = new JSONArray();
            } else {
                if ("poiList".equals(contentListName) || "pathList".equals(contentListName)) {
                    // optJSONArray gives null when the key holds something other than an array.
                    contentListJsonArray = contentJson.optJSONArray(contentListName);
                } else {
                    contentListJsonArray = new JSONArray();
                }

                // Paging fields are read from the root JSON, not from the content wrapper.
                pageIndex = this.getJson().optInt("page_index");
                maxResults = this.getJson().optInt("max_results");
            }
        }
    }

    /**
     * Returns the content list array.
     *
     * @return Content list array.
     */
    public JSONArray getContentListJsonArray() {
        return contentListJsonArray;
    }

    /**
     * Updates the JSON element adding the content list.
     *
     * @param contentList Content list.
     */
    public void updateContentList(JSONArray contentList) {
        if (this.getJson() != null) {
            String contentListName = getListName();

            try {
                // When neither list key exists the name is null and putOpt does nothing.
                getContent().putOpt(contentListName, contentList);
                contentListJsonArray = contentList;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns the list name.
     *
     * @return List name.
     */
    private String getListName() {
        String listName = null;
        JSONObject content = getContent();

        // "poiList" takes precedence when both keys are present.
        if (content.has("poiList")) {
            listName = "poiList";
        } else if (content.has("pathList")) {
            listName = "pathList";
        }

        return listName;
    }
}
