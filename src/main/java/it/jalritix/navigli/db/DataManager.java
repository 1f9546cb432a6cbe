package it.jalritix.navigli.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import it.jalritix.navigli.NavigliApplication;
import it.jalritix.navigli.R;
import it.jalritix.navigli.http.ServerManager;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static coordinator between activities, ServerManager and the local JSON cache. State lives in
 * static fields, so only one flow runs at a time. A reply is handled in status-update mode,
 * bulk-download mode or normal mode, checked in that order.
 */
public class DataManager {
	

	/**
	 * Each entry point overwrites this, so callbacks always go to the most recently passed
	 * activity, which must implement DataManagerDelegate.
	 */
	private static Activity activity ;
    private static ArrayList<CachePOIAsync> cachePoiAsyncList = new ArrayList<CachePOIAsync>();
	private static boolean updatePoiStatusMode = false ;
	//Mode flag to determine if the user has requested to download all the pois
	private static boolean downloadPoisMode = false ;
	/**
	 * Responses and errors both increment this; the delegate is notified when it equals
	 * UPDATE_POI_STATUS_REQ_NUMBER.
	 */
	private static int updatePoiStatusCounter = 0 ;
	/**
	 * Countdown index into poiIds. Ids are requested from the end of the list toward index 0, and
	 * -1 means finished.
	 */
	private static int downloadedPoisCounter = 0 ;
	private static final int UPDATE_POI_STATUS_REQ_NUMBER = 6 ;

	
	static List<String> poiIds;
	static ProgressDialog progressDialog ;
	
    /**
     * Method for requesting poi's json. If the conditions are met 
     * the remote file is downloaded and 
     * the activity is notified through an onResponseFromServer 
     * invocation on the DataManagerDelegate
     * 
     * @param activity Reference to the class requesting the json
     * @param tabName The page name of the tab for which the content is requested  
     * @param operationName Types of poi (E.g. Pois)
     * @param id The id of the poi or of the group of pois
     * @return It returns false if the request can not be satisfied 
	 * 
	 */
    public static boolean dataRequest (Activity activity, String tabName, String operationName, String id) {
    	
    	//DOWNLOAD CASE
		//We need this flag because lots of requests can reach at the same time the server, but
		//we must to save only the last one
    	if (!downloadPoisMode) {
    	
    		Log.d("DataManager", "Canceling previous image download tasks") ;
	    	// During a bulk download earlier tasks are kept, so every POI's images finish caching.
	    	while (!cachePoiAsyncList.isEmpty()) {
	    		
	    		cachePoiAsyncList.get(0).cancel(true) ;
	    		cachePoiAsyncList.remove(0) ;
	    	}
    	}
    	// A plain request leaves status-update mode, so late group replies from updatePoiStatus take
    	// the normal path.
    	updatePoiStatusMode = false;
    	DataManager.activity = activity ;
    	
    	Log.d("DataManager", tabName + " " + operationName + " " + id);
    	
    	File jsonPoiFile = getJsonPoiFile(id) ;
    	
    	if (Utils.isConnectionAvailable(activity)) {
    		// Download the file from the server
    		
    		Log.d("DataManager", "Using remote file") ;
    		
    		//use downloadPoisMode to force progress dialog in case of download all
    		ServerManager.serverRequest(activity, tabName, operationName, id, !downloadPoisMode);
    		
    	} else {
    		
	    	// No connection: use the local json if it exists and is not outdated
	    	if (isLocallyAvailable(id, jsonPoiFile)){
	    		//the file exists and the data are locally available
	    		
	    		if (downloadPoisMode) {
	    			
	    			return false ;
	    		}
	    		
	    		useLocalFile(tabName, jsonPoiFile);
	            
	    		
	    	} else {
	    		
	    		if (downloadPoisMode) {
	    			
	    			return false ;
	    		}
	    		
	    		//Server is not available and there is no local data
	            ((DataManagerDelegate) activity).onErrorFromDataManager(activity.getResources().getString(R.string.notAvailableInfoTitle), activity.getResources().getString(R.string.notAvailableInfoMsg));
	    	}
    	}
    	
    	// True means either a server request was sent or the delegate has already been notified.
    	return true ;
	}
    
