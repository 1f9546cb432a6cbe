package it.jalritix.navigli.db;

import android.content.Context;
import android.util.Log;

/**
 * Static helpers that take the shared DBProvider, open it for one operation and close it before
 * returning.
 */
public class DBManager {

	public static final String TAG = DBManager.class.getName();
	/** get record list that match passed filter */
	public static void getTemplateExampleMethod(Context context, String filter1, String filter2){		
		//instantiate a dbProvider object
		DBProvider dbProvider = DBProvider.getInstance(context);
		//it's mandatory to open db before accessing it in read or write mode
		dbProvider.openDB(DBProvider.AccessMode.OPEN_READONLY);
		//close the db before return
		dbProvider.closeDB();	
	}
	
	/** get draft list according with passed filter */
	public static void getDrafts(Context context, String owner, String type){		
		//instantiate a dbProvider object
		DBProvider dbProvider = DBProvider.getInstance(context);
		//it's mandatory to open db before accessing it in read or write mode
		dbProvider.openDB(DBProvider.AccessMode.OPEN_READONLY);
		//close the db before return
		dbProvider.closeDB();		
	}	
	
	
	/** save a report draft */
	private static long saveDraft(Context context, long id, String owner, String type, long timestamp, String json) {
		// -1 is returned when owner or type is null; otherwise the result starts at 0.
		long result=-1;
		if (owner == null || type == null) {
			return result;
		}

		result = 0;
		DBProvider dbProvider = DBProvider.getInstance(context);
		dbProvider.openDB(DBProvider.AccessMode.OPEN_READWRITE);
		if (result < 0){
			//insert
			Log.d(TAG, "saveDraft INSERT rowId = "+result);
		} else{
			//update
			Log.d(TAG, "saveDraft UPDATE result = "+result);
		}
		dbProvider.closeDB();
		return result;
	}

	/**
	 * Always returns null as written.
	 */
	public String checkOutdated(long id){
		
		//TODO check if given POI is outdated
		return null;
	}
	/**
	 * Always returns null, so callers relying on it always fall back to the server.
	 */
	public String getJson(long id){
		//TODO check if given POI is outdated, if true, return null
		//when a record is not available or outdated, we return null, in this case the tab content will be loaded from server.  
		return null;
	}

}
