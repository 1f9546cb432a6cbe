/*
 * Serves points of interest (POIs) and paths to the app from the server when a connection is
 * available, and otherwise from local JSON files checked against status rows in DBProvider;
 * initialize must run before getInstance returns anything. Server replies come back through
 * onSuccess, which either keeps the local file, when its stored lastUpdated is at least as recent,
 * or takes the reply and saves it in the background. Saving is done by SaveContentAsyncTask, in
 * two passes for new content: a fast save, then a second save after the images are downloaded. The
 * static maps act as in-memory caches shared by every task. Votes, favourites and image changes
 * are applied to the local files at once and handed to DataSynchronizer or ImageSynchronizer,
 * whose callbacks land back in this class.
 */
package it.jalritix.navigli.services;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.NavigliApplication;
import it.jalritix.navigli.db.DBProvider;
import it.jalritix.navigli.db.PoiStatus;
import it.jalritix.navigli.entities.ContentEntity;
import it.jalritix.navigli.entities.ContentListEntity;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.entities.PathEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.listeners.ContentChangedListener;
import it.jalritix.navigli.listeners.ContentListListener;
import it.jalritix.navigli.listeners.ImageDataListener;
import it.jalritix.navigli.listeners.ImageSynchronizerListener;
import it.jalritix.navigli.listeners.ImagesListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.listeners.PathListener;
import it.jalritix.navigli.listeners.PoiListener;
import it.jalritix.navigli.services.synchronizers.ImageItem;
import it.jalritix.navigli.services.synchronizers.ImageSynchronizer;
import it.jalritix.navigli.utils.CustomAsyncTask;
import it.jalritix.navigli.utils.FilterHelper;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.NavigliFileNameGenerator;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both synchronizers, and is also the NavigliService whose onSuccess
 * receives every reply to the requests made here.
 */
public class DataService extends NavigliService implements DataSynchronizer.OnDataSynchronizedListener, ImageSynchronizerListener {

	private static final String TAG = DataService.class.getName();
	private static final String PREFS_DATA_SERVICE = "PrefsDataService";
	/**
	 * Stays null until initialize is called, and is replaced each time initialize runs.
	 */
	private static DataService instance;
	/**
	 * This field and the two synchronizers below are static and shared by every caller; initialize
	 * creates them.
	 */
	private static ImageSynchronizer imageSynchronizer;
	/**
	 * Holds only the listener of the latest addImage or removeImage call, so earlier callers stop
	 * getting image callbacks.
	 */
	private static ImageDataListener imageDataListener;
	private static DataSynchronizer dataSynchronizerVotes;
	private static DataSynchronizer dataSynchronizerFavourites;
	/**
	 * Cache of POI JSON keyed by id. Local list loads fill it from files, and every POI save
	 * writes its copy into it, so later reads skip the disk.
	 */
	private static Map<Long, ContentEntity> poisHashMap = new ConcurrentHashMap<Long, ContentEntity>();
	/**
	 * Distances in metres from the position of the latest local POI load. After sorting it is
	 * replaced by the result of Utils.sortMapByValue, and the key order of that result gives the
	 * order of the POI list.
	 */
	private static Map<Long, Float> poisDistanceHashMap = new ConcurrentHashMap<Long, Float>();
	/**
	 * Cache of path JSON keyed by id, filled the same way as poisHashMap.
	 */
	private static Map<Long, ContentEntity> pathsHashMap = new ConcurrentHashMap<Long, ContentEntity>();
	/**
	 * Ids whose save is running, mapped to the task doing it. POI and path ids share this one map,
	 * and a save for an id already present is skipped.
	 */
	private static Map<Long, SaveContentAsyncTask> saveContentAsyncTaskMap = new ConcurrentHashMap<Long, DataService.SaveContentAsyncTask>();
	// Changed paths whose save has not run yet, keyed by changedPathKey
	private static ConcurrentMap<String, PathEntity> changedPathsHashMap = new ConcurrentHashMap<String, PathEntity>();
	
	private Context context;
	/**
	 * Most recent offline path search, kept so that a new search can cancel it.
	 */
	private LoadLocalContentListAsyncTask currentTask;
	/**
	 * A plain HashSet. raiseImagesChangedListener walks a copy of it, so a listener can remove
	 * itself inside its own callback.
	 */
	private Set<ContentChangedListener> onImageChangedListeners = new HashSet<ContentChangedListener>();
	
	public static DataService getInstance() {
		return instance;
	}
	
	public static void initialize(Context context) {
		instance = new DataService(context);
		dataSynchronizerFavourites = new DataSynchronizer(context, null, DataSynchronizer.ItemType.Favourites);
		dataSynchronizerVotes = new DataSynchronizer(context, null, DataSynchronizer.ItemType.Votes);
		imageSynchronizer = new ImageSynchronizer(NavigliApplication.getAppContext(),
				IoUtils.getExternalStoragePublic("images"));
	}
	
	public DataService(Context context) {
		this.context = context;
	}
	
	public void addImagesChangedListener(ContentChangedListener listener) {
		// A duplicate add only logs a warning: the set ignores it, so the listener is still called
		// once per raise.
		if(onImageChangedListeners.contains(listener)) {
			Log.w(TAG, "You're adding more than once the same listener using addImagesChangedListener. You probably want to remove the old one first.");
		}
		onImageChangedListeners.add(listener);
	}

	public void removeImagesChangedListener(
			ContentChangedListener listener) {
		onImageChangedListeners.remove(listener);
	}
	
	public void raiseImagesChangedListener() {
		// Iterating a copy keeps add or remove calls made from inside onContentChanged from
		// disturbing the loop.
		Set<ContentChangedListener> clonedListeners = new HashSet<ContentChangedListener>(onImageChangedListeners);
		for(ContentChangedListener imageListener : clonedListeners) {
			imageListener.onContentChanged();
		}
	}
	
	/**
	 * The server sends everything unless an update is due, a stored timestamp later than the
	 * calendar zero exists, and no full update is needed. When all three hold, lastUpdated asks
	 * only for POIs changed since that time.
	 */
	public void updatePois(Context activityContext, String lang, String userId, ContentListListener listener) {
		RequestParams params = new RequestParams();
		params.add("lang", lang);

		if (NavigliApplication.isUpdateNeeded(activityContext)) {

			long timestamp = DBProvider.getInstance(NavigliApplication.getAppContext())
					.getPoisLastUpdate(lang, userId);
			if (timestamp > Utils.getCalendarZeroInMillis()
					&& !NavigliApplication.isFullUpdateNeeded(activityContext, lang, userId)) {
				params.add("lastUpdated",
						Utils.getDateStringFromMillis(timestamp));
			}
		}

		String relativeUrl = "Pois/all";
		getRequest(activityContext, relativeUrl, params, lang, userId, listener);
	}
	
	/**
	 * Both a POI id and a group name go through getContent with the POI cache. Any other prefix of
	 * the REST operation would make getContent treat the item as a path.
	 */
	public void getPoi(Context activityContext, String poi_id, String userId, String lang, PoiListener listener) {
		getContent(activityContext, poi_id, userId, lang, listener, "Pois", poisHashMap);
	}
	