    /**
     * Method for downloading all pois. This method iterate
     * the list of pois id (retrieved from db) and request to the server
     * every poi calling dataRequest
     * 
     * @param activity Reference to the activity of the application that call the method
     * @param tabName The page name of the tab 
     * @param operationName Types of poi (E.g. Pois)
     * @param dialog Progress Bar to show the progress of download
	 * 
	 */
    public static void downloadPois(Activity activity, String tabName, String operationName, ProgressDialog dialog){
    	
    	// Set before anything else so that dataRequest keeps earlier image tasks running.
    	downloadPoisMode = true ;
    	DataManager.activity = activity ;
    	
    	// Select the list of poi's id from the database
		DBProvider dbProvider = DBProvider.getInstance(activity);
		
		poiIds = dbProvider.selectPoiIds(UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString());
		
		if (Utils.isNullOrEmpty(poiIds)){
			
			downloadPoisMode = false ;
			((DataManagerDelegate) activity).onDownloadedFromDataManager();
			
		}else{
			// downloadNextPoi decrements before use. With 3 ids it requests indexes 2, 1, 0, then
			// finishes at -1.
			downloadedPoisCounter = poiIds.size();
			
			progressDialog = dialog;
			progressDialog.setMax(poiIds.size());
			progressDialog.show();

			// Each later step is driven by onResponseFromServer or onErrorFromServer, so only one
			// request is in flight at a time.
			downloadNextPoi() ;
		}
		
    }
    
    public static void downloadNextPoi(){
    	
    	if (downloadPoisMode){
    		
	    	downloadedPoisCounter--;
	    	if (downloadedPoisCounter < 0){
	    		
	    		downloadPoisMode = false ;
	    		((DataManagerDelegate) activity).onDownloadedFromDataManager();	    		
	    	}
	    	else {
	    		
	    		// A false result moves straight to the next lower index without waiting for a
	    		// server reply.
	    		while (!dataRequest(activity, "mobile-template", "Pois", poiIds.get(downloadedPoisCounter))) {
		    		
		    		downloadedPoisCounter-- ;
		    		if (downloadedPoisCounter < 0) {
		    			
		    			downloadPoisMode = false ;
	    				((DataManagerDelegate) activity).onDownloadedFromDataManager();
	    				return ;
		    		}
		    	}
				// Progress is size minus index: with 3 ids, requesting index 2 shows 1.
				progressDialog.setProgress(poiIds.size()-downloadedPoisCounter);
	    	}
    	}
    }
    
    public static void stopPoisDownload() {
    	
    	// Only the flag is cleared. A reply already pending then goes through the normal path and
    	// reaches the delegate.
    	downloadPoisMode = false ;
    }
    
    public static void updatePoiStatus(Activity activity){
    	
    	updatePoiStatusMode = true ;
    	// Reset so each update run counts only its own replies.
    	updatePoiStatusCounter = 0 ;
    	
    	DataManager.activity = activity;
		
		ServerManager.serverRequest(activity, "mobile-template", "Pois", "?group=navigli", true);
		ServerManager.serverRequest(activity, "mobile-template", "Pois", "?group=navigare", true);
		ServerManager.serverRequest(activity, "mobile-template", "Pois", "?group=scoprire", true);
		ServerManager.serverRequest(activity, "mobile-template", "Pois", "?group=vivere", true);
		ServerManager.serverRequest(activity, "mobile-template", "Pois", "?group=eventi", true);
		// For the null-id request no CachePOIAsync is started, because the caching step skips null
		// ids.
		ServerManager.serverRequest(activity, "mobile-template", "Pois", null, true);
		
    }

	public static void favouritesRequest(Activity activity) {
		
		// Favourites come from local preferences and are delivered synchronously, with no server
		// call.
		updatePoiStatusMode = false;
		DataManager.activity = activity;
		String mPrefsContent = NavigliApplication.getOrderedFavouritesString(activity) ;
		Log.d("jsonFavs", "mPrefsContent: " + mPrefsContent);

		// mPrefsContent is inserted as the value of "poiList", so it must be valid JSON on its
		// own.
		GenericResponse response = GenericResponse
				.newInstance("{\"poiList\":"+mPrefsContent+"}");
		Log.d("DataManager", "favouritesRequest");
		
		HashMap<String, GenericResponse> dictionary = new HashMap<String, GenericResponse>();
		dictionary.put("mobile-template", response);
		
		((DataManagerDelegate) activity).onResponseFromDataManager(dictionary);
	}
    
