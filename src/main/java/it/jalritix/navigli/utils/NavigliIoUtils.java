package it.jalritix.navigli.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import it.jalritix.navigli.NavigliApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import org.json.JSONObject;

/**
 * Extended IoUtils class which manage its own cache stored somewhere in the Android system
 * 
 *
 */
public class NavigliIoUtils extends IoUtils {

	private static final String JSON_SUFFIX = ".json";

	private static final String TAG = NavigliIoUtils.class.getName();
	
	/**
	 * Return subDir concatenated with userDir (if userDir is not null and subDir is not equal to "users")
	 * 
	 * @param subDir
	 * @param userDir
	 * @return
	 */
	private static String getSubDirWithUser(String subDir, String userDir) {
		// Examples: ("poi", "42") gives "poi/42", ("users", "42") gives "users", and ("poi", "")
		// gives "poi".
		return (!"users".equals(subDir) && !Utils.isNullOrEmpty(userDir))
				? subDir + "/" + userDir
						: subDir;
	}
	
	/**
	 * 
	 * @param id
	 * @param subDir the String name of an existing (or to be created) sub-directory 
	 * @param userDir the String name of an existing (or to be created) user-subdirectory 
	 * @return
	 */
	public static boolean jsonExists(String id, String subDir, String userDir) {
		return fileExists(getJsonFileDir(subDir, userDir).getAbsolutePath(), id + JSON_SUFFIX);
	}

	/**
	 * The long user id becomes a decimal string, so user 0 still gets a "0" sub-folder.
	 */
	public static JSONObject getJsonFromFile(long id, String subDir, long userDir) {
		return getJsonFromFile(String.valueOf(id), subDir, String.valueOf(userDir));
	}
	
	public static JSONObject getJsonFromFile(long id, String subDir, String userDir) {
		return getJsonFromFile(String.valueOf(id), subDir, userDir);
	}
	
	/**
	 * Read and return a JSONbject from external storage
	 * 
	 * @param id the identifier used as name of the json file
	 * @param subDir the String name of an existing (or to be created) sub-directory 
	 * @param userDir the String name of an existing (or to be created) user-subdirectory 
	 * @return
	 */
	public static JSONObject getJsonFromFile(String id, String subDir, String userDir) {
		String jsonCachedResponse = getJsonStringFromFile(id, subDir, userDir);
		return JsonUtils.getJsonFromString(jsonCachedResponse);
	}
	
	public static String getJsonStringFromFile(long id, String subDir, String userDir) {
		return getJsonStringFromFile(String.valueOf(id), subDir, userDir);
	}
	
	/**
	 * Read and return a json string from external storage
	 * 
	 * @param id
	 * @param subDir the String name of an existing (or to be created) sub-directory 
	 * @param userDir the String name of an existing (or to be created) user-subdirectory
	 * @return
	 */
	public static String getJsonStringFromFile(String id, String subDir, String userDir) {
		String jsonCachedResponse = null;
		try {
	        final File jsonPoiFile;
            // The file read here is <json dir>/<subDir>[/<userDir>]/<id>.json, the same location
            // writeJsonStringToFile writes.
            jsonPoiFile = new File(getJsonFileDir(subDir, userDir), id + JSON_SUFFIX);
		
			BufferedReader br = new BufferedReader(new FileReader(jsonPoiFile));
			StringBuilder str = new StringBuilder();
			String line;
			// readLine strips line terminators and each line is re-joined with '\n'. CRLF content
			// therefore comes back with LF only and a trailing newline, which JSON parsing
			// ignores.
			while ((line = br.readLine()) != null) { 
			   str.append(line);
			   str.append('\n');
			}
			br.close();
			jsonCachedResponse = str.toString();
		} catch (Exception e) {
			// Any failure, including a missing file, is logged and yields null; getJsonFromFile
			// then also returns null.
			Log.d(TAG, "Exception in getJsonFromFile: " + e.getMessage());
			e.printStackTrace();
		}
		return jsonCachedResponse;
	}

	/**
	 * Write the provided jsonString in the local filesystem on disk (external storage) in the specified subDir
	 * 
	 * @param jsonString
	 * @param subDir
	 * @param fileNameIdentifier
	 */
	public static void writeJsonStringToFile(String jsonString, String subDir, long fileNameIdentifier) {
		// Written without a user sub-folder, so it is read back only when userDir is null or
		// empty.
		writeJsonStringToFile(jsonString, subDir, null, String.valueOf(fileNameIdentifier));
	}
	
	/**
	 * Write the provided jsonString in the local filesystem on disk (external storage) in the specified subDir
	 * 
	 * @param jsonString
	 * @param subDir
	 * @param userDir
	 * @param fileNameIdentifier
	 */
	public static boolean writeJsonStringToFile(String jsonString, String subDir, String userDir, long fileNameIdentifier) {
		return writeJsonStringToFile(jsonString, subDir, userDir, String.valueOf(fileNameIdentifier));
	}
	