	/**
	 * The group name goes into the URL as "Pois/group/<name>". Offline, getContent turns it into
	 * its numeric id through Constants.GROUPS_MAP to find the local file.
	 */
	public void getGroup(Context activityContext, String groupName, String userId, String lang, PoiListener listener) {
		
		getContent(activityContext, groupName, userId, lang, listener, "Pois/group", poisHashMap);
	}
	
	/**
	 * Online, the server does the paging. Offline, every stored POI id is loaded, sorted by
	 * distance from the given point and paged locally. With no stored ids the listener gets
	 * onError with an empty title.
	 */
	public void getPois(Context activityContext, double latitude, double longitude, int maxResults, int pageIndex, String userId, String lang, ContentListListener listener) {
		
		if (Utils.isConnectionAvailable(activityContext)) {
			Log.d(TAG, "Retrieving POIs from server");
			
			RequestParams params = new RequestParams();
			params.add("lat", String.valueOf(latitude));
			params.add("lon", String.valueOf(longitude));
			params.add("max_results", String.valueOf(maxResults));
			params.add("page_index", String.valueOf(pageIndex));
			params.add("lang", lang);
			if (!Utils.isNullOrEmpty(userId)) {
				params.add("userId", userId);
			}
			
			String relativeUrl = "Pois";
			getRequest(activityContext, relativeUrl, params, lang, userId, listener);
		} else {
			List<Long> poiIds = DBProvider.getInstance(activityContext).getPoiIds(lang, userId);
			
			if (poiIds != null && !poiIds.isEmpty()) {
				LoadLocalContentListAsyncTask loadContentListAsyncTask = new LoadLocalContentListAsyncTask(true, latitude,
						longitude, maxResults, pageIndex, lang, userId, listener);
				loadContentListAsyncTask.execute(poiIds);
			} else {
				Log.d(TAG, "No POIs available");
				listener.onError("", null);
			}
		}
	
	}
	
	/**
	 * Always local: maxResults is set to the number of stored ids and pageIndex to 0, so a single
	 * page holds every POI that has both coordinates. POIs without coordinates never enter the
	 * distance map.
	 */
	public void getAllPois(Context activityContext, double latitude, double longitude, String userId, String lang, ContentListListener listener) {
	
		List<Long> poiIds = DBProvider.getInstance(activityContext).getPoiIds(lang, userId);
		
		if (poiIds != null && !poiIds.isEmpty()) {
			LoadLocalContentListAsyncTask loadContentListAsyncTask = new LoadLocalContentListAsyncTask(true, latitude,
					longitude, poiIds.size(), 0, lang, userId, listener);
			loadContentListAsyncTask.execute(poiIds);
		} else {
			Log.d(TAG, "No POIs available");
			listener.onError("", null);
		}

	}
	
	public void getPath(Context activityContext, String path_id, String userId, String lang, PathListener listener) {
		getContent(activityContext, path_id, userId, lang, listener, "Paths", pathsHashMap);
	}

	/**
	 * Offline, a Filter.None filter and an empty searchText go unchanged to FilterHelper. Online,
	 * they are simply left out of the request.
	 */
	public void getPaths(Context activityContext, Filter filter, String searchText, int maxResults, int pageIndex, String userId, String lang, ContentListListener listener) {
		
		if (Utils.isConnectionAvailable(activityContext)) {
			Log.d(TAG, "Retrieving Paths from server");
			RequestParams params = new RequestParams();
			params.add("max_results", String.valueOf(maxResults));
			params.add("page_index", String.valueOf(pageIndex));
			params.add("lang", lang);
			if (!Filter.None.equals(filter)) {
				params.add("filter", filter.toString());
			}
			if (!Utils.isNullOrEmpty(userId)) {
				params.add("userId", userId);
			}
			if (!Utils.isNullOrEmpty(searchText)) {
				params.add("searchText", searchText);
			}
			String relativeUrl = "Paths";
			getRequest(activityContext, relativeUrl, params, lang, userId, listener);
		} else {
			List<Long> pathIds = DBProvider.getInstance(activityContext).getPathIds(lang, userId);
			
			if (pathIds != null && !pathIds.isEmpty()) {
				// Only the latest local search is kept running
				if (currentTask != null) {
					currentTask.cancel(true);
				}
				currentTask = new LoadLocalContentListAsyncTask(filter, searchText, maxResults, pageIndex, lang, userId, listener);
				currentTask.execute(pathIds);
			} else {
				Log.d(TAG, "No Paths available");
				listener.onError("", null);
			}
		}
		
	}
	
	/**
	 * Looks in the cache first, then in the file when a descriptor exists, outdated or not. The
	 * listener gets null when neither source has the POI. A poiId that is not numeric makes
	 * Long.parseLong throw before any lookup.
	 */
	public void getImages(String poiId, String userId, String lang, ImagesListener listener) {
	
		List<ImageEntity> imageList = null;
		PoiEntity poiEntity = null;
		Long id = Long.parseLong(poiId);
		if (poisHashMap.containsKey(id)) {
			poiEntity = new PoiEntity(poisHashMap.get(id).getJson());
		} else {
			
			if (isDescriptorAvailable(poiId, lang, userId, true)) {
				JSONObject poiJson = NavigliIoUtils.getJsonFromFile(poiId, lang, userId);
				poiEntity = new PoiEntity(poiJson);
			}
		}
		
		if (poiEntity != null) {
			JSONArray images = poiEntity.getImages();
			imageList = new ArrayList<ImageEntity>();

			for (int i=0; i<images.length(); i++) {
				ImageEntity imageEntity = new ImageEntity(images.optJSONObject(i));
				imageList.add(imageEntity);
			}
			
		}
		
		if (listener != null) {
			listener.onAvailableImageList(imageList);
		}
		
	}
	
	/**
	 * The stored image is reported later through onSavedLocally and onAddedRemotely, which are
	 * called by the synchronizer because this instance registers itself as its listener.
	 */
	public void addImage(String userId, InputStream imageStream, ImageItem imageData, ImageDataListener listener) {
	
		imageDataListener = listener;
		imageSynchronizer.setImageSynchronizerListener(this);
		imageSynchronizer.addImage(userId, imageStream, imageData);
	
	}
	
	/**
	 * A negative imageId marks an image that exists only on the device, identified by its local
	 * file name. Any other id is a server image. In both cases the entry is also dropped from the
	 * POI file right away.
	 */
	public void removeImage(String userId, String poiId, String localImageName, long imageId, ImageDataListener listener) {
	
		imageDataListener = listener;
		imageSynchronizer.setImageSynchronizerListener(this);
		if (imageId < 0) {
			imageSynchronizer.removeLocalImage(userId, poiId, localImageName);
		} else {
			imageSynchronizer.removeRemoteImage(userId, poiId, String.valueOf(imageId));
		}
		removeLocally(poiId, userId, localImageName, imageId);
		
	}
	
