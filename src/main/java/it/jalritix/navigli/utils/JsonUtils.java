package it.jalritix.navigli.utils;

import android.util.Log;

import it.jalritix.navigli.db.CachePOIAsync;
import it.jalritix.navigli.entities.ContentEntity;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.json.Poi;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Utils class
 *
 */
public class JsonUtils {
	
	private static final String TAG = JsonUtils.class.getName();

	/**
	 * Download the images referenced by the specified GenericResponse (poi content and item lists of its sections,
	 * or the poi list) and update their paths with local file system paths
	 * 
	 * @param json
	 * @param task the caller AsyncTask
	 * @return the incoming GenericResponse, null if it is null
	 */
	public static GenericResponse getJsonWithLocalPaths(GenericResponse json, CachePOIAsync task) {
		if(json == null)
			return null;
		
		// A response with a "poiContent" object is a detail response: its own image and every
		// section's item list are rewritten. Any other response is a list response, and only
		// "poiList" is processed.
		if(json.optJSONObject("poiContent") != null) {
			final String localPath = NavigliIoUtils.getExternalStoragePublic("images");
			updateImagePathWithLocalPath(json.getPoiContent(), localPath, task);
			
			JSONArray sections = json.getSections();
			if(sections!=null) {
				for(int i=0; i<sections.length(); i++) {
					// Cancellation is checked before each section, so a cancelled task starts no
					// further downloads. Entries already rewritten keep their local paths, so the
					// object can end up partly local and partly remote.
					if(task.isCancelled())
						break;
					JSONObject jsonObject = sections.optJSONObject(i);
					if(jsonObject != null) {
						JSONObject itemListSection = jsonObject.optJSONObject("itemListSection");
						if(itemListSection != null) {
							updateJsonArrayWithLocalPaths(itemListSection.optJSONArray("itemList"), "images", task);
						}
					}
				}
			}
		} else {
			updateJsonArrayWithLocalPaths(json.getPoiList(), "images", task);
		}
		
		return json;
	}

	/**
	 * Download the images of the specified JSONArray in the local file system and update their paths
	 * 
	 * @param jsonArray the incoming JSONArray containing for each item a JSONObject with the image path in field "imagePath"
	 * @param dirName the application dir where to store the file
	 * @param task the caller AsyncTask
	 */
	private static void updateJsonArrayWithLocalPaths(JSONArray jsonArray, String dirName, CachePOIAsync task) {
		if(jsonArray == null || jsonArray.length() == 0)
			return;
		
		final String localPath = NavigliIoUtils.getExternalStoragePublic("images");
		for(int i=0; i<jsonArray.length(); i++) {
			if(task.isCancelled())
				break;
			// optJSONObject returns null for an element that is not an object, and
			// updateImagePathWithLocalPath skips null.
			updateImagePathWithLocalPath(jsonArray.optJSONObject(i), localPath, task);
		}
	}