	/**
	 * Write the provided jsonString in the local filesystem on disk (external storage) in the specified subDir
	 * 
	 * @param jsonString
	 * @param subDir
	 * @param userDir
	 * @param fileNameIdentifier the identifier which is used as file name
	 * @return false if the file could not be written whole
	 */
	public static boolean writeJsonStringToFile(String jsonString, String subDir, String userDir, String fileNameIdentifier) {
		try {
			final File localDir = getJsonFileDir(subDir, userDir);
			final File jsonPoiFile = new File(localDir, fileNameIdentifier + JSON_SUFFIX);
			// PrintWriter(File) truncates an existing file, so the previous cached response is
			// replaced.
			PrintWriter pw = new PrintWriter(jsonPoiFile);
			pw.write(jsonString);
			pw.close();
			Log.d(TAG, "Local file created for resource: " + fileNameIdentifier);
			// PrintWriter keeps its write and close errors to itself; checkError reports them.
			return !pw.checkError();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
	}
	
	/**
	 * Load the specified imagePath in order to get the bitmap and encode that as a Base64 String
	 * 
	 * @param imagePath
	 * @return	the image, compressed as JPEG, encoded as a base64 string
	 */
	public static String getBase64Image(String imagePath) {
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is re-encoded as JPEG at quality 100 whatever its source format.
		// Base64.DEFAULT inserts line breaks into the output.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	/**
	 * Return the full local path on the filesystem starting from the specified imageIdentifier
	 * @param imageIdentifier
	 * @return
	 */
	public static String getImageFullPath(long imageIdentifier) {
		return getImageFullPath(String.valueOf(imageIdentifier));
	}
	
	/**
	 * Return the full local path on the filesystem starting from the specified imageIdentifier
	 * @param imageIdentifier
	 * @return
	 */
	public static String getImageFullPath(long imageIdentifier, final String subDir) {
		return getImageFullPath(String.valueOf(imageIdentifier), subDir);
	}
	
	/**
	 * Return the full local path on the filesystem starting from the specified imageIdentifier
	 * @param imageIdentifier
	 * @return
	 */
	public static String getImageFullPath(String imageIdentifier) {
		return getImageFullPath(imageIdentifier, null);
	}
	
	/**
	 * Return the full local path on the filesystem starting from the specified imageIdentifier
	 * @param imageIdentifier
	 * @param subDir
	 * @return
	 */
	public static String getImageFullPath(String imageIdentifier, final String subDir) {
		// Example: ("12", "poi") gives "<images dir>/poi/12"; a null or empty subDir gives
		// "<images dir>/12".
		String pathWithImagesDefaultSubFolder = getExternalStoragePublic("images");
		if(!Utils.isNullOrEmpty(subDir))
			pathWithImagesDefaultSubFolder += File.separator + subDir;
		return new StringBuilder().append(pathWithImagesDefaultSubFolder).append(File.separator).append(imageIdentifier).toString();
	}
	
	/** 
	 * Return the ImageLoader instance and, in case of needed, inititialize it lazily
	 * 
	 * @param imagesSubfolder
	 * 
	 * @return
	 */
	public static ImageLoader getImageLoaderInstance(String imagesSubfolder) {
		// ImageLoader is a process-wide singleton configured only once. The disc cache folder is
		// fixed by the first caller's imagesSubfolder, and later arguments are ignored.
		ImageLoader imageLoader = ImageLoader.getInstance(); 
		// init ImageLoader configuration lazily
        if(!imageLoader.isInited()) {
        	DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.cacheOnDisc(true)
			.build();
			
			// set disc cache path to the images dir
			String destPath = getExternalStoragePublic("images");
			
			if ((imagesSubfolder != null) && (!Utils.isNullOrEmpty(imagesSubfolder))){
				destPath +=	File.separator + imagesSubfolder;
			}
			
			File cacheDir = getDir(destPath);
			// Cached files are named by NavigliFileNameGenerator: the last url segment for
			// three-char extensions, the hash code otherwise.
			UnlimitedDiscCache unlimitedDiscCache = new UnlimitedDiscCache(cacheDir, new NavigliFileNameGenerator());
    		
    		// A pool size of one loads images one at a time, and memory-cached bitmaps are limited
    		// to 1024x600.
    		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(NavigliApplication.getAppContext())
    		.discCache(unlimitedDiscCache) // use this servers as disc cache for images
    		.memoryCacheExtraOptions(1024, 600) // width, height
    		.defaultDisplayImageOptions(displayImageOptions)
    		.threadPoolSize(1)
    		.build();
    		
    		imageLoader.init(config);
        }
        return imageLoader;
	}
	
	/**
	 * Return the defaul JSON Directory on External Storage 
	 * 
	 * @param subDir the String name of an existing (or to be created) sub-directory
	 * @param userDir the String name of an existing (or to be created) user-subdirectory
	 * @return the File object representing the JSON directory on External Storage
	 */
	public static File getJsonFileDir(String subDir, String userDir) {
		String localDirPath = getExternalStoragePublic("json");
		// A null or empty subDir returns the json root, and userDir is then ignored.
		if (subDir != null && !Utils.isNullOrEmpty(subDir)) {
			String subDirWithUser = getSubDirWithUser(subDir, userDir);
			localDirPath += (File.separator + subDirWithUser);
		}
		return getDir(localDirPath);
	}
}