    /**
     * Method invoked from the ServerManager when a JSON response arrives as
     * result of a request/response activity. The DataManager activity
     * handles different modes:
     * 			
     * 			updatePoiStatus: updates the DB  of the application with the returned json file
     * 			DownloadMode: asks the ServerManager for downloading the json of required POI
     * 			normal mode: notifies the activity 
     * 			
     * @param response The JSON file received from the ServerManager activity 
     * 			as result of a request/response activity. The JSON file consists 
     * 			of key/list-of-POI (same pageName or view) or key/value (poi) pairs
     * @param id The id of the requested poi or group of pois
	 * 
	 */
    public static void onResponseFromServer (HashMap<String, GenericResponse> response, String id) {
    	
    	// Only the first entry is used. Other keys are ignored, and an empty map throws
    	// NoSuchElementException.
    	String memTabName = response.keySet().iterator().next() ;
    	GenericResponse genericResponse = response.get(memTabName) ;
    	// Every mode caches the reply's images below, so their paths take the server's baseUrl first.
    	genericResponse.updateImagePaths();
    		
    	// Only updatePoiStatus sends a null id, so its reply is stored as statuses even when it comes
    	// after a plain request.
    	if (updatePoiStatusMode || id == null){
    		
    		updatePoiStatusCounter++;
            DBProvider dbProvider = DBProvider.getInstance(activity);
            // Each reply's statuses are written in one transaction per reply.
            dbProvider.updateAllInTransaction(genericResponse.getPoiStatusArray(), UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString());
            
            if (updatePoiStatusCounter == UPDATE_POI_STATUS_REQ_NUMBER){
            	
            	((DataManagerDelegate) activity).onUpdatedFromDataManager();
            }
    	}
    	else if (downloadPoisMode){
    		
    		// In bulk mode the reply is not shown to the delegate. It triggers the next request,
    		// then falls through to image caching below.
    		downloadNextPoi() ;
    	}
    	else {
    		
    		// A valid local copy wins over the fresh reply. Groups count as available whenever
    		// their file exists.
    		if(isLocallyAvailable(id)){
    			// If the file is available locally, generate the hashmap and notify  to the DataManagerDelegate
    			
    			useLocalFile(memTabName, id);
    			// Returning here skips the caching task, so the local file is not rewritten.
    			return;
           
    		}
    		else {
    			
    			// If the file is not available locally, generate the hashmap and notify  to the DataManagerDelegate
    			((DataManagerDelegate) activity).onResponseFromDataManager(response);
    		}
    	}
    	
    	Log.d("DataManager", "Starting to download images for the new POI") ;
    	if (!Utils.isNullOrEmpty(id)) {
    		
	    	// The task is tracked so that a later non-bulk dataRequest can cancel it.
	    	CachePOIAsync cachePoiAsync = new CachePOIAsync(id, DBProvider.getInstance(activity)) ;
	    	cachePoiAsyncList.add(cachePoiAsync) ;
	    	cachePoiAsync.execute(genericResponse) ;
    	}
	}
    
    /**
     * Method invoked from the ServerManager when a server unavailability event occurs
     * This method handles  the following modes:
     * 			
     * 			updatePoiStatus: If all tasks have been completed
     *          forces to show an error on the activity 
     * 			DownloadMode: asks the ServerManager for downloading the json of next POI
     * 			
     * @param errorCode
     * @param errorMessage
     * 
	 */
    public static void onErrorFromServer (String errorCode, String errorMessage) {
		
		// The failed POI is skipped and the download continues with the next index.
		if(downloadPoisMode){
			
			downloadNextPoi();
			
		}
		else if(!updatePoiStatusMode){
			
			((DataManagerDelegate) activity).onErrorFromDataManager(activity.getResources().getString(R.string.notAvailableInfoTitle), activity.getResources().getString(R.string.notAvailableInfoMsg));
		}
		else {
			
			// Errors share the counter with responses. Which callback fires depends on whether the
			// last reply is a response or an error.
			updatePoiStatusCounter++ ;
			if (updatePoiStatusCounter == UPDATE_POI_STATUS_REQ_NUMBER){
				
				((DataManagerDelegate) activity).onErrorFromDataManager(activity.getResources().getString(R.string.notAvailableInfoTitle), activity.getResources().getString(R.string.notAvailableInfoMsg));
			}		
		}
    	
		
	}
    