	/**
	 * Update the image path with a local file system path
	 * 
	 * @param json
	 * @param localPath
	 * @param task
	 */
	private static void updateImagePathWithLocalPath(JSONObject json, String localPath, CachePOIAsync task) {
		if(json == null)
			return;
		
		final String imagePath = json.optString("imagePath");
		if(Utils.isNullOrEmpty(imagePath))
			return;
		
		String[] imageSplitArray = imagePath.split("/");
		if(Utils.isNullOrEmpty(imageSplitArray) || task.isCancelled())
			return; // exit
		
		try {
			Log.d("JsonUtils", "Downloading image " + imagePath + " in " + localPath + "/" + imageSplitArray[imageSplitArray.length-1]);
			// The path is rewritten only once the file is written; on a failed download the remote
			// path stays.
			if (downloadImage(imagePath, localPath + "/" + imageSplitArray[imageSplitArray.length-1]))
				json.put("imagePath", localPath + "/" + imageSplitArray[imageSplitArray.length-1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download the specified image and store it in the provided location
	 * 
	 * @param imageSourcePath
	 * @param imageDestinationPath
	 * @return true once the image is written
	 */
	private static boolean downloadImage(String imageSourcePath, String imageDestinationPath) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(imageSourcePath);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			input = new BufferedInputStream(url.openStream());
			output = new FileOutputStream(imageDestinationPath);
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
	
			// flushing output
			output.flush();
	
			// closing streams        
			output.close();
			input.close();
			return true;
		} catch (Exception e) {        		
			e.printStackTrace();
			return false;
		} finally {
			IoUtils.tryClose(input);
			IoUtils.tryClose(output);
		}
	}
	
	/** Return a Poi object starting from the local gson json
	 * 
	 * @param jsonResponse
	 * @return a Poi object, null if the input paramenter is null
	 */
	public static Poi getPoiFromJSON(GenericResponse jsonResponse) {
		if(jsonResponse == null)
			return null;
		
		Poi poi = new Poi();
		// The poi id must be a decimal int string, otherwise NumberFormatException reaches the
		// caller.
		poi.setId(Integer.parseInt(jsonResponse.getPoiId()));
		poi.setTitle(jsonResponse.getPoiTitle());
		poi.setImagePath(jsonResponse.getPoiImagePath());

		return poi;
	}
	
	/**
	 * True when the key "err" is present with any value, including JSON null, since opt returns
	 * JSONObject.NULL for it.
	 */
	public static boolean isErr(JSONObject jsonResponseObj) {
		return jsonResponseObj != null && jsonResponseObj.opt("err") != null;
	}
	
	/**
	 * Create a JSONObject starting from a String
	 * 
	 * @param jsonString
	 * @return	null in case jsonString is null or in case jsonString has an invalid form
	 */
	public static JSONObject getJsonFromString(String jsonString) {
		// An empty string and an unparsable string both yield null, so callers cannot tell them
		// apart.
		if(jsonString == null || jsonString.length() == 0)
			return null;
		else {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jsonString);
			} catch (Exception e) {
				// do nothing, null will be returned
			}
			return jsonObj;
		}
	}
	
	/**
	 * Wrap a ContentEntity into a JSONArray
	 * 
	 * @param contentEntity
	 * @return
	 */
	public static JSONArray getJsonArrayFromContentEntity(ContentEntity contentEntity) {
		JSONArray contentListJsonArray = new JSONArray();
		// The entity object itself becomes the single element; its fields are not converted to
		// JSON.
		contentListJsonArray.put(contentEntity);
		return contentListJsonArray;
	}
	
	/**
	 * Return a copy of the incoming JSONArray where the element in the specified position is omitted. The original JSONArray
	 * remains untouched
	 * 
	 * @param source
	 * @param position
	 * @return
	 */
	public static JSONArray removeFromJsonArray(JSONArray source, int position) {
		// A null source gives an empty array, and an out-of-range position gives a full copy.
		// Elements are put by reference, so nested objects are shared with the source.
		JSONArray result = new JSONArray();
		if(source!= null) {
			int len = source.length();
			for(int i = 0; i < len; i++) {
				if (i==position)
					 continue;
				try {
					result.put(source.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Add langValue and userIdValue to the specified jsonObject
	 * 
	 * @param jsonObject
	 * @param langValue
	 * @param userIdValue
	 */
	public static void addFieldsToJson(JSONObject jsonObject, String langValue, String userIdValue) {
		if(jsonObject == null)
			return;
		try {
			// putOpt ignores a null value, so a null lang or user id leaves any existing field
			// unchanged.
			jsonObject.putOpt("lang", langValue);
			jsonObject.putOpt("user_id", userIdValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Return lang field value in the specified jsonObject
	 * 
	 * @param jsonObject
	 * @return
	 */
	public static String getLangValueFromJson(JSONObject jsonObject) {
		return getFieldValueFromJson(jsonObject, "lang");
	}
	
	/**
	 * Return user_id field value in the specified jsonObject
	 * 
	 * @param jsonObject
	 * @return
	 */
	public static String getUserIdValueFromJson(JSONObject jsonObject) {
		return getFieldValueFromJson(jsonObject, "user_id");
	}
	
	/**
	 * Return field value for the specified field in the provided jsonObject
	 * 
	 * @param jsonObject
	 * @param fieldName
	 * @return
	 */
	public static String getFieldValueFromJson(JSONObject jsonObject, String fieldName) {
		// optString returns "" for a missing field; null comes back only when jsonObject or
		// fieldName is null.
		return (jsonObject != null && fieldName != null) ? jsonObject.optString(fieldName) : null;
	}
}