	/**
	 * The order matters. The operation is queued first, the local copy is changed at once so the
	 * UI shows the vote, and then synchronization starts. Server replies arrive in
	 * onDataSynchronized.
	 */
	public void vote(Context activityContext, String pathId, String userId, String lang, DataSynchronizer.OperationType operationType) {
		
		dataSynchronizerVotes.setOnDataSynchronizedListener(this);
		dataSynchronizerVotes.addOperation(userId, pathId, operationType, lang);
		updatePathData(operationType, DataSynchronizer.ItemType.Votes, lang, userId, pathId);
		dataSynchronizerVotes.beginSynchronize(userId, lang);
		
	}
	
	/**
	 * Same sequence as vote, using the favourites synchronizer and the favourite counters of the
	 * path.
	 */
	public void favourite(Context activityContext, String pathId, String userId, String lang, DataSynchronizer.OperationType operationType) {
		
		dataSynchronizerFavourites.setOnDataSynchronizedListener(this);
		dataSynchronizerFavourites.addOperation(userId, pathId, operationType, lang);
		updatePathData(operationType, DataSynchronizer.ItemType.Favourites, lang, userId, pathId);
		dataSynchronizerFavourites.beginSynchronize(userId, lang);
		
	}
	
	/**
	 * Dispatches on relativeUrl. "Pois" and "Pois/all" are POI lists. "Pois/<id>" and
	 * "Pois/group/<name>" are single POIs. "Paths" is a path list. "Paths/<id>" is a single path.
	 * Lists are resolved item by item in LoadRemoteContentListAsyncTask; single items are resolved
	 * here.
	 */
	@Override
	public void onSuccess(String relativeUrl, RequestParams params, String lang, String userId, JSONObject response, NavigliServiceListener serviceListener) {
		
		super.onSuccess(relativeUrl, params, lang, userId, response, serviceListener);
		
		if (!"Pois".equals(relativeUrl) && !relativeUrl.equals("Pois/all")) {
			
			if (relativeUrl.startsWith("Pois")) {
				PoiEntity entity = new PoiEntity(response);
				boolean isPoi = true;
				if (relativeUrl.startsWith("Pois/group")) {
					// For "Pois/group/x" the split gives ["Pois", "group", "x"], and the last
					// element, "x", is looked up in GROUPS_MAP.
					String[] groupParams = relativeUrl.split("/");
					if (Utils.isNullOrEmpty(groupParams)) {
						Log.e(TAG, String.format(
								"No group found in relative URL: %s", relativeUrl));
					}
					String groupName = groupParams[groupParams.length - 1];
					if (Utils.isNullOrEmpty(groupName)
							|| !Constants.GROUPS_MAP.containsKey(groupName)) {
						Log.e(TAG, String.format(
								"No group found in relative URL: %s", relativeUrl));
						// The listener gets a POI entity built from null content when the name is
						// not a known group.
						fireAvailableContent(null, isPoi, serviceListener);
						return;
					}
					long group_id = Constants.GROUPS_MAP.get(groupName);
					// The reply is stored under the group's numeric id, the same id getContent
					// uses offline to read it back.
					entity.updateId(group_id);
				}
				// Event replies skip the freshness check and are always taken from the server and
				// saved again.
				boolean isEvent = Utils.isEventsResponse(response);
				JSONObject content;
				// Example: a stored lastUpdated of 1000 ms against a reply dated 900 ms keeps the
				// local file, while a reply dated 1100 ms replaces it.
				if (!isEvent && isContentUpdated(entity, lang, userId, isPoi)) {
					content = getLocalContent(String.valueOf(entity.getId()), isPoi, lang, userId);
				} else {
					// The listener gets the server copy with full image URLs straight away, before
					// the background save downloads those images.
					ContentEntity contentEntity = updateImageUrl(entity, entity.getBaseUrl());
					content = contentEntity.getJson();
					
					saveContentAsync(entity, lang, userId, true, true);
				}
				fireAvailableContent(content, isPoi, serviceListener);
			} else if ("Paths".equals(relativeUrl)) {
				// Paths list: arePois is false, so items are checked against path status and saved
				// as paths.
				LoadRemoteContentListAsyncTask loadRemoteContentListAsyncTask = new LoadRemoteContentListAsyncTask(false, lang, userId, (ContentListListener)serviceListener);
				loadRemoteContentListAsyncTask.execute(response);
			} else if (relativeUrl.startsWith("Paths")) {
				
				PathEntity entity = new PathEntity(response);
				boolean isPoi = false;
				JSONObject content;
				if (isContentUpdated(entity, lang, userId, isPoi)) {
					content = getLocalContent(String.valueOf(entity.getId()), isPoi, lang, userId);
				} else {
					content = updateImageUrls(entity, entity.getBaseUrl()).getJson();
					
					saveContentAsync(entity, lang, userId, false, true);
				}
				fireAvailableContent(content, isPoi, serviceListener);
			}
			
		} else {
			LoadRemoteContentListAsyncTask loadRemoteContentListAsyncTask = new LoadRemoteContentListAsyncTask(true, lang, userId, (ContentListListener)serviceListener);
			loadRemoteContentListAsyncTask.execute(response);
		}
	}

	@Override
	public void onError(String errorTitle, String errorMessage) {

	}
	
	/**
	 * Each reply is handled as a path list, using the lang and userId carried inside that reply.
	 * There is no listener, so the only effect is the save of items that are not yet stored.
	 */
	@Override
	public void onDataSynchronized(List<JSONObject> successResponses) {
		
		if (Utils.isNullOrEmpty(successResponses)) {
			Log.d(TAG, "No changes after data synchronization");
		} else {
			for (int i=0; i<successResponses.size(); i++) {
				JSONObject response =  successResponses.get(i);
				String lang = JsonUtils.getLangValueFromJson(response);
				String userId = JsonUtils.getUserIdValueFromJson(response);
				LoadRemoteContentListAsyncTask loadRemoteContentListAsyncTask = new LoadRemoteContentListAsyncTask(false, lang, userId, null);
				loadRemoteContentListAsyncTask.execute(response);
			}
		}
	}
	
	@Override
	public void onSavedLocally(String poiId, String userId, String language, String localImageName) {
		
		UserEntity userEntity = UserProfileService.getInstance().getUser(userId);
		if (userEntity == null) {
			Log.e(TAG, String.format("CRITICAL ERROR: Cannot save localImageName = %s, for poiId = %s; userId = %s; language = %s", localImageName, poiId, userId, language));
		}
		
		ImageEntity imageEntity = new ImageEntity(ImageDownloader.Scheme.FILE.wrap(NavigliIoUtils.getExternalStoragePublic("images") + File.separator), localImageName, userEntity);
		if (imageDataListener != null) {
			imageDataListener.onImageSaved(imageEntity);
		}
		JSONObject poiJson = NavigliIoUtils.getJsonFromFile(poiId, language, userId);
		PoiEntity poiEntity = new PoiEntity(poiJson);
		poiEntity.addImage(imageEntity);
		saveContentAsync(poiEntity, language, userId, true, false);
	
	}
	
