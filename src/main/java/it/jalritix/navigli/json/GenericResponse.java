/*
 * Parses a server reply and pre-extracts its items in the constructor. When "poiContent" is
 * present, every itemListSection section yields an id array keyed by its category, plus Poi
 * objects for category "Poi". Otherwise a "poiList" yields ids under the empty-string key plus
 * PoiStatus entries. Getters then read poiContent fields, the first info-text section, the first
 * http value in the info lists, and the "err"/"msg" fields. updateImagePaths prefixes image paths
 * in the JSON with baseUrl, leaving the Poi objects already built unchanged.
 */
package it.jalritix.navigli.json;

import it.jalritix.navigli.db.PoiStatus;
import it.jalritix.navigli.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GenericResponse extends JSONObject {

	private static final String TAG = GenericResponse.class.getName();

	public static final String KEY_TITLE = "title";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_BASE_URL = "baseUrl";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_ERROR_CODE = "err";
	public static final String KEY_ERROR_MESSAGE = "msg";
	public static final String KEY_POI_SUMMARY = "poiSummary";
	public static final String KEY_POI_CATEGORY = "Poi";
	public static final String KEY_LAST_UPDATED = "lastUpdated";
	public static final String KEY_MAP = "map";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_RESOURCE_PATH = "resourcePath";
	public static final String KEY_LABEL = "label";
	public static final String KEY_VALUE = "value";
	public static final String KEY_ID = "id";
	public static final String KEY_IMAGE_PATH = "imagePath";
	public static final String KEY_TEXT = "text";
	public static final String KEY_SECTIONS = "sections";
	public static final String KEY_INFO_LIST_SECTION = "infoListSection";
	public static final String KEY_INFO_TEXT_SECTION = "infoTextSection";
	public static final String KEY_ITEM_LIST_SECTION = "itemListSection";
	public static final String KEY_INFO_LIST = "infoList";
	public static final String KEY_ITEM_LIST = "itemList";
	public static final String KEY_POI_LIST = "poiList";
	public static final String KEY_POI_CONTENT = "poiContent";

	/**
	 * These are references into this object's own tree, so edits made through them, as in
	 * updateImagePaths, show in toString().
	 */
	protected JSONArray poiList = null;
	protected JSONObject poiContent = null;
	protected JSONArray sections = null;

	private String baseUrl = "";

	/**
	 * Maps each category to its ids. A category whose ids fail to parse maps to null, and a later
	 * section with the same category replaces an earlier one.
	 */
	private Map<String, String[]> sectionItems;
	private Poi[] poiArray;
	private PoiStatus[] poiStatusArray;

	/**
	 * Returns null for a null or empty string, and also for any exception during parsing, such as
	 * malformed JSON, a missing required field or a non-numeric id.
	 */
	public static GenericResponse newInstance(String jsonResponse) {
		GenericResponse response = null;

		if (jsonResponse == null || jsonResponse.length() == 0)
			return response;

		try {
			response = new GenericResponse(jsonResponse);
		} catch (Exception e) {

		}

		return response;
	}

	public GenericResponse(String jsonResponse) throws JSONException {
		super(jsonResponse);

		// poiContent takes precedence: a reply holding both keys is parsed only as poiContent, and
		// its poiList is ignored.
		if (has(KEY_POI_CONTENT)) {
			setPoiContent(optJSONObject(KEY_POI_CONTENT));

			if (getPoiContent() != null) {
				setSections(getPoiContent().optJSONArray(KEY_SECTIONS));
			}

			if (getSections() != null) {
				sectionItems = new HashMap<String, String[]>();
				for (int i = 0; i < getSections().length(); i++) {
					JSONObject section = getSections().getJSONObject(i);

					// The section name is the first key the object yields, so each section is
					// expected to hold one key. An empty section object makes next() throw
					// NoSuchElementException out of the constructor.
					String sectionName = section.keys().next();
					if ("itemListSection".equals(sectionName)) {

						JSONObject itemListSection = section
								.getJSONObject("itemListSection");
						String category = itemListSection.getString("category");
						org.json.JSONArray itemList = itemListSection
								.getJSONArray("itemList");
						String[] ids = getStringFieldArray(itemList, "id");

						sectionItems.put(category, ids);

						// Only items of category "Poi" become Poi objects; if several Poi sections
						// appear, the last one's array is kept.
						if ("Poi".equals(category)) {
							poiArray = populatePoiArray(itemList);
						}
					}
				}
			}

		} else if (has(KEY_POI_LIST)) {
			setPoiList(optJSONArray(KEY_POI_LIST));
			if (getPoiList() != null) {

				sectionItems = new HashMap<String, String[]>();

				String[] ids = new String[getPoiList().length()];
				for (int i = 0; i < getPoiList().length(); i++) {

					// getJSONObject and getString throw JSONException when an entry is not an
					// object or lacks "id", which aborts the whole constructor.
					ids[i] = getPoiList().getJSONObject(i).getString("id");

				}
				poiStatusArray = populatePoiStatusArray(getPoiList());

				// Uncategorised ids go under the empty-string key: {"poiList":[{"id":"7"}]} gives
				// {"": ["7"]}.
				sectionItems.put("", ids);

			}
		}

		// Stays "" when absent; updateImagePaths prepends this value.
		if (has(KEY_BASE_URL)) {
			setBaseUrl(optString(KEY_BASE_URL));

		}

	}

	public JSONObject getPoiContent() {
		return poiContent;
	}

	public void setPoiContent(JSONObject poiContent) {
		this.poiContent = poiContent;
	}

	public JSONArray getPoiList() {
		return poiList;
	}

	public void setPoiList(JSONArray poiList) {
		this.poiList = poiList;
	}

	public JSONArray getSections() {
		return sections;
	}

	public void setSections(JSONArray sections) {
		this.sections = sections;
	}

	public String getPoiId() {

		return getPoiContentField(KEY_ID);
	}

	public String getMapValue() {

		return getPoiContentField(KEY_MAP);
	}

	public String getPoiImagePath() {

		return getPoiContentField(KEY_IMAGE_PATH);
	}

	public String getPoiCategory() {

		return getPoiContentField(KEY_CATEGORY);
	}

	public String getPoiTitle() {

		return getPoiContentField(KEY_TITLE);
	}

	public String getLastUpdated() {

		return getPoiContentField(KEY_LAST_UPDATED);
	}

	/**
	 * Holds ids for every itemListSection category, or the poiList ids under the key ""; it is
	 * null when neither was parsed.
	 */
	public Map<String, String[]> getPoiIds() {

		return sectionItems;
	}

	public Poi[] getPoiArray() {

		return poiArray;
	}

	/**
	 * Serializes only poiContent, not the whole reply.
	 */
	public String getBodyString() {
		return (getPoiContent() == null ? null : getPoiContent().toString());
	}

	/**
	 * 
	 * @param field
	 *            The poiContent object field
	 * @return if poiContent == null or field == null, <code>null</code>,
	 *         else the value, or an empty string if the field is missing.
	 */
	public String getPoiContentField(String field) {

		return (getPoiContent() == null || field == null) ? null
				: getPoiContent().optString(field);
	}

	/**
	 * 
	 * @param field
	 *            The poiContent object field
	 * @return if poiContent == null or field == null, 0, else the value, or 0
	 *         if the field is missing or not a number.
	 */
	public int getPoiContentFieldInt(String field) {

		return (getPoiContent() == null || field == null) ? 0
				: getPoiContent().optInt(field);
	}

	/**
	 * Looks only at sections[0]; if that is not an infoTextSection, "" is returned even when a
	 * later section is one. optString yields "" for a missing text field.
	 */
	public String getFirstSectionContent() {
		String sectionContent = "";

		if (sections == null || sections.length() == 0) {
			return sectionContent;
		}

		JSONObject sectionObject = sections.optJSONObject(0);
		if (sectionObject == null) {
			return sectionContent;
		}

		JSONObject infoTextSection = sectionObject
				.optJSONObject(GenericResponse.KEY_INFO_TEXT_SECTION);
		if (infoTextSection == null) {
			return sectionContent;
		}

		String content = infoTextSection.optString(GenericResponse.KEY_TEXT);
		if (content == null) {
			return sectionContent;
		}

		sectionContent = content;

		return sectionContent;
	}

	/**
	 * Scans infoListSection sections in order and returns the first infoList value starting with
	 * "http", which also matches "https"; it returns "" when there is none. Only the prefix is
	 * compared, so any value beginning with those four letters qualifies.
	 */
	public String getWebSiteUrl() {
	
		String webSite = "";
		if (sections == null || sections.length() == 0) {
			return webSite;
		}

		for (int i = 0; i < sections.length(); i++) {
			JSONObject sectionObject = sections.optJSONObject(i);
			if (sectionObject == null) {
				continue;
			}

			JSONObject infoListSection = sectionObject
					.optJSONObject(KEY_INFO_LIST_SECTION);
			if (infoListSection == null) {
				continue;
			}

			JSONArray infoList = infoListSection.optJSONArray(KEY_INFO_LIST);
			if (infoList == null) {
				continue;
			}

			for (int k = 0; k < infoList.length(); k++) {
				JSONObject infoListItem = infoList.optJSONObject(k);
				if (infoListItem == null) {
					continue;
				}

				String infoListItemValue = infoListItem.optString(GenericResponse.KEY_VALUE);
				if (infoListItemValue == null) {
					continue;
				}

				if (infoListItemValue.startsWith("http")) {
					webSite = infoListItemValue ;
					return webSite;
				}

			}

		}

		return webSite;
	}

	/**
	 * @return Returns true if the GenericResponse has the '"err"' tag
	 */
	public boolean isError() {
		if (this.has(KEY_ERROR_CODE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return Returns the '"err"' tag value of the GenericResponse
	 */
	public String getErrorCode() {
		String error = null;
		try {
			// getString throws when "err" is absent, so the result is null in that case.
			error = getString(KEY_ERROR_CODE);
		} catch (JSONException e) {
		}
		return error;
	}

	/**
	 * @param message
	 *            Sets the '"err"' tag value of the current GenericResponse
	 */
	public void setErrorCode(String message) {
		setErrorField(KEY_ERROR_CODE, message);
	}

	/**
	 * @return Returns the '"msg"' tag value of the GenericResponse
	 */
	public String getErrorMessage() {
		String message = null;
		try {
			message = this.getString(KEY_ERROR_MESSAGE);
		} catch (JSONException e) {
		}
		return message;
	}

	/**
	 * @param message
	 *            Sets the '"msg"' tag value of the current GenericResponse
	 */
	public void setErrorMessage(String message) {
		setErrorField(KEY_ERROR_MESSAGE, message);
	}

	/**
	 * 
	 * @param errorField
	 *            The field of the error object, such as '"msg"' or '"err"'.
	 * 
	 * @param messageValue
	 *            The message value of the corresponding field.
	 */
	private void setErrorField(String errorField, String messageValue) {
		// org.json's put removes the key when messageValue is null, so setErrorCode(null) makes
		// isError() false.
		try {
			this.put(errorField, messageValue);
		} catch (JSONException e) {

		}
	}

	/**
	 * Returns null if any element is not an object or lacks attributeName, discarding the values
	 * already read.
	 */
	private String[] getStringFieldArray(org.json.JSONArray array,
			String attributeName) {
		String[] outArray = new String[array.length()];
		try {

			for (int i = 0; i < array.length(); i++) {

				JSONObject poiObject;
				poiObject = array.getJSONObject(i);
				outArray[i] = poiObject.getString(attributeName);

			}
		} catch (JSONException e) {

			e.printStackTrace();
			return null;
		}
		return outArray;
	}

	/**
	 * Builds one PoiStatus per poiList entry from its numeric "id" and its lastUpdated text
	 * converted by Utils.getDateInMillis; a missing lastUpdated passes "". A JSONException gives
	 * null, while a non-numeric id throws NumberFormatException out of the constructor.
	 */
	private PoiStatus[] populatePoiStatusArray(org.json.JSONArray poiList) {
		PoiStatus[] outArray = new PoiStatus[poiList.length()];
		try {

			for (int i = 0; i < poiList.length(); i++) {

				JSONObject poiObject;
				String lastUpdate;

				poiObject = poiList.getJSONObject(i);

				outArray[i] = new PoiStatus();

				outArray[i].setPoiId(Integer.parseInt(poiObject.getString(KEY_ID)));

				lastUpdate = poiObject
						.optString(GenericResponse.KEY_LAST_UPDATED);

				outArray[i].setLastUpdated(Utils.getDateInMillis(lastUpdate));

			}
		} catch (JSONException e) {

			e.printStackTrace();
			return null;
		}

		return outArray;
	}

	/**
	 * Needs id, title, imagePath, latitude and longitude on every item; if any one is missing, the
	 * whole array becomes null.
	 */
	private Poi[] populatePoiArray(org.json.JSONArray poiList) {
		Poi[] outArray = new Poi[poiList.length()];
		try {

			for (int i = 0; i < poiList.length(); i++) {

				JSONObject poiObject;
				poiObject = poiList.getJSONObject(i);
				outArray[i] = new Poi();
				outArray[i].setId(Integer.parseInt(poiObject.getString(KEY_ID)));
				outArray[i].setTitle(poiObject.getString(KEY_TITLE));
				outArray[i].setImagePath(poiObject.getString(KEY_IMAGE_PATH));

				String latitude = poiObject.getString(KEY_LATITUDE);
				String longitude = poiObject.getString(KEY_LONGITUDE);

				if (latitude != null && longitude != null && !latitude.equals("")
						&& !longitude.equals("")) {
					// Coordinates become microdegrees, truncated toward zero: "45.5" gives
					// 45500000 and "-9.25" gives -9250000. An empty latitude or longitude leaves
					// the point null.
					int latitudeInt = (int) (Double.parseDouble(latitude) * 1e6);
					int longitudeInt = (int) (Double.parseDouble(longitude) * 1e6);

					outArray[i].setGeoPoint(new GeoPoint(latitudeInt, longitudeInt));

				} else {
					outArray[i].setGeoPoint(null);
				}

			}
		} catch (JSONException e) {

			e.printStackTrace();
			return null;
		}
		return outArray;
	}

	public PoiStatus[] getPoiStatusArray() {
		return poiStatusArray;
	}

	public void setPoiStatusArray(PoiStatus[] poiStatusArray) {
		this.poiStatusArray = poiStatusArray;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Prefixes baseUrl onto image paths in place, so a second call prefixes twice: with baseUrl
	 * "B", "p.jpg" becomes "Bp.jpg" and then "BBp.jpg".
	 */
	public void updateImagePaths() {
		
		if (getPoiContent() != null) {
			
			try {
			
				// poiContent is prefixed even when its imagePath is missing or empty, which sets
				// it to baseUrl alone.
				getPoiContent().putOpt(
						KEY_IMAGE_PATH,
						getBaseUrl() + getPoiImagePath());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONArray localSections = getSections();
			if (localSections != null) {
				for (int i = 0; i < localSections.length(); i++) {
					JSONObject sectionItem = localSections.optJSONObject(i);
					if (sectionItem != null) {
						JSONObject itemListSection = sectionItem
								.optJSONObject(KEY_ITEM_LIST_SECTION);
						if (itemListSection != null) {
							JSONArray itemList = itemListSection
									.optJSONArray(KEY_ITEM_LIST);
							if (itemList != null && itemList.length() != 0) {
								for (int k = 0; k < itemList.length(); k++) {
									JSONObject itemObject = itemList
											.optJSONObject(k);
									if (itemObject != null) {
										String imagePathFieldValue = itemObject
												.optString(KEY_IMAGE_PATH);
										// Item-list entries with no image path are skipped, unlike
										// poiContent and poiList entries.
										if (Utils
												.isNullOrEmpty(imagePathFieldValue)) {
											continue;
										}

										try {
											itemObject
													.putOpt(KEY_IMAGE_PATH,
															getBaseUrl()
																	+ imagePathFieldValue);
										} catch (JSONException e) {

											e.printStackTrace();
										}
								

									}
								}
							}

						}
					}
				}
			}
		}

		if (getPoiList() != null) {

			int count = getPoiList().length();
			for (int i = 0; i < count; i++) {
				
				// Every poiList entry is prefixed, including ones with an empty path.
				JSONObject poiObject = getPoiList().optJSONObject(i);
				try {
					poiObject.putOpt(KEY_IMAGE_PATH,
							getBaseUrl()
									+ poiObject.optString(KEY_IMAGE_PATH));
				} catch (JSONException e) {
					
					e.printStackTrace();
				}

			}
		}
	}
}
