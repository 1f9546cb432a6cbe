/*
 * Shared constants for the app: server and download URLs, command names read from web-page URLs,
 * REST operation and parameter names, Intent extra keys, directory, file and preference names, and
 * page templates. The server base can be overridden through a system property, which both
 * SERVER_URL and TILES_DOWNLOAD follow. GROUPS_MAP and Page key their lookups on the same five
 * page strings.
 */
package it.jalritix.navigli;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	
	/**
	 * Compile-time false, so code guarded by this flag is skipped.
	 */
	public static final boolean LOG = false;
	
	public static final String ASSETS_BASE_URL = "file:///android_asset/";
	/**
	 * Read once, when the class is initialised; if the property is not set, SERVER_URL and
	 * TILES_DOWNLOAD fall back to built-in defaults.
	 */
	private static final String SERVER = System.getProperty("navigli.server");
	/**
	 * With the property set to S, this becomes S + "/mobile/ws", with no separator check, so S
	 * should not end with a slash.
	 */
	public static final String SERVER_URL = SERVER == null ? "http://waterways.example/mobile/ws" : SERVER + "/mobile/ws";
	
	/**
	 * Query-string prefix; the value is appended directly after the equals sign.
	 */
	public static final String GROUP_PARAM = "?group=";
	public static final String URL_SEPARATOR = "/";
	public static final String ERROR_SEPARATOR = ":";
	
	/**
	 * Activity types passed to NavigationManager.navigateNext;
	 * BackwardCompatibilityActivity.changePage picks GROUP or EVENTS from the page name.
	 */
	public static final int ACTIVITY_TYPE_GROUP = 0;
	public static final int ACTIVITY_TYPE_CONTENTS = 1;
	public static final int ACTIVITY_TYPE_FAVOURITES = 2;
	public static final int ACTIVITY_TYPE_EVENTS = 3;
	
	public static final String HN_POIS = "Pois";
	public static final String HN_PATHS = "Paths";
	public static final String HN_NEAR_POIS = "NearPois";
	public static final String HN_SERVER_REQUEST = "jsonRequest";
	public static final String HN_PAGE_READY = "pageReady";
	public static final String HN_PAGE_REQUEST = "loadNext";
	public static final String HN_HIDE_SPINNER = "hideSpinner";
	public static final String NH_SERVER_RESPONSE = "jsonResponse";
	public static final String HN_PAGE_POPULATED = "pagePopulated";
	public static final String NH_ERROR_POPUP = "error_popup";
	public static final String ADD_CONTACT = "addContact";
	public static final String NH_POPULATE = "populatePage";
	public static final String HN_FAVOURITE = "favourite";
	public static final String NH_NORMAL_POPULATION = "normal";
	public static final String HN_LOAD_POI_LIST = "loadPoiList";
	public static final String HN_LOAD_POI = "loadPoi";
	public static final String NH_POPULATE_LIST = "populateList";
	public static final String NH_EVENT_LIST = "eventList";
	public static final String HN_DELETE_POI = "deletePOI";
	public static final int PREVIEW_IMAGES_NUMBER = 5;
	public static final String HN_LOAD_MAP = "map";
	public static final String NH_SET_EDIT_MODE = "setEditMode";
	public static final String HN_SHOW_IMAGE = "showImage";
	public static final String HN_ADD_IMAGE = "addImage";
	public static final String HN_ADD_EVENT = "addEvent";
	public static final String NH_EVENT_CALENDAR = "eventCalendar";
	public static final String HN_SHOW_GALLERY = "showGallery";
	public static final String REST_PARAM_USERID = "userId";
	public static final String REST_PARAM_NEWSLETTER = "newsletter";
	public static final String REST_PARAM_EMAIL = "email";
	public static final String REST_PARAM_PASSWORD = "password";
	public static final String REST_PARAM_CONFIRM_PASSWORD = "confirmpassword";
	public static final String REST_PARAM_NAME = "name";
	public static final String REST_PARAM_SURNAME = "surname";	
	public static final String REST_PARAM_JOB = "job";
	public static final String REST_PARAM_LANG = "lang";
	public static final String REST_PARAM_LAST_UPDATED = "lastUpdated";
	public static final String REST_PARAM_LATITUDE = "lat";
	public static final String REST_PARAM_LONGITUDE = "lon";
	public static final String REST_PARAM_MAX_RESULTS = "max_results";
	public static final String REST_PARAM_PAGE_INDEX = "page_index";
	
	/**
	 * REST operation paths; group and all are sub-operations under Pois.
	 */
	public static final String REST_OP_POIS_ALL = "Pois/all";
	public static final String REST_OP_POIS = "Pois";
	public static final String REST_OP_POIS_GROUP = "Pois/group";	
	public static final String REST_PARAM_FILTER = "filter";
	public static final String REST_PARAM_ERR_TITLE = "err_title";
	public static final String REST_PARAM_ERR_MESSAGE = "err_message";
	public static final String REST_PARAM_ERR = "err";
	public static final String REST_PARAM_SEARCH_TEXT = "searchText";
	public static final String REST_OP_PATHS = "Paths";
	public static final String REST_OP_FORGOT_PASSWORD = "Users/forgotPassword";
	public static final String REST_OP_LOGIN = "Users/login";
	public static final String REST_OP_REGISTER = "Users/register";
	public static final String REST_OP_FAVOURITES = "Favourites";
	public static final String REST_OP_VOTES = "Votes";
	
	public static final int TWITTER_MAX_CHARS_WITH_IMAGE = 95;
	public static final int TWITTER_MAX_CHARS = 140;
	
	public static final String TRANSITION_FIRST_PAGE = "firstPage";
	public static final String TRANSITION_SLIDE = "slide";
	public static final String TRANSITION_FLIP = "flip";
	public static final String TRANSITION_DISSOLVE = "dissolve";
	/**
	 * Prefix that CustomWebViewClient tests with startsWith to decide that a URL is a command for
	 * the app rather than a link to open.
	 */
	public static final String CUSTOM_PROTOCOL = "native";
	/**
	 * Used as the DataManager request key for POI pages, and to read back the stored response that
	 * pageReady, map and showImage use.
	 */
	public static final String MOBILE_TEMPLATE = "mobile-template";
	
	public static final String JSON_OP_LOAD_POI_LIST = "getPoiList";
	public static final String JSON_OP_LOAD_POI = "getPoi";
	public static final String SET_EDIT_MODE = "setEditMode";
	public static final String DIR_OSMDROID = "osmdroid";
	public static final String DIR_JSON = "json";
	public static final String DIR_IMAGES = "images";
	/**
	 * Same string as DIR_IMAGES, so thumbnails and images resolve to the same directory name.
	 */
	public static final String DIR_THUMBS = "images";
	/**
	 * Intent extra keys shared by the sending code (for example CustomWebViewClient) and the
	 * receiving activity; both sides must use these constants.
	 */
	public static final String EXTRA_POI_TITLE = "poiTitle";
	public static final String EXTRA_POI_LATITUDE = "poiLatitude";
	public static final String EXTRA_POI_LONGITUDE = "poiLongitude";
	public static final String EXTRA_SHOW_MAP = "showMap";
	public static final String EXTRA_POI_INDEX = "poiIndex";
	public static final String EXTRA_POI_LIST = "poiList";
	public static final String EXTRA_ACTIVITY_TYPE = "activityType";
	public static final String EXTRA_POI_IMAGE_PATH = "poiImagePath";
	public static final String DIR_BASE = "Navigli";
	public static final String DIR_USERS = "users";
	public static final String MAPS_ZIP_FILE = "maps.zip";
	public static final String MAPS_ZIP_FILE_BACKUP = "mapsBackup.zip";
	/**
	 * Follows the same property as SERVER_URL: with the property set to S, the zip is fetched from
	 * S + "/maps.zip".
	 */
	public static final String TILES_DOWNLOAD = SERVER == null ? "http://mobile.waterways.example/maps.zip" : SERVER + "/maps.zip";
	public static final String SHARED_PREFS_NAME = "NavigliPrefs";
	public static final String SHARED_PREFS_IS_DOWNLOADING_MAPS = "isDownloadingMaps";
	public static final String FILE_DATE_ON_SERVER = "zipFileDateOnServer";
	public static final String INDEX_TEMPLATE = "home-template";
	public static final String POI_TEMPLATE = "poi-template";
	/**
	 * Holds the same string as MOBILE_TEMPLATE, so the two names can be used interchangeably as a
	 * key.
	 */
	public static final String HTML_POI_CONTENT = "mobile-template";
	public static final String HTML_INFO_CONTENT = "info";
	public static final String HTML_PRIVACY_CONTENT = "privacy";
	public static final String HTML_MAIL_TEMPLATE = "mail-template";
	public static final String PATH_TEMPLATE = "path-template";
	public static final String PATH_LIST_TEMPLATE = "paths-template";
	
	public static final boolean USE_REMOTE_ASSETS = false;
	public static final String ASSET_PAGE_SUFFIX = ".html";

	public static final int DEFAULT_MAP_ZOOM_SINGLE_POI = 16;
	public static final String HN_VOTE = "vote";
	public static final String NH_NEXT_PATHS = "NextPaths";
	public static final String HN_GO_BACK = "loadPrev";

	/**
	 * Page name to group id. It is a public, mutable HashMap, filled once in the static block
	 * below, and its keys are the same strings as the Page constants.
	 */
	public static final Map<String, Long> GROUPS_MAP = new HashMap<String, Long>();
	
	static {
		GROUPS_MAP.put("eventi", -10L);
		GROUPS_MAP.put("navigare", -20L);
		GROUPS_MAP.put("navigli", -30L);
		GROUPS_MAP.put("scoprire", -40L);
		GROUPS_MAP.put("vivere", -50L);
	}
	
	
	/**
	 * Page names used by the side menu, together with a lookup from each name to its title string
	 * resource.
	 */
	public static final class Page {
		public static final String Eventi = "eventi";
		public static final String Navigare = "navigare";
		public static final String Navigli = "navigli";
		public static final String Scoprire = "scoprire";
		public static final String Vivere = "vivere";
		
		/**
		 * Filled by the static block below. The field initializer runs first in textual order, so
		 * the map exists before it is filled.
		 */
		private static Map<String, Integer> pageToTitle = new HashMap<String, Integer>();

		/**
		 * Exact, case-sensitive lookup: "eventi" returns R.string.eventi, while "Eventi" or any
		 * name outside the five constants throws IllegalArgumentException.
		 */
		public static int toTitleResource(String page) {
			if(!pageToTitle.containsKey(page)) throw new IllegalArgumentException("Page.toTitleResource accept as argument only constants contained in Page class. The invalid page passed as argument is: "+page);
			return pageToTitle.get(page);
		}

		static {
            pageToTitle.put(Page.Navigli, R.string.i_navigli);
            pageToTitle.put(Page.Scoprire, R.string.scoprire);
            pageToTitle.put(Page.Vivere, R.string.vivere);
            pageToTitle.put(Page.Navigare, R.string.navigare);
            pageToTitle.put(Page.Eventi, R.string.eventi);
        }
	}
}
