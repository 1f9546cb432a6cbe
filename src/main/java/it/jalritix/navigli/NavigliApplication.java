/*
 * Sets up app-wide services when the process starts and holds static helpers that the rest of the
 * app calls without an instance. onCreate stores the application context and initializes
 * preferences and the user profile. It starts DataService only when external storage is present.
 * It then opens the SQLite provider, sets its language, registers it for language and user
 * changes, and creates the POI and path tables. The static sections keep a name-keyed response
 * map, a favourites list stored as one JSON string in the "favorites" preferences file, a
 * last-updated date per language and user, and map-download values in "NavigliPrefs".
 */
package it.jalritix.navigli;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.jalritix.navigli.db.DBProvider;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.json.Poi;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.Preferences;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigliApplication extends Application{
	
	/*
	 *
	 * 	GETTING CONTEXT OF APPLICATION
	 * 
	 */
	private static Context applicationContext;
	
	/**
	 * Returns the context captured in onCreate; it is null until this Application's onCreate has
	 * run.
	 */
	public static Context getAppContext(){
		return applicationContext;
	}
	
	@Override
	public void onCreate() {
		// Stored first because the initializers below receive it, and getAppContext callers depend
		// on it.
		applicationContext = getApplicationContext();
		
		IoUtils.setDefaultExternalStorageDirectoryName("Navigli");
		
		Preferences.initialize(applicationContext);
		UserProfileService.initialize(applicationContext);
		
		// When external storage is missing, DataService.initialize is skipped entirely.
		if (IoUtils.isExternalStorageMissing() == false)
			DataService.initialize(applicationContext);
		
		// SQLITE INITIALIZATION
		DBProvider dbHelper = DBProvider.getInstance(applicationContext);
		
		// INITIALIZE DB LANGUAGE
		dbHelper.setLang(UserProfileService.getInstance().getLanguageString());
		// setLang above applies the current language once; the listener handed to the profile
		// service carries later language changes to the DB.
		UserProfileService.getInstance().addLanguageChangeListener(dbHelper.getLanguageChangeListener());
		
		// INITIALIZE DB USER
		UserProfileService.getInstance().addUserChangeListener(dbHelper.getUserChangeListener());
	
		String lang = UserProfileService.getInstance().getLanguageString();
		String userId = UserProfileService.getInstance().getLoggedInUserIdString();
		// Both tables are created for the language and logged-in user id read just above.
		dbHelper.createPoiTable(lang, userId);
		dbHelper.createPathTable(lang, userId);
		
		// Preload the AsyncTask class
		try {
			// Loading the class here runs AsyncTask's static initialization on the main thread
			// during startup; a ClassNotFoundException is ignored.
			Class.forName("android.os.AsyncTask");
		} catch(ClassNotFoundException e) {
		}
		
		// The base onCreate is called only after all of the app's own initialization.
		super.onCreate();
	}
	
	
	
	/*
	 * 
	 * 	RESPONSE DICTIONARY
	 * 
	 */
	
	private static HashMap<String, GenericResponse> responseDictionary = null;
	
	/**
	 * The map is created lazily on first access; addResponse creates it the same way, so either
	 * call may come first.
	 */
	public static HashMap<String, GenericResponse> getResponseDictionary() {
		if(responseDictionary == null) {
			responseDictionary = new HashMap<String, GenericResponse>();
		}
		
		return responseDictionary;
	}
	
	public static GenericResponse getResponse(String name){
		return getResponseDictionary().get(name);
	}
	
	/**
	 * A name with no stored response passes null to Utils.escapeJsonString, so the result for a
	 * missing name is whatever that method returns for null.
	 */
	public static String getResponseString(String name){
		GenericResponse response = getResponse(name);
		return Utils.escapeJsonString(response == null ? null : response.toString());
	}
	
	/**
	 * Putting a name that is already present replaces the earlier response.
	 */
	public static void addResponse(String name, GenericResponse response) {
		if(responseDictionary == null) {
			responseDictionary = new HashMap<String, GenericResponse>();
		}
		
		responseDictionary.put(name, response);
	}
	
	
	
	// FAVORITES INITIALIZATION
	private static SharedPreferences mPrefs;
	private static JSONArray favoritesJson = new JSONArray();
	
	/**
	 * The instance is cached in mPrefs; setFavSPref clears the cache so the next call fetches it
	 * again from the context.
	 */
	public static SharedPreferences getFavSharedPreferences(Context ctx) {
	      if (mPrefs == null) {
	         mPrefs = ctx.getSharedPreferences("favorites", Context.MODE_PRIVATE);
	      }
	      return mPrefs;
	}
	
	/**
	 * Reloads the stored favourites and rebuilds each entry as a Poi from id, imagePath and title
	 * only. It sorts them with Poi's own ordering and writes them back out with empty lastUpdated,
	 * latitude and longitude and events "false". An entry that throws JSONException is logged and
	 * left out.
	 */
	public static String getOrderedFavouritesString(Context context){
		
		JSONArray favorites = getFavSPref(context);
		List<Poi> tempPoiList = new ArrayList<Poi>();

		
		// add each favourite poi to a list
		for(int i = 0; i < favorites.length(); ++i) {
            JSONObject tempPoi;
            try {
                 tempPoi = favorites.getJSONObject(i);
                 Poi p = new Poi();
     			 p.setId(Integer.parseInt(tempPoi.optString("id")));
     			 p.setImagePath(tempPoi.optString("imagePath"));
     			 p.setTitle(tempPoi.optString("title"));
     			 tempPoiList.add(p);
                 } 
             catch (JSONException e) {
                 e.printStackTrace();
              }
            }
		
		// order the list then create the orderedFavourites JSONArray
		Collections.sort(tempPoiList);
        favorites = new JSONArray();
        for(int i = 0; i < tempPoiList.size(); ++i) {
              try {
            	  Poi p = tempPoiList.get(i);
                  JSONObject tempPoi = new JSONObject();
                  tempPoi.put("id", p.getId());
                  tempPoi.put("lastUpdated", "");
                  tempPoi.put("title", p.getTitle());
                  tempPoi.put("imagePath", p.getImagePath());
                  tempPoi.put("latitude", "");
                  tempPoi.put("longitude", "");
                  tempPoi.put("events", "false");
                  favorites.put(tempPoi);
              } catch (JSONException e) {
                  e.printStackTrace();
              }
        }
        return favorites == null ? "[]" : favorites.toString();
	}
	
	/**
	 * Parses the stored "favorites" string into the shared static array. When nothing is stored,
	 * the default "" fails to parse and the JSONException is logged. The previous favoritesJson is
	 * then returned, which is an empty array before any load. The returned object is the shared
	 * field itself.
	 */
	public static JSONArray getFavSPref(Context ctx) {
		
	    try {
	    	favoritesJson = new JSONArray(getFavSharedPreferences(ctx).getString("favorites", ""));
	    	Log.d("favList", "loaded from shared pref " + favoritesJson);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
	    
	  return favoritesJson;
	}
	
	/**
	 * commit writes synchronously before returning; mPrefs is then nulled so the next read fetches
	 * the preferences again.
	 */
	public static void setFavSPref(JSONArray poiList, Context ctx) {

	    SharedPreferences.Editor editor =
	    getFavSharedPreferences(ctx).edit();
	    editor.putString("favorites", poiList.toString());
	    editor.commit();
	    mPrefs = null;
	}
	
	/**
	 * Returns true when the POI was appended and saved, and false when an entry with the same id
	 * already exists. Stored ids are read with getString and compared with
	 * Long.toString(p.getId()). For example, a stored numeric 42 reads as "42" and matches a Poi
	 * with id 42.
	 */
	public static boolean addPoiToFav(Poi p, Context ctx) {

		favoritesJson = getFavSPref(ctx);
		
		JSONObject tempPoi = new JSONObject();
		
		try {
			tempPoi.put("id", p.getId());
			tempPoi.put("lastUpdated", "");
			tempPoi.put("title", p.getTitle());
			tempPoi.put("imagePath", p.getImagePath());
			tempPoi.put("latitude", "");
			tempPoi.put("longitude", "");
			tempPoi.put("events", "false");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With an empty list there is nothing to compare against, so the entry is appended and
		// saved directly.
		if(favoritesJson.length() != 0){
		
			boolean foundInFavourites = false; 
			
		  for(int i = 0; i <= favoritesJson.length()-1; i++){
			   
			  try {
				  Log.d("favList", "id oggetto " + favoritesJson.getJSONObject(i).get("id"));
				  Log.d("favList", "p.getId() " + p.getId());
				  if( favoritesJson.getJSONObject(i).getString("id").equals(Long.toString(p.getId())) ) {
					  	foundInFavourites = true;
					  	break;
				  }
				   
				  } catch (JSONException e) {
				   	e.printStackTrace();
				  }
		}
		  
		if(!foundInFavourites){
			
			favoritesJson.put(tempPoi);
			setFavSPref(favoritesJson, ctx);
			Log.d("favList", "pagina aggiunta");
			Log.d("favList", "JSONArray: "+ favoritesJson );
			return true;
			
		} else {
			Log.d("favList", "pagina già esistente");
			return false;
		}
			
		} else {// primo oggetto aggiunto ai preferiti
			
			favoritesJson.put(tempPoi);
			Log.d("favList", "pagina aggiunta");
			Log.d("favList", "JSONArray: "+ favoritesJson );
			setFavSPref(favoritesJson, ctx);
			return true;
		}
	}
	
	/**
	 * Compares pID with each stored id read as a string, so pID must be in the same text form as
	 * the stored id, for example "42".
	 */
	public static boolean isPoiInFav(String pID, Context ctx) {

		  favoritesJson = getFavSPref(ctx);

		  for(int i = 0; i <= favoritesJson.length()-1 ; i++){
			   
		  try {
			   if( favoritesJson.getJSONObject(i).getString("id").equals(pID) ) {
				   return true;
			   }
			   } catch (JSONException e) {
			   	e.printStackTrace();
		   }
		  }
		  return false;
	}
	
	/**
	 * Copies every entry whose id differs from pID into a new array, so all duplicates of that id
	 * are removed. The result becomes the shared favoritesJson, but it is written to preferences
	 * only when at least one entry matched. Returns whether any entry matched.
	 */
	public static boolean deletePoiFromFav(String pID, Context ctx) {
		
		 favoritesJson = getFavSPref(ctx);
		 boolean found = false;
		 
		 JSONArray list = new JSONArray();
		    int len = favoritesJson.length();
		    if (favoritesJson != null) { 
		       for (int i=0;i<len;i++){ 
		    	   
		        try {
					if (!favoritesJson.getJSONObject(i).getString("id").equals(pID)) {
					      list.put(favoritesJson.get(i)); 
					  	} else
					  		found = true;
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				} 
		      }
	    } 
		    
	    favoritesJson = list;
	    if(found) {
	    	setFavSPref(favoritesJson, ctx);
	    	Log.d("favList", "pagina rimossa");
	    	Log.d("favList", "JSONArray: "+ favoritesJson );
	    } else {
	    	Log.d("favList", "pagina non trovata");
	    }
	    
	    return found;
	}
	
	
	/*
	 * 
	 * 	LAST UPDATED REVIEW 
	 * 
	 */
	
	
	private static final String LAST_UPDATED = "lastUpdated_%s_%s";   
	/**
	 * Cached date string; lastUpdatedCacheKey records which language and user key it belongs to.
	 */
	private static String lastUpdated;
	/**
	 * The key whose date lastUpdated holds.
	 */
	private static String lastUpdatedCacheKey;
	
	/**
	 * For example, lang "it" and userId "7" give "lastUpdated_it_7", and null parts become empty.
	 * The key also names its own SharedPreferences file.
	 */
	private static String getLastUpdatedKey(String lang, String userId) {
		return String.format(LAST_UPDATED, lang == null ? "" : lang, userId == null ? "" : userId);	
	}
	
	public static boolean isUpdateNeeded(Context ctx) {
		// Uses empty language and user, which gives the key "lastUpdated__".
		return isUpdateNeeded(ctx, "", "");
	}
	
	/**
	 * True when no date is stored or the stored date differs from today's
	 * Utils.getCurrentDateString(). Once loaded, lastUpdated stays in a static field and is
	 * reloaded only for another lang or userId.
	 */
	public static boolean isUpdateNeeded(Context ctx, String lang, String userId) {
		
		boolean retVal = false;
		String currentDate = Utils.getCurrentDateString();
		String lastUpdatedKey = getLastUpdatedKey(lang, userId);
		
		if( Utils.isNullOrEmpty(lastUpdated) || !lastUpdatedKey.equals(lastUpdatedCacheKey)) {
			
			lastUpdatedCacheKey = lastUpdatedKey;
			SharedPreferences prefs = ctx.getSharedPreferences(lastUpdatedKey, Context.MODE_PRIVATE);
		    lastUpdated = prefs.getString(lastUpdatedKey, null);
		    if(Utils.isNullOrEmpty(lastUpdated)) {
		    	return true;
		    }
		}
		
		// An exact string comparison: a date stored yesterday differs from today's string and
		// makes the result true.
		if(!currentDate.equals(lastUpdated)) {
		    retVal = true;
		}
		
    	return retVal;
	}
	
	/**
	 * Returns true only when no date is stored for this key. Unlike isUpdateNeeded, it ignores
	 * whether the date is today's. When the cache already holds a date for the same key, it
	 * returns false without reading preferences.
	 */
	public static boolean isFullUpdateNeeded(Context ctx, String lang, String userId) {
		
		boolean retVal = false;
		String lastUpdatedKey = getLastUpdatedKey(lang, userId);
	
		if( Utils.isNullOrEmpty(lastUpdated) || !lastUpdatedKey.equals(lastUpdatedCacheKey)) {
			lastUpdatedCacheKey = lastUpdatedKey;
			SharedPreferences prefs = ctx.getSharedPreferences(lastUpdatedKey, Context.MODE_PRIVATE);
		    lastUpdated = prefs.getString(lastUpdatedKey, null);
		    if(Utils.isNullOrEmpty(lastUpdated)) {
		    	retVal = true;
		    }
		}
		
    	return retVal;
	}
	
	public static void updateLastUpdated(Context ctx) {
		updateLastUpdated(ctx, "", "");
	}
	
	/**
	 * Sets the cache and its key to today's date before saving. Later isUpdateNeeded calls for the
	 * same language and user on the same day then return false without reading preferences.
	 */
	public static void updateLastUpdated(Context ctx, String lang, String userId) {
		
		lastUpdated = Utils.getCurrentDateString();
		
		// SAVE THE VALUE IN THE SHARED PREFERENCES
		String lastUpdatedKey = getLastUpdatedKey(lang, userId);
		lastUpdatedCacheKey = lastUpdatedKey;
		SharedPreferences prefs = ctx.getSharedPreferences(lastUpdatedKey, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();    
	  
	    editor.putString(lastUpdatedKey, lastUpdated);
	    editor.commit();
	}
	
	/*
	 * 
	 * IS DOWNLOADING MAPS REVIEW
	 * 
	 */
	
	public static boolean isDownloadingMaps(Context ctx){
		
		boolean isDownloading = false;
		// The flag defaults to false when it has never been set.
		SharedPreferences prefs = ctx.getSharedPreferences("NavigliPrefs", Context.MODE_PRIVATE);
	    isDownloading = prefs.getBoolean("isDownloadingMaps", false);
	    
	    return isDownloading;
	}
	
	public static void setDownloadingMaps(Context ctx, boolean isDownloading){
		
		SharedPreferences prefs = ctx.getSharedPreferences("NavigliPrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    editor.putBoolean("isDownloadingMaps", isDownloading);
	    // commit writes synchronously, so isDownloadingMaps sees the new value as soon as this
	    // returns.
	    editor.commit();
	}
	
	/*
	 * 
	 * ZIP FILE UPDATE 
	 * 
	 */
	
	public static void setDataMapsZip(Context ctx, long date){
		
		SharedPreferences prefs = ctx.getSharedPreferences("NavigliPrefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    editor.putLong("zipFileDateOnServer", date);
	    editor.commit();

	}
	
	public static long getDataMapsZip(Context ctx){
		
		long date = 0;
		SharedPreferences prefs = ctx.getSharedPreferences("NavigliPrefs", Context.MODE_PRIVATE);
	    // Returns 0 when no date has been stored yet.
	    date = prefs.getLong("zipFileDateOnServer", 0);
	    
	    return date;
	}
}