	/**
	 * Uses the language of the current user profile, not a language passed by the caller. Local
	 * images are matched by file name and server images by their id as a string.
	 */
	private void removeLocally(String poiId, String userId, String localImageName, long imageId) {
		String lang = UserProfileService.getInstance().getLanguageString();
		JSONObject poiJson = NavigliIoUtils.getJsonFromFile(poiId, lang, userId);
		PoiEntity poiEntity = new PoiEntity(poiJson);
		
		poiEntity.removeImage(imageId < 0 ? localImageName : String.valueOf(imageId));
		saveContentAsync(poiEntity, lang, userId, true, false);
	}
	
	/**
	 * Called once the server has accepted an image. The local file is copied under the server's
	 * thumb, medium and full names, so one set of bytes serves all three sizes on the device. The
	 * POI entry keyed by the old local name is then replaced.
	 */
	@Override
	public void onAddedRemotely(String poiId, String userId, String language, String localImageName, JSONObject serverResponse) {
	
		JSONObject poiJson = NavigliIoUtils.getJsonFromFile(poiId, language, userId);
		PoiEntity poiEntity = new PoiEntity(poiJson);
		
		Log.d(TAG, "on added remotely image name: " + localImageName + " response: " + serverResponse);
		ImageEntity imageEntity = new ImageEntity(serverResponse);
		
		String imagesPath = IoUtils.getExternalStoragePublic("images");
		File imageFile = IoUtils.getFile(imagesPath, localImageName);
		IoUtils.copy(imageFile, IoUtils.getFile(imagesPath, imageEntity.getThumbName()));
		IoUtils.copy(imageFile, IoUtils.getFile(imagesPath, imageEntity.getMediumName()));
		IoUtils.copy(imageFile, IoUtils.getFile(imagesPath, imageEntity.getFullName()));
		// Deleted after the three copies are made, because those copies are the files the saved
		// entity now refers to.
		IoUtils.deleteFile(imageFile);
		
		poiEntity.updateImage(localImageName, imageEntity);
		saveContentAsync(poiEntity, language, userId, true, false);
		
	}
	
