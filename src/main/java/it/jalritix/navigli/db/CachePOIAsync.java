package it.jalritix.navigli.db;

import android.os.AsyncTask;
import android.util.Log;

import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.utils.Utils;

/**
 * Caches one server response: writes its JSON to the local cache file and, for a single POI, marks
 * its status row as current.
 */
public class CachePOIAsync extends AsyncTask<GenericResponse, Integer, GenericResponse> {

	/* An asynchronous task called from DataManager 
	 * to cache the images of the poi passed with the GenericResponse
	 */

	private String lastUpdated ;
	private String id;
	DBProvider dbProvider ;

	public CachePOIAsync(String id, DBProvider dbProvider) {
		
		this.dbProvider = dbProvider;
		// A group id such as "?group=navigli" becomes "group_navigli", the same name
		// DataManager.getJsonPoiFile uses, so the cached file is found later.
		if (id.startsWith("?group")) {
			
			this.id = "group_" + id.split("=")[1] ;
		
		} else {
			
			this.id = id ;
		}
	}

	@Override
	protected GenericResponse doInBackground(GenericResponse... genericResponse) {

		lastUpdated = genericResponse[0].getLastUpdated() ;
		GenericResponse responseWithLocalPaths = JsonUtils.getJsonWithLocalPaths(genericResponse[0], this);

		// A failed write leaves the status row below outdated. The response is still returned.
		boolean written = false;
		try {
			written = NavigliIoUtils.writeJsonStringToFile(responseWithLocalPaths.toString(), UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString() ,id);
			Log.d("DataManager", "Local file created");
		}
		catch (Exception e) {
		
			e.printStackTrace();
		}
		
		// Only numeric ids are single POIs. Group ids fail to parse and leave poiId null, so no
		// status row is written for them.
		Long poiId = null ;
		try {
			
			poiId = Long.parseLong(id) ;
			
		}
		catch (NumberFormatException e) {
			
		}
		
		if (poiId != null) {
			
			PoiStatus poiStatus = new PoiStatus() ;
			poiStatus.setPoiId(poiId) ;
			poiStatus.setLastUpdated(Utils.getDateInMillis(lastUpdated));
			// Clearing the outdated flag lets DataManager.isLocallyAvailable accept this POI's
			// file when offline, so it is cleared only once the file is written.
			poiStatus.setOutdated(!written) ;
			dbProvider.updatePoiStatus(poiStatus, UserProfileService.getInstance().getLanguageString(), UserProfileService.getInstance().getLoggedInUserIdString()) ;
		}

		return responseWithLocalPaths;
	}
	
	@Override
	protected void onPostExecute(GenericResponse genericResponse) {
		
		super.onPostExecute(genericResponse);
	}
}