    /**
     * Method invoked to read to retrieve the json file from the  
     * json directory of the device
     * 
     * @param pageName pageName of the activity that has requested the json
     * @param id Identifier of the json file
     */
    private static void useLocalFile(String pageName, String id){
    	
    	useLocalFile(pageName, getJsonPoiFile(id)) ;
    }
    
    private static void useLocalFile(String pageName, File jsonPoiFile){
    	
    	Log.d("DataManager", "Using local file") ;
		
		try {
			
			// Lines are rejoined with '\n'. Any failure is printed and reported to the delegate as
			// not available.
			BufferedReader br = new BufferedReader(new FileReader(jsonPoiFile));
		    StringBuilder jsonCachedResponse = new StringBuilder();
		    
		    while (true) {
		    	
		    	String line = br.readLine();
		        if (line == null) {
		        	
		        	break ;
		        } else {
		        	
		        	jsonCachedResponse.append(line);
			        jsonCachedResponse.append('\n');
		        }
		    }
		    br.close();
		    
		    // notify the activity through the HashMap
		    GenericResponse response = new GenericResponse(jsonCachedResponse.toString());
		    
		    Log.d("DataManager", "From file category: " + response.getPoiCategory());
		    
		    
			HashMap<String, GenericResponse> dictionary = new HashMap<String, GenericResponse>();
			dictionary.put(pageName, response);
			
			((DataManagerDelegate) activity).onResponseFromDataManager(dictionary);
			
		    
		} 
		catch (Exception e) {
			
			e.printStackTrace();
			((DataManagerDelegate) activity).onErrorFromDataManager(activity.getResources().getString(R.string.notAvailableInfoTitle), activity.getResources().getString(R.string.notAvailableInfoMsg));
		}
    }
    
    private static PoiStatus getPoiStatus(String id){
    	
    	PoiStatus poiStatus = null;
    	
    	try {
			
			// Group ids fail to parse here and yield null, which isLocallyAvailable accepts for
			// groups.
			long poiId = Long.parseLong(id) ;
			poiStatus = DBProvider.getInstance(activity).getPoiStatus(poiId, UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString()) ;
	        
		} catch (NumberFormatException ex) {
			
			ex.printStackTrace();
		}
    	
    	return poiStatus ;
    }
    
    /**
     * Method to get the json file related to a POI
     * 
     * @param id The id that identifies the POI or the group of poi
     * @return the json file of the POI or group
     */
    private static File getJsonPoiFile(String id) {
    	
    	File localDirPath = NavigliIoUtils.getJsonFileDir(UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString());
    	File jsonPoiFile ;
    	
    	// "?group=navigli" maps to group_navigli.json, the same name CachePOIAsync writes.
    	if (isGroup(id)) {
    		//is a group
    		jsonPoiFile = new File(localDirPath, "group_" + id.split("=")[1] + ".json");
    		
    	}
    	else {
    		
    		jsonPoiFile = new File(localDirPath, id + ".json");
    		
    	}
    	
    	return jsonPoiFile ;
    }
    
    /**
     * Method for verify if the json related to a POI 
     * is present in the application directory of the device
     * 
     * @param id The id that identifies the POI or the group of poi
     * @return true if json is available
	 * 
	 */
    private static boolean isLocallyAvailable(String id){
    	
    	return isLocallyAvailable(id, getJsonPoiFile(id)) ;
    }
    private static boolean isLocallyAvailable(String id, File jsonPoiFile){
    	
    	PoiStatus poiStatus = getPoiStatus(id) ;
    	
    	// Groups have no status row, so file presence alone is enough. A POI also needs a status
    	// row that is not marked outdated.
    	return jsonPoiFile.exists() && (isGroup(id) || (poiStatus != null && !poiStatus.isOutdated())) ;
    }
    
    /**
     * Method for verify if a POI is a group of POI
     * 
     * @param id The id that identifies the POI or the group of poi
     * @return true if the id is a group of POI
	 * 
	 */
    private static boolean isGroup(String id) {
    	
    	// A null id throws NullPointerException here.
    	return id.startsWith("?group") ;
    }

	public interface DownloadedPoiEvent{
		public abstract void downloadedPoi();
	}
}