	private Map<Long, String> downloadImages(Map<Long, String> imageUrls) {
		Iterator<Map.Entry<Long, String>> iterator = imageUrls.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, String> item = iterator.next();
			String imagePath = item.getValue();
			String destPath = downloadImage(imagePath);
			item.setValue(destPath);
		}
		return imageUrls;
	}
	
	private JSONArray downloadImages(JSONArray images) {
		
		if (!Utils.isNullOrEmpty(images)) {
			
			// Only the first images are downloaded. For example, 10 images with
			// PREVIEW_IMAGES_NUMBER of 3 download indexes 0 to 2 and leave the rest remote.
			int count = Math.min(images.length(), Constants.PREVIEW_IMAGES_NUMBER);
			
			for (int i=0; i<count; i++) {
				ImageEntity imageEntity = new ImageEntity(images.optJSONObject(i));
				// Images already on the device are left as they are. The others are downloaded and
				// written back into the same array slot.
				if (!imageEntity.isLocal()) {
					downloadImages(imageEntity);
					try {
						images.put(i, imageEntity.getJson());
					} catch (JSONException e) {
						Log.w(TAG, String.format("Cannot add downloaded image at index: %s", i));
						e.printStackTrace();
					}
				}
			}
			
		}
		return images;
	}
	
	/**
	 * Downloads the thumb, medium and full sizes, stores their file names, and points the base URL
	 * at the images directory so the stored names resolve to local files.
	 */
	private ImageEntity downloadImages(ImageEntity imageEntity) {
		String imageUrl = downloadImage(imageEntity.getThumbNameUrl());
		imageEntity.updateThumbName(NavigliFileNameGenerator.getImageFileName(imageUrl));
		imageEntity.updateMediumName(NavigliFileNameGenerator.getImageFileName(downloadImage(imageEntity.getMediumNameUrl())));
		imageEntity.updateFullName(NavigliFileNameGenerator.getImageFileName(downloadImage(imageEntity.getFullNameUrl())));
		imageEntity.updateBaseUrl(ImageDownloader.Scheme.FILE.wrap(NavigliIoUtils.getExternalStoragePublic("images") + File.separator));
		return imageEntity;
	}
	
	/**
	 * The returned path is built from the URL with NavigliFileNameGenerator, the same way as the
	 * destination it deletes. The value returned by loadImageSync is not used.
	 */
	private String downloadImage(String imageUrl) {
		String destPath = NavigliIoUtils.getImageFullPath(NavigliFileNameGenerator.getImageFileName(imageUrl));
		NavigliIoUtils.deleteFileAtPath(destPath);
		ImageLoader imageLoader = NavigliIoUtils.getImageLoaderInstance(null);
		imageLoader.loadImageSync(imageUrl);
		return ImageDownloader.Scheme.FILE.wrap(destPath);
	}
	
	/**
	 * Returns null for a null or empty URL. The URL is first unescaped from HTML and then
	 * URL-decoded, and the file is named after the hashCode of the decoded string. The UTF-8
	 * charset is always present in Java, so the catch block does not run in practice.
	 */
	private String downloadUserThumb(String imageUrl) {
		
		String thumbPath = null;
		
		if (!Utils.isNullOrEmpty(imageUrl)) {
			
			String decoded = imageUrl;
			
			try {
				decoded = Html.fromHtml(imageUrl).toString();
				decoded = URLDecoder.decode(decoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, String.format("Unable to decode Tumb URL: %s", imageUrl));
				e.printStackTrace();
			}
			
			String destPath = NavigliIoUtils.getImageFullPath(decoded.hashCode());
			NavigliIoUtils.deleteFileAtPath(destPath);
			ImageLoader imageLoader = NavigliIoUtils.getImageLoaderInstance(null);
			imageLoader.loadImageSync(decoded);
			thumbPath = ImageDownloader.Scheme.FILE.wrap(destPath);
			
		}
		
		return thumbPath;
		
	}
	
	/**
	 * The cache and disk receive a copy built from the JSON string. The path is marked outdated
	 * when it has no content or its file could not be written.
	 */
	private void savePath(PathEntity path, String lang, String userId) {
		
		// The entity passed in is not put in the cache; a copy rebuilt from its JSON string is.
		PathEntity updatedPath = new PathEntity(path.getJsonString());
		
		long pathId = updatedPath.getId();
		
		boolean written = NavigliIoUtils.writeJsonStringToFile(updatedPath.getJsonString(), lang, userId, updatedPath.getId());
		pathsHashMap.put(pathId, new ContentEntity(updatedPath.getJson()));
		
		// This lastUpdated of the content is what isContentUpdated later compares with incoming
		// server replies.
		long lastUpdated = Utils.getDateInMillis(updatedPath.getLastUpdated());
		DBProvider dbProvider = DBProvider.getInstance(NavigliApplication.getAppContext());
		
		PoiStatus poiStatus = new PoiStatus();
		poiStatus.setPoiId(pathId);
		poiStatus.setLastUpdated(lastUpdated);
		poiStatus.setOutdated(!written || !path.hasContent());
		
		dbProvider.updatePathStatus(poiStatus, lang, userId);
	}
	
	private void saveContentAsync(final ContentEntity content, final String lang, final String userId, final boolean arePois, final boolean isNew) {
		
		List<ContentEntity> contentList = new ArrayList<ContentEntity>();
		contentList.add(content);
		
		saveContentAsync(contentList, lang, userId, arePois, isNew);
	}
	
	/**
	 * For new content, the first pass saves without downloading, so the cache and files are usable
	 * at once. When it finishes, a second task over the same list downloads the images and saves
	 * again. The second task has no listener. For other content there is one pass, after which
	 * image synchronization starts and the image listeners are told.
	 */
	private void saveContentAsync(final List<ContentEntity> contentList, final String lang, final String userId, final boolean arePois, final boolean isNew) {
		
		final SaveContentAsyncTask saveContentAsyncTask = new SaveContentAsyncTask(contentList, lang, userId, arePois, isNew, false);
		
		if (isNew) {
			// New content is saved first, then saved again once its images are downloaded
			saveContentAsyncTask.setOnSaveContentListener(new OnSaveContentListener() {
				
				@Override
				public void onSavedContent() {
					SaveContentAsyncTask saveContentAsyncTask = new SaveContentAsyncTask(contentList, lang, userId, arePois, false, true);
					saveContentAsyncTask.execute(); 
				}
			});
		} else {
			saveContentAsyncTask.setOnSaveContentListener(new OnSaveContentListener() {
				
				@Override
				public void onSavedContent() {
					imageSynchronizer.beginSynchronize();
					raiseImagesChangedListener();
				}
			});
		}
		
		saveContentAsyncTask.execute();
	}
	
	/**
	 * The cache and disk receive a copy built from the JSON string. Groups are not marked
	 * outdated for lacking content; any item is when its file could not be written.
	 */
	private void savePoi(PoiEntity poi, String lang, String userId) {
		
		PoiEntity updatedPoi = new PoiEntity(poi.getJsonString());
		
		long poiId = updatedPoi.getId();
		
		boolean written = NavigliIoUtils.writeJsonStringToFile(updatedPoi.getJsonString(), lang, userId, poiId);
		poisHashMap.put(poiId, new ContentEntity(updatedPoi.getJson()));
		
		long lastUpdated = Utils.getDateInMillis(updatedPoi.getLastUpdated());
		DBProvider dbProvider = DBProvider.getInstance(NavigliApplication.getAppContext());
		
		PoiStatus poiStatus = new PoiStatus();
		poiStatus.setPoiId(poiId);
		poiStatus.setLastUpdated(lastUpdated);
		// Groups count as current even without content. Any item counts as outdated when its file
		// write failed, so isContentAvailable rejects it offline.
		poiStatus.setOutdated(!written || (!poi.hasContent() && !poi.isGroup()));
		
		dbProvider.updatePoiStatus(poiStatus, lang, userId);
	}
	
	/**
	 * The REST operation decides whether the item is a POI, from the "Pois" prefix. Online, the id
	 * goes into the URL as given, group names included. Offline, the converted id is used, and
	 * only a file that exists and is not outdated is returned; otherwise the listener gets
	 * onError.
	 */
	public void getContent(Context activityContext, String content_id, String userId, String lang, NavigliServiceListener listener, String restOperation, Map<Long, ContentEntity> contentsHashMap) {
		
		boolean isPoi = restOperation.startsWith("Pois");
		String logString;
		if (isPoi) {
			logString = "POI";
		} else {
			logString = "Path";
		}
		String converted_content_id;
		if (Constants.GROUPS_MAP.containsKey(content_id)) {
			converted_content_id = Constants.GROUPS_MAP.get(content_id).toString();
		} else {
			converted_content_id = content_id;
		}

		if (Utils.isConnectionAvailable(activityContext)) {
			Log.d(TAG, "Using remote file for " + logString + ": " + content_id);
			RequestParams params = new RequestParams();
			params.add("lang", lang);
			if (!Utils.isNullOrEmpty(userId)) {
				params.add("userId", userId);
			}
			
			String relativeUrl = restOperation + "/" + content_id;
			getRequest(activityContext, relativeUrl,	params, lang, userId, listener);
		} else {

			if (isContentAvailable(converted_content_id, lang, userId, isPoi)) {
				
				JSONObject content = getLocalContent(converted_content_id, isPoi, lang, userId);
				fireAvailableContent(content, isPoi, listener);
			} else {
				Log.d(TAG, "No resource available for " + logString + ": "
						+ content_id + "(" + converted_content_id + ")");
				listener.onError("", null);
			}
		}
	}
	
	/**
	 * Maps each content id to its full image URL, covering the POI itself and each child POI.
	 * Children use the parent's base URL. Items without an image path are left out. As a side
	 * effect, the base URL of every item with an image is updated.
	 */
	private Map<Long, String> getFullImageUrls(PoiEntity poi) {
		
		Map<Long, String> imageUrls = new HashMap<Long, String>();
		
		addFullImageUrl(poi, poi.getBaseUrl(), imageUrls);
		
		List<PoiEntity> poiEntities = poi.getPoiList();
		if (poiEntities != null && !poiEntities.isEmpty()) {
			for (PoiEntity poiEntity : poiEntities) {
				addFullImageUrl(poiEntity, poi.getBaseUrl(), imageUrls);
			}
		} else {
			return imageUrls;
		}
		return imageUrls;
	}
	
	/**
	 * Same as the POI version, applied to a path and the POIs it lists.
	 */
	private Map<Long, String> getFullImageUrls(PathEntity path) {
		
		Map<Long, String> imageUrls = new HashMap<Long, String>();
		
		addFullImageUrl(path, path.getBaseUrl(), imageUrls);
		
		List<PoiEntity> poiEntities = path.getPoiList();
		if (poiEntities != null && !poiEntities.isEmpty()) {
			for (PoiEntity poiEntity : poiEntities) {
				addFullImageUrl(poiEntity, path.getBaseUrl(), imageUrls);
			}
		} else {
			return imageUrls;
		}
		return imageUrls;
	}
	
	private void addFullImageUrl(ContentEntity contentEntity, String baseUrl, Map<Long, String> imageUrls) {
		if (!Utils.isNullOrEmpty(contentEntity.getImagePath())) {
			contentEntity.updateBaseUrl(baseUrl);
			imageUrls.put(contentEntity.getId(), contentEntity.getImageFullPath());
			Log.d(TAG, "Added full image path to content: " + contentEntity.getId() + " = " + contentEntity.getImageFullPath());
		} else {
			Log.d(TAG, "Empty image path for content: " + contentEntity.getId());
		}
	}

	/**
	 * The entity itself is changed, and the returned ContentEntity is a separate copy built from
	 * its JSON string at this moment.
	 */
	private ContentEntity updateImageUrl(PoiEntity entity, String baseUrl) {
		entity.updateBaseUrl(baseUrl);
		entity.updateImagePaths(getFullImageUrls(entity));
		return new ContentEntity(entity.getJsonString());
	}
	
	private ContentEntity updateImageUrls(PathEntity entity, String baseUrl) {
		entity.updateBaseUrl(baseUrl);
		entity.updateImagePaths(getFullImageUrls(entity));
		return new ContentEntity(entity.getJsonString());
	}
	
	/**
	 * Add counts +1 and any other operation -1. With no local file or a null operation nothing is
	 * changed or saved. A change starts from the previous change of the path while that one's
	 * save has not run, and from the local file otherwise.
	 */
	private void updatePathData(DataSynchronizer.OperationType operationType, DataSynchronizer.ItemType itemType, String lang, String userId, String itemId) {
		// Stays +1 only for Add; any other operation type, Remove included, turns it into -1
		// below.
		int increment = 1; 
		
		if (!NavigliIoUtils.jsonExists(itemId, lang, userId)) {
			Log.d(TAG, String.format("No local data for: path = %s; lang = %s; user = %s", itemId, lang, userId));
		} else if (operationType == null) {
			Log.d(TAG, String.format("No operation needed for: path = %s; lang = %s; user = %s", itemId, lang, userId));
		} else {
			String changedPathKey = changedPathKey(lang, userId, itemId);
			PathEntity changedPath = changedPathsHashMap.get(changedPathKey);
			PathEntity pathEntity;
			if (changedPath == null) {
				pathEntity = new PathEntity(NavigliIoUtils.getJsonFromFile(itemId, lang, userId));
			} else {
				// A copy is made, so the pending entity in the map is not changed while its save
				// may still be running.
				pathEntity = new PathEntity(changedPath.getJsonString());
			}
			
			if (!DataSynchronizer.OperationType.Add.equals(operationType)) {
				increment = -1;
			}
			
			switch (itemType) {
			case Votes:
				pathEntity.updateVotesData(increment);
				break;
				
			case Favourites:
				// Falls through into default, which only breaks, so favourites get exactly one
				// update.
				pathEntity.updateFavouritesData(increment);
				
			default:
				break;
			}
			
			// Recorded so that a quick second change builds on this one. For example, with 10
			// votes in the file, an Add stores 11 here, and a Remove made before the save runs
			// gives 10 rather than 9.
			changedPathsHashMap.put(changedPathKey, pathEntity);
			saveContentAsync(pathEntity, lang, userId, false, false);
		}
	}
	
	/**
	 * Key of the form "lang/userId/pathId", so the same path in another language or for another
	 * user is kept apart.
	 */
	private static String changedPathKey(String lang, String userId, String pathId) {
		return lang + "/" + userId + "/" + pathId;
	}
	
	/**
	 * Adds the images already listed in the stored file into the incoming POI, so local images are
	 * kept when a server copy replaces the file. Nothing happens without a descriptor.
	 */
	private void mergeLocalPoiImages(PoiEntity poi, String lang, String userId) {
		String id = String.valueOf(poi.getId());
		
		if (isDescriptorAvailable(id, lang, userId, true)) {
			Log.d(TAG,  "Merging local images for POI: " + id);
			PoiEntity poiEntity = new PoiEntity(NavigliIoUtils.getJsonFromFile(id, lang, userId));
			poi.mergeLocalImages(poiEntity.getImages());
		}
	}

	/**
	 * Returns false only when the cached entry is at least as recent as the given one and has
	 * content. For example, cached 2000 ms against given 1500 ms with content gives false, while a
	 * given 2500 ms gives true.
	 */
	private boolean needsUpdate(Map<Long, ContentEntity> contentHashMap, ContentEntity contentEntity) {
		boolean result = true;
		
		long contentId = contentEntity.getId();
		
		if (contentHashMap.containsKey(contentId)) {
			ContentEntity cachedContentEntity = contentHashMap.get(contentId);
			if (cachedContentEntity ==  null) {
				contentHashMap.remove(contentId);
			} else if (Utils.getDateInMillis(cachedContentEntity.getLastUpdated()) >= Utils.getDateInMillis(contentEntity.getLastUpdated())) {
				if (cachedContentEntity.hasContent()) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same check without dates: any cached entry with content is enough.
	 */
	private boolean needsUpdate(Map<Long, ContentEntity> contentHashMap, long contentId) {
		boolean result = true;
		if (contentHashMap.containsKey(contentId)) {
			ContentEntity cachedContentEntity = contentHashMap.get(contentId);
			if (cachedContentEntity ==  null) {
				contentHashMap.remove(contentId);
			} else if (cachedContentEntity.hasContent()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * POIs and paths keep their status in separate DB tables, chosen here by isPoi.
	 */
	private PoiStatus getPoiStatus(String id, boolean isPoi, String lang, String userId) {
		DBProvider dbProvider = DBProvider.getInstance(NavigliApplication.getAppContext());
		return isPoi ? dbProvider.getPoiStatus(id, lang, userId) : dbProvider.getPathStatus(id, lang, userId);
	}
	
	/**
	 * True when the file exists and a status row exists, even if that row is marked outdated.
	 */
	private boolean isDescriptorAvailable(String id, String lang, String userId, boolean isPoi) {
		PoiStatus poiStatus = getPoiStatus(id, isPoi, lang, userId);
		return NavigliIoUtils.jsonExists(id, lang, userId)
				&& poiStatus != null;
	}
	
	/**
	 * Stricter than isDescriptorAvailable: the status row must also not be outdated.
	 */
	private boolean isContentAvailable(String id, String lang, String userId, boolean isPoi) {
		
		PoiStatus poiStatus = getPoiStatus(id, isPoi, lang, userId);
		return NavigliIoUtils.jsonExists(id, lang, userId)
				&& poiStatus != null
				&& !poiStatus.isOutdated();
	}
	
	/**
	 * Adds a date check to isContentAvailable: the stored lastUpdated must be at least the
	 * incoming one, and a tie keeps the local file.
	 */
	private boolean isContentUpdated(ContentEntity contentEntity, String lang, String userId, boolean isPoi) {
		
		String id = String.valueOf(contentEntity.getId());
		PoiStatus poiStatus = getPoiStatus(id, isPoi, lang, userId);
		
		return NavigliIoUtils.jsonExists(id, lang, userId)
				&& poiStatus != null
				&& !poiStatus.isOutdated()
				&& poiStatus.getLastUpdated() >= Utils.getDateInMillis(contentEntity.getLastUpdated());
	}
	
	private JSONObject getLocalContent(String content_id, boolean isPoi, String lang, String userId) {
		String contentType = isPoi ? "POI" : "Path";
		Log.d(TAG, "Using local file for " + contentType + ": " + content_id);
		
		return NavigliIoUtils.getJsonFromFile(content_id, lang, userId);
	}
	
	/**
	 * The listener must be a PoiListener when isPoi is true and a PathListener otherwise; the
	 * casts throw ClassCastException on a mismatch. A null listener is ignored.
	 */
	private void fireAvailableContent(JSONObject content, boolean isPoi, NavigliServiceListener listener) {
		if (listener != null) {
			
			if (isPoi) {
				((PoiListener)listener).onAvailablePoi(new PoiEntity(content));
			} else {
				((PathListener)listener).onAvailablePath(new PathEntity(content));
			}
		}
	}
	
	/**
	 * Builds one page of content from local files in the background. It fills the shared cache for
	 * missing ids, orders POIs by distance or paths by FilterHelper, then slices out the requested
	 * page.
	 */
	private class LoadLocalContentListAsyncTask extends CustomAsyncTask<List<Long>, Void, JSONObject> {

		boolean arePois;
		int maxResults;
		int pageIndex;
		String lang;
		String userId;
		ContentListListener listener;
		double latitude;
		double longitude;
		private Filter filter;
		private String textToSearch;
		/**
		 * Replaced in each constructor by the shared static cache, so what a load reads from disk
		 * stays available to later loads.
		 */
		private Map<Long, ContentEntity> contentHashMap = new HashMap<Long, ContentEntity>();
		
		/**
		 * Lets FilterHelper stop searching once this task has been cancelled.
		 */
		private FilterHelper.FilterDelegate filterDelegate = new FilterHelper.FilterDelegate() {
			
			@Override
			public boolean isCancelled() {
				return LoadLocalContentListAsyncTask.this.isCancelled();
			}
		};

		public LoadLocalContentListAsyncTask(boolean arePois, int maxResults,
				int pageIndex, String lang, String userId, ContentListListener listener) {
			this.arePois = arePois;
			this.maxResults = maxResults;
			this.pageIndex = pageIndex;
			this.lang = lang;
			this.userId = userId;
			this.listener = listener;
			if (arePois) {
				contentHashMap = poisHashMap;
			} else {
				contentHashMap = pathsHashMap;
			}
		}
		
		/**
		 * POI constructor: sets the point the distances are measured from.
		 */
		public LoadLocalContentListAsyncTask(boolean arePois, double latitude,
				double longitude, int maxResults, int pageIndex, String lang,
				String userId, ContentListListener listener) {
			this(arePois, maxResults, pageIndex, lang, userId, listener);
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		/**
		 * Path constructor: latitude and longitude stay 0.0, and those values still go into the
		 * resulting ContentListEntity.
		 */
		public LoadLocalContentListAsyncTask(Filter filter, String textToSearch,
				int maxResults, int pageIndex, String lang,
				String userId, ContentListListener listener) {
			this(false, maxResults, pageIndex, lang, userId, listener);
			this.filter = filter;
			this.textToSearch = textToSearch;
		}
		

		@Override
		protected JSONObject doInBackground(List<Long>... params) {
			long tStart = System.currentTimeMillis();
			
			Log.d("TIMING", "Loading local content");
			
			List<Long> contentIds = params[0];
			// Distances are of this load alone: its POIs, from its position.
			if (arePois) {
				poisDistanceHashMap.clear();
			}
			for (Long contentId : contentIds) {
				
				// Ids already in the cache skip the disk. Ids without a file, or whose file gives
				// null, stay out of the cache and are dropped from the page.
				if (!contentHashMap.containsKey(contentId)) {
					if (NavigliIoUtils.jsonExists(String.valueOf(contentId), lang, userId)) {
						Log.d(TAG, "Loading local file for " + (arePois ? "POI" : "Path") + ": " + contentId);	
						
						JSONObject response = NavigliIoUtils.getJsonFromFile(contentId.longValue(), lang, userId);
					
						if (response != null) {
							contentHashMap.put(contentId, new ContentEntity(response));
						}
						
					} else {
						Log.d(TAG, "Local file NOT AVAILABLE for " + (arePois ? "POI" : "Path") + ": " + contentId);
					}
					
				} 
				
				if (arePois) {
					ContentEntity content = poisHashMap.get(contentId);
					if(content != null) {
						PoiEntity poi = new PoiEntity(content.getJson());
						
						// POIs missing either coordinate get no distance and so never appear in
						// the sorted list.
						if (!(Double.isNaN(poi.getLatitude()) || Double.isNaN(poi.getLongitude()))) {
							float[] distance = new float[3];
							// The first element of the result is the distance in metres; the other
							// elements, the bearings, are not used.
							Location.distanceBetween(latitude, longitude, poi.getLatitude(), poi.getLongitude(), distance);
							poisDistanceHashMap.put(contentId, distance[0]);
						}
						
					} 
				}
			
			}
			
			Log.d(TAG, "Contents loaded: " + contentIds.size());
			
			long tEnd = System.currentTimeMillis();
			Log.d("TIMING", "" + (tEnd-tStart) + " ms, Loading content cache");
			tStart = tEnd;
			
			List<Long> idList;
			
			if (arePois) {
				poisDistanceHashMap =  Utils.sortMapByValue(poisDistanceHashMap);
				idList = new ArrayList<Long>(poisDistanceHashMap.keySet());
			} else {
				FilterHelper filterHelper = new FilterHelper();
				// Every match, in order: the page is sliced out of it below, as for POIs.
				idList = filterHelper.search(filterDelegate, filter, textToSearch, FilterHelper.NO_LIMIT, 0, pathsHashMap.values());
			}
			
			tEnd = System.currentTimeMillis();
			Log.d("TIMING", "" + (tEnd-tStart) + " ms, Sorting contents");
			tStart = tEnd;
			
			// A cancelled task returns before building the page; onPostExecute then delivers
			// nothing.
			if (isCancelled()) {
				return null;
			}
			
			JSONArray contentListArray = new JSONArray();
			
			int count = idList.size();
			
			// Example: maxResults 20 and pageIndex 2 give start 40; with 45 ids, end becomes 45
			// and 5 items are returned. When start is not below the count, the array stays empty.
			int start = maxResults * pageIndex;
			if (start < count) {
				int end = start + maxResults;
				end = Math.min(count, end);
				for (int i=start; i<end; i++) {
					long id = idList.get(i);
					ContentEntity contentEntity = contentHashMap.get(id);
					// Ids missing from the cache are skipped, so a page can be shorter than
					// maxResults.
					if (contentEntity != null) {
						contentListArray.put(contentEntity.getFilteredContentJson());
					}
				}
			}
			long tEnd1 = System.currentTimeMillis();
			Log.d("TIMING", "" + (tEnd1-tStart) + " ms, Retrieving results");
			tStart = tEnd1;
			
			ContentListEntity contentListEntity = new ContentListEntity(
					pageIndex, maxResults, latitude, longitude, contentListArray,
					arePois);
			
			tEnd1 = System.currentTimeMillis();
			Log.d("TIMING", "" + (tEnd1-tStart) + " ms, Preparing result");
			
			return contentListEntity.getJson();
		}
		
		@Override
		protected void onPostExecute(JSONObject contentListObject) {
			// A cancelled task, such as a path search replaced by a newer one, never reaches the
			// listener.
			if (!isCancelled()) {	
				if (listener != null) {
					listener.onAvailableContentList(contentListObject);
				}
				super.onPostExecute(contentListObject);
			}
		}
		
	}
	
	/**
	 * Turns a server list into one the UI can show. Items without a local descriptor are completed
	 * with full image URLs and queued for saving; items with one are replaced by their local file.
	 * Each slot of the array is then overwritten with the filtered JSON.
	 */
	private class LoadRemoteContentListAsyncTask extends
			CustomAsyncTask<JSONObject, Void, JSONObject> {

		private Map<Long, ContentEntity> contentHashMap = new HashMap<Long, ContentEntity>();
		boolean arePois;
		String lang;
		String userId;
		ContentListListener listener;
		

		public LoadRemoteContentListAsyncTask(boolean arePois, String lang,
				String userId, ContentListListener listener) {
			super();
			this.arePois = arePois;
			this.lang = lang;
			this.userId = userId;
			this.listener = listener;
			if (arePois) {
				contentHashMap = poisHashMap;
			} else {
				contentHashMap = pathsHashMap;
			}
		}


		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			
			ContentListEntity contentListEntity = new ContentListEntity(params[0]);
			JSONArray contentListJsonArray = contentListEntity
					.getContentListJsonArray();
			ContentEntity contentEntity;
			
			List<ContentEntity> newContentList = new ArrayList<ContentEntity>();
			
			for (int i = 0; i < contentListJsonArray.length(); i++) {
				contentEntity = new ContentEntity(
						contentListJsonArray.optJSONObject(i));
				long contentId = contentEntity.getId();
				
				if (!isDescriptorAvailable(String.valueOf(contentId), lang, userId, arePois)) {
					Log.d(TAG, "Loading remote content for " + (arePois ? "POI" : "Path") + ": " + contentId);	
					if (arePois) {
						PoiEntity entity = new PoiEntity(contentEntity.getJsonString());
						contentEntity = updateImageUrl(entity, contentListEntity.getBaseUrl());
						// The entity that updateImageUrl changed is queued, so it is saved with
						// full image URLs.
						newContentList.add(entity);
					} else {
						PathEntity entity = new PathEntity(contentEntity.getJsonString());
						contentEntity = updateImageUrls(entity, contentListEntity.getBaseUrl());
						newContentList.add(entity);
					}
				} else {
					Log.d(TAG, "Loading local file for " + (arePois ? "POI" : "Path") + ": " + contentId);	
					// The local file wins here whatever the date on the server item, because only
					// the presence of a descriptor is checked.
					contentEntity =  new ContentEntity(NavigliIoUtils.getJsonFromFile(contentId, lang, userId));
				}
				try {
					contentListJsonArray.put(i,
							contentEntity.getFilteredContentJson());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(!Utils.isNullOrEmpty(newContentList)) {
				// All new items share one two-pass save, started from the background thread.
				saveContentAsync(newContentList, lang, userId, arePois, true);
			}
			contentListEntity.updateContentList(contentListJsonArray);

			return contentListEntity.getJson();
		}
		
		@Override
		protected void onPostExecute(JSONObject contentListObject) {
			// The listener is null for replies from data synchronization, which are only saved.
			if (listener != null) {
				listener.onAvailableContentList(contentListObject);
			}
			super.onPostExecute(contentListObject);
		}
		
	}
	
/**
 * Callback run after a SaveContentAsyncTask finishes. saveContentAsync uses it to start the
 * download pass or image synchronization.
 */
public interface OnSaveContentListener {
		
		public void onSavedContent();
		
	}
	
	/**
	 * Saves each item in the list in turn: it claims the id in saveContentAsyncTaskMap, optionally
	 * merges local images and downloads images, writes file, cache and DB status, then releases
	 * the id.
	 */
	private class SaveContentAsyncTask extends CustomAsyncTask<Void, Void, Void> {

		private final String TASK_TAG = SaveContentAsyncTask.class.getName();
		
		private List<ContentEntity> contentList;
		private String lang;
		private String userId;
		private boolean arePois;
		private boolean areNew;
		private boolean shouldDownload;
		
		private OnSaveContentListener onSaveContentListener;
		private String logString;
		
		public SaveContentAsyncTask(List<ContentEntity> contentList,
				String lang, String userId, boolean arePois, boolean areNew, boolean shoudDownload) {
			super();
			this.contentList = contentList;
			this.lang = lang;
			this.userId = userId;
			this.arePois = arePois;
			this.areNew = areNew;
			shouldDownload = shoudDownload;
			logString = arePois ? "POI" : "Path";
		}

		private void addSaveContentAsyncTaskMap(long id) {
			logString = arePois ? "POI" : "Path";
			saveContentAsyncTaskMap.put(id, this);
			Log.d(TASK_TAG, "Save task ADDED for " + logString + ": " + id);
		}
	
		private void removeSaveContentAsyncTaskMap(long id) {
			saveContentAsyncTaskMap.remove(id);
			Log.d(TASK_TAG, "Save task COMPLETED for " + logString + ": " + id);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (arePois) {
			
				for (int j = 0; j < contentList.size(); j++) {
					
					ContentEntity contentEntity = contentList.get(j);
					
					PoiEntity poi = new PoiEntity(contentEntity.getJsonString());
			
					long id = poi.getId();
					
					// When another task holds this id, the item is skipped, not queued or retried.
					if (saveContentAsyncTaskMap.get(id) == null) {
					
						addSaveContentAsyncTaskMap(id);
						if (areNew) {
							// Only the first pass of new content merges, so images added on the
							// device survive the replacement by the server copy.
							mergeLocalPoiImages(poi, lang, userId);
						}
						
						if (shouldDownload) {
							// The main and child image URLs are replaced by local file paths, then
							// the preview images of the POI are downloaded.
							poi.updateImagePaths(downloadImages(getFullImageUrls(poi)));
							poi.updateImages(downloadImages(poi.getImages()));
						} else {
							poisHashMap.put(id, new ContentEntity(poi.getJsonString()));
						}
					
						// savePoi also puts a copy in the cache, so after the download pass the
						// cache refers to local files.
						savePoi(poi, lang, userId);
						// Released after the save, so later saves of the same id are no longer
						// skipped.
						removeSaveContentAsyncTaskMap(id);
					}
					
				}
				return null;
			}
			
			for (ContentEntity contentEntity : contentList) {
				PathEntity path = new PathEntity(contentEntity.getJsonString());
				
				long id = path.getId();
				
				if (saveContentAsyncTaskMap.get(id) == null) {
					addSaveContentAsyncTaskMap(id);
					if (shouldDownload) {
						path.updateImagePaths(downloadImages(getFullImageUrls(path)));
						// The user thumbnail is downloaded only for paths, and a null thumb URL
						// stores a null path.
						path.updateUserThumb(downloadUserThumb(path.getUserThumbUrl()));
					} else {
						pathsHashMap.put(id, new ContentEntity(path.getJsonString()));
					}
					
					savePath(path, lang, userId);
					// Removes the pending change only while the key still maps to an entity equal
					// to the one just saved, so a newer change queued meanwhile is kept.
					changedPathsHashMap.remove(changedPathKey(lang, userId, String.valueOf(id)), contentEntity);
					removeSaveContentAsyncTaskMap(id);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs once after every item in the list has been handled, skipped ones included.
			if (onSaveContentListener != null) {
				onSaveContentListener.onSavedContent();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			Log.d(TASK_TAG, "Save task CANCELLED"); 
			super.onCancelled();
		}

		public OnSaveContentListener getOnSaveContentListener() {
			return onSaveContentListener;
		}

		public void setOnSaveContentListener(
				OnSaveContentListener onSaveContentListener) {
			this.onSaveContentListener = onSaveContentListener;
		}
		
	}
}
