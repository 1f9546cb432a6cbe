/*
 * Gathers JSON field names and category values as string constants; the class has no state and no
 * methods.
 */
package it.jalritix.navigli.json;

public class JsonKeys {

	/**
	 * org.json lookups are case-sensitive, so each value must match the field name exactly.
	 * Changing a value changes which field every use of that constant reads or writes.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUBTITLE = "subtitle";
	public static final String KEY_BASE_URL = "baseUrl";
	public static final String KEY_CATEGORY = "category";
	/**
	 * This is the same "err" field that GenericResponse.isError tests. The message and title
	 * fields here, "err_message" and "err_title", differ from the "msg" field that GenericResponse
	 * reads.
	 */
	public static final String KEY_ERR = "err";
	public static final String KEY_ERR_MESSAGE = "err_message";
	public static final String KEY_ERR_TITLE = "err_title";
	public static final String KEY_POI_SUMMARY = "poiSummary";
	/**
	 * These two are values of a section's category field rather than keys; "Poi" is the category
	 * that GenericResponse turns into Poi objects.
	 */
	public static final String KEY_POI_CATEGORY = "Poi";
	public static final String KEY_EVENT_CATEGORY = "Eventi";
	public static final String KEY_LAST_UPDATED = "lastUpdated";
	public static final String KEY_MAP = "map";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_RESOURCE_PATH = "resourcePath";
	public static final String KEY_LABEL = "label";
	public static final String KEY_VALUE = "value";
	public static final String KEY_ID = "id";	
	public static final String KEY_TEXT = "text";
	public static final String KEY_SECTIONS = "sections";
	public static final String KEY_INFO_LIST_SECTION = "infoListSection";
	public static final String KEY_INFO_TEXT_SECTION = "infoTextSection";
	public static final String KEY_ITEM_LIST_SECTION = "itemListSection";
	public static final String KEY_INFO_LIST = "infoList";
	public static final String KEY_ITEM_LIST = "itemList";
	public static final String KEY_POI_LIST = "poiList";
	public static final String KEY_POI_CONTENT = "poiContent";
	public static final String KEY_DATE_SECTION = "dateSection";
	/**
	 * The short forms "lat" and "lon" sit beside "latitude" and "longitude". The two spellings
	 * name different fields and are not interchangeable.
	 */
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON="lon";
	public static final String KEY_POI_URL="poiUrl";
	
	
	public static final String KEY_ITEMS = "items";
	
	/**
	 * Image and user fields use snake_case, for example "image_id", while "imagePath" keeps
	 * camelCase, so the spelling of a key cannot be inferred from its concept.
	 */
	public static final String KEY_IMAGE = "image";
	public static final String KEY_IMAGES = "images";
	public static final String KEY_IMAGE_ID = "image_id";
	public static final String KEY_IMAGE_PATH = "imagePath";
	public static final String KEY_POI_ID = "poi_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_FULL_NAME = "user_full_name";
	public static final String KEY_USER_THUMB = "user_thumb";
	public static final String KEY_VOTED = "voted";
	public static final String KEY_VOTES = "votes";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_IMAGE_TITLE = "image_title";
	public static final String KEY_IMAGE_COMMENT = "image_comment";
	public static final String KEY_IMAGE_BASE64 = "image_base64";
	public static final String KEY_IMAGE_NAME = "image_name";
	public static final String KEY_TYPE_NAME="typeName";
	public static final String KEY_LANG="lang";
	public static final String KEY_FAVOURITE="favourite";
	public static final String KEY_IMAGE_TYPE = "image_type";	
	public static final String KEY_REMOVE = "remove";
	public static final String KEY_ADD = "add";
	public static final String KEY_FAVOURITES="favourites";
	public static final String KEY_NAVIGLI="navigli";
	public static final String KEY_USER_JOB="user_job";
	public static final String KEY_DESCRIPTION="description";
	public static final String KEY_FULL_NAME="full_name";
	public static final String KEY_MEDIUM_NAME="medium_name";
	public static final String KEY_THUMB_NAME="thumb_name";
	/**
	 * "base_url" is a different field from KEY_BASE_URL, which is "baseUrl".
	 */
	public static final String KEY_IMAGE_BASE_URL ="base_url";
	
	public static final String KEY_MAX_RESULTS ="max_results";
	public static final String KEY_PAGE_INDEX ="page_index";
	
	/**
	 * "pathContent" and "pathList" follow the same pattern as "poiContent" and "poiList".
	 */
	public static final String KEY_PATH_CONTENT ="pathContent";
	public static final String KEY_PATH_LIST ="pathList";
	public static final String KEY_PATH_TYPE ="pathType";
}
