/*
 * Static helpers shared by the app's screens: null and empty checks, date conversion against a
 * fixed "yyyy-MM-dd'T'HH:mm:ss" UTC pattern, network status queries, dialogs and error alerts,
 * font replacement across view trees, sharing and calendar intents, input validation and activity
 * starts with slide animations. The date methods share the two static SimpleDateFormat instances,
 * which the static block configures once. Every dialog and alert is built through
 * newAlertDialogBuilderInstance or newProgressDialogInstance, so all of them pick the same dark
 * theme on newer platforms. The transition helpers cast the given Context to Activity, so callers
 * must pass an Activity.
 */
package it.jalritix.navigli.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ErrorEntity;
import it.jalritix.navigli.json.GenericResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

@SuppressLint("InlinedApi") 
public class Utils {
	public static final String UTC_DATE_FORMAT_STRING	 					 = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String UTC_DATE_ONLY_FORMAT_STRING					 = "yyyy-MM-dd";
	/**
	 * No time zone is set on this formatter, so it formats in the device's default zone, unlike
	 * UTC_DATE_FORMAT below.
	 */
	public static final SimpleDateFormat UTC_DATE_ONLY_FORMAT 	  = new SimpleDateFormat(UTC_DATE_ONLY_FORMAT_STRING);
	public static final SimpleDateFormat UTC_DATE_FORMAT 	 			  = new SimpleDateFormat(UTC_DATE_FORMAT_STRING);
	/**
	 * Lowercase fragments matched by substring in findSharingIntents against package and activity
	 * class names to pick the share targets.
	 */
	private static final String[] shareApps = new String[]{"facebook","twitter","mail"};
	static {
		// Runs once at class load, so every parse and format through UTC_DATE_FORMAT treats the
		// text as UTC rather than device-local time.
		UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns true if value is null or empty.
	 * @param value
	 * @return
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
	
	/**
	 * Returns true if value is null or empty.
	 * @param value
	 * @return
	 */
	public static boolean isNullOrEmpty(String[] value) {
		return value == null || value.length == 0;
	}

	
	/**
	 * Checks if list is null or empty.
	 * @param list
	 * @return
	 */
	public static boolean isNullOrEmpty(List<?> list){
		return list == null || list.size() == 0;
	}
	
	/**
	 * Checks if list is null or empty.
	 * @param list
	 * @return
	 */
	public static boolean isNullOrEmpty(JSONArray list){
		return list == null || list.length() == 0;
	}
	
	/**
	 * Encodes string to base64 and returns the encoded string.
	 * @param value
	 * @return
	 */
	public static String encodeToBase64(String value){
		// Uses the platform default charset for the bytes; NO_WRAP keeps the output on one line
		// with no trailing newline, so it can be embedded in a header or URL.
		return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * Returns the "zero" date in the correct timezone.
	 * @return
	 */
	public static Calendar getCalendarZero(){
		// Calendar.getInstance starts at the current instant, so every field down to milliseconds
		// is overwritten below; leaving MILLISECOND unset would make two calls return different
		// millis.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ITALY);
		cal.set(Calendar.YEAR, 2001);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * Returns the "zero" date in millis.
	 * @return
	 */
	public static long getCalendarZeroInMillis(){
		// Serves as the fallback instant for getDateInMillis when input is empty or unparsable.
		return getCalendarZero().getTimeInMillis();
	}
	
	/**
	 * Returns the date, formatted as UTC_DATE_FORMAT, in milliseconds.
	 * On empty input or parse error, the "zero" date is returned.
	 * @param dateUtcString Date formatted with UTC_DATE_FORMAT
	 * @return date in milliseconds
	 */
	public static long getDateInMillis(String dateUtcString){
		long millis;
		// Empty or null input maps to the reference instant instead of throwing, so callers always
		// get a usable timestamp.
		if (isNullOrEmpty(dateUtcString))
			millis = getCalendarZeroInMillis();
		else{
			try {
				Date date = UTC_DATE_FORMAT.parse(dateUtcString);
				millis = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
				millis = getCalendarZeroInMillis();					
			}
		}
		return millis;
	}
	
	/**
	 * parses millis date to UTC_DATE_FORMAT.
	 * @param dateMillis
	 * @return date string formatted as UTC_DATE_FORMAT
	 */
	public static String getDateStringFromMillis(long dateMillis){
		return UTC_DATE_FORMAT.format(new Date(dateMillis));
	}
	
	/**
	 * returns current date in format yyyy-MM-dd
	 * @return
	 */
	public static String getCurrentDateString(){
        Calendar calendar = Calendar.getInstance();
        // Because UTC_DATE_ONLY_FORMAT has no UTC zone, this yields the local calendar day.
        return UTC_DATE_ONLY_FORMAT.format(calendar.getTime());
	}
	
	/**
	 * Returns true if there is network connection available. 
	 * it Doesn't check if current connection is connected, but if there exists an available network connection.
	 * @param context
	 * @return
	 */
	public static boolean isConnectionAvailable(Context context) {
		NetworkInfo netInfo 							= getNetworkInfo(context);        	
		// isConnectedOrConnecting is also true while a link is still being set up, so this can
		// report true before traffic can flow; use isCurrentlyConnected when that matters.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Returns true if network connection is currently connected. 
	 * @param context
	 * @return
	 */
	public static boolean isCurrentlyConnected(Context context) {
		NetworkInfo network = getNetworkInfo(context);
		return network != null && network.isConnected();
	}
	
	/**
	 * Returns the network info object. 
	 * @param context
	 * @return
	 */
	public static NetworkInfo getNetworkInfo(Context context){
		ConnectivityManager cm 			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is why every caller
		// checks for null first.
		return cm.getActiveNetworkInfo();	
	}
	
	/**
	 * Returns true if been connected via wifi.
	 * @param context
	 * @return
	 */
	public static boolean isConnectedWifi(Context context){
		NetworkInfo info = getNetworkInfo(context);
		// Requires both a completed connection and the Wi-Fi type, so a Wi-Fi link that is still
		// connecting gives false.
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	/**
	 * Returns true if been connected via mobile network.
	 * @param context
	 * @return
	 */
	public static boolean isConnectedMobile(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}
	
	
	@SuppressLint("NewApi") public static AlertDialog.Builder newAlertDialogBuilderInstance(Context context){
		// The (Context, int) constructor exists only on newer platforms, so the version check
		// picks it there and the plain constructor elsewhere; NewApi is suppressed for that
		// reason.
		return isDialogThemeSupported() ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK) : new AlertDialog.Builder(context);
	}
	
	public static ProgressDialog newProgressDialogInstance(Context context){
		return isDialogThemeSupported() ? new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK) : new ProgressDialog(context);
	}
	
    @SuppressLint("NewApi") public static void showConfirmDialog(Context context, String title, String body, final OnCloseDialog listener){
        AlertDialog.Builder builder 	= newAlertDialogBuilderInstance(context);
        String positiveButton 			= context.getResources().getString(R.string.proceed);
        String negativeButton 			= context.getResources().getString(R.string.cancel);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            	// The listener is optional; with null, either button just closes the dialog.
            	if (listener != null)
            		listener.onConfirmDialog();
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            	if (listener != null)
            		listener.onCancelDialog();
            }
        });
        AlertDialog alertDialog 		= builder.create();
        alertDialog.show();
    }
    
    public static boolean isEventsResponse(JSONObject json){
    	boolean isEvents = false;
		try {
			// A missing "poiContent" object, a missing "events" key or a non-boolean value all
			// throw JSONException, which is swallowed, leaving the result false.
			isEvents = json.getJSONObject("poiContent").getBoolean("events");
		} catch (JSONException e) {
		}
		return isEvents;
    }
    
    public static void showAlert(Context context, String relativeUrl, JSONObject jsonError){
		int err_title 					= R.string.err_title_default;
		int err_message 					= R.string.err_message_default;
		// A server error object takes precedence: its title and message are HTML-decoded to plain
		// text and shown, and relativeUrl is ignored.
		if (jsonError != null){
			ErrorEntity errorEntity 	= new ErrorEntity(jsonError);
			showAlert(context, Html.fromHtml(errorEntity.getErr_title()).toString(), Html.fromHtml(errorEntity.getErr_message()).toString());
		}
		else{
			// Without a server error, the endpoint picks the resource pair: the three user
			// endpoints get the service-unavailable strings, anything starting with "Pois" or
			// "Paths" gets the not-available-info strings, and any other URL keeps the defaults
			// set above.
			if ("Users/login".equals(relativeUrl)){
				err_title 		= R.string.err_title_service_unavailable;
				err_message 	= R.string.err_message_service_unavailable;
			}
			else if ("Users/forgotPassword".equals(relativeUrl)){
				err_title 		= R.string.err_title_service_unavailable;
				err_message 	= R.string.err_message_service_unavailable;
			}
			else if ("Users/register".equals(relativeUrl)){
				err_title 		= R.string.err_title_service_unavailable;
				err_message 	= R.string.err_message_service_unavailable;
			}
			else if ("Pois".equals(relativeUrl) || relativeUrl.equals("Pois/all")){
				err_title 		= R.string.notAvailableInfoTitle;
				err_message 	= R.string.notAvailableInfoMsg;
			}
			else if (relativeUrl.startsWith("Pois")){
				err_title 		= R.string.notAvailableInfoTitle;
				err_message 	= R.string.notAvailableInfoMsg;
			}
			else if ("Paths".equals(relativeUrl)){
				err_title 		= R.string.notAvailableInfoTitle;
				err_message 	= R.string.notAvailableInfoMsg;
			}
			else if (relativeUrl.startsWith("Paths")){
				err_title 		= R.string.notAvailableInfoTitle;
				err_message 	= R.string.notAvailableInfoMsg;
			}
			showAlert(context, err_title, err_message);
		}
    }

    public static String getLanguagePostFix(){
    	// Any language other than English, not only Italian, maps to "IT".
    	return Locale.getDefault().getLanguage().equals("en") ? "EN" : "IT";
    }
    
    @SuppressLint("NewApi") public static AlertDialog showAlert(Context context, int title, int body){
        AlertDialog.Builder builder 	= newAlertDialogBuilderInstance(context);
        builder.setTitle(title);
        builder.setMessage(body);
        // A null listener on the OK button means tapping it only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        AlertDialog alertDialog 		= builder.create();
        alertDialog.show();
        return alertDialog;
    }
    
    @SuppressLint("NewApi") public static AlertDialog showAlert(Context context, String title, String body){
        AlertDialog.Builder builder 	= newAlertDialogBuilderInstance(context);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton("OK", null);
        AlertDialog alertDialog 		= builder.create();
        alertDialog.show();
        return alertDialog;
    }
    
    public static final void setAppFont(Activity activity) {
		// Starting from the root view rather than the content frame also covers views outside the
		// layout the activity set.
		ViewGroup mContainer 			= (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
		setContainerFont(activity, mContainer);
	}
    
    public static final void setContainerFont(Activity activity, ViewGroup container) {
		// The typeface is loaded from assets on every call and then derived into a bold variant,
		// so each text view keeps its original weight.
		Typeface font 	= Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSans-Light-webfont.ttf");
		Typeface boldFont 	= Typeface.create(font, Typeface.BOLD);
		setContainerFont(container, font, boldFont);
	}

	/**
	 * Private overload that walks the tree recursively; the null font check makes a failed load a
	 * no-op instead of clearing typefaces.
	 */
	private static final void setContainerFont(ViewGroup container, Typeface font, Typeface boldFont) {
		if (container == null || font == null)
			return;
		int childrenCount 	= container.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			View child 		= container.getChildAt(i);
			if (child instanceof TextView) {
				TextView textView 	= ((TextView)child);
				// A view whose current typeface is bold gets the bold variant; a null typeface
				// counts as regular.
				if (textView.getTypeface() != null && textView.getTypeface().isBold())
					((TextView) child).setTypeface(boldFont);
				else
					((TextView) child).setTypeface(font);
			}
			else if (child instanceof ViewGroup) {
				setContainerFont((ViewGroup) child, font, boldFont);
			}
		}
	}
    
    public interface OnCloseDialog{
    	public void onConfirmDialog();
    	public void onCancelDialog();
    }
    
    /**
     * starts a download task with a progress dialog.
     * 
     * @param file url of the file to download
     * @param activity
     * @param listner 
     */
	public static void startDownloadTask(String file, Context activity, DownloadFileAsync.DownloadFileAsyncEvent listner){
		ProgressDialog dialog 		= Utils.newProgressDialogInstance(activity);
		dialog.setMessage(activity.getResources().getString(R.string.progress_dialog_message));
		dialog.setCancelable(false);
		// Relative folder name handed to DownloadFileAsync; the separator comes from
		// File.separator, so it follows the platform.
		String downDir 				= "Navigli" + File.separator + "images" + File.separator;
		// The file name is the last "/" segment; for "a/b/c.jpg" that is "c.jpg", and for "a/b/"
		// split drops the trailing empty piece, giving "b".
		String[] temp 				= file.split("/");
		String fileName 			= temp[temp.length - 1];
		DownloadFileAsync downloadFileAsync = new DownloadFileAsync(dialog, fileName, downDir, false);
		downloadFileAsync.setDownloadFileAsyncEventLinstener(listner);
		downloadFileAsync.execute(new String[]{file});
	}
	
    public static void initializeMyLocationOverlay(MyLocationOverlay myLocationOverlay, List<Overlay> mapOverlays){
		// Starts location updates, keeps the compass and auto-follow off, and draws the accuracy
		// circle; the overlay is appended to the end of the map's overlay list.
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableFollowLocation();
		myLocationOverlay.setDrawAccuracyEnabled(true);
		mapOverlays.add(myLocationOverlay);
    }
    
	public static boolean isInList(String text, String[] list) {
		boolean inList = false;
		if (isNullOrEmpty(list) || isNullOrEmpty(text))
			return false;
		for (int i = 0; i < list.length; i++) {
			// Substring match, so "com.twitter.android" matches the entry "twitter"; the first hit
			// ends the loop.
			if (text.contains(list[i])){
				inList = true;
				break;
			}
		}
		return inList;
	}
	
	@SuppressLint("DefaultLocale") public static Intent findSharingIntents(Context context, String subject, Spanned extra, File file) {
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			// Only activities that accept plain-text ACTION_SEND are queried; each match is then
			// re-targeted below to send a JPEG with text.
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					// An app is kept when either its package name or its activity class name,
					// lowercased, contains one of the shareApps fragments.
					if (!isInList(info.activityInfo.packageName.toLowerCase(), shareApps) && !isInList(info.activityInfo.name.toLowerCase(), shareApps))
						continue;
					targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
					targetedShare.putExtra(Intent.EXTRA_TEXT, extra);
					// Attaches the image as a file Uri, so the receiving app must be able to read
					// that path.
					targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					targetedShare.setType("image/jpeg");
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}
			    // The first targeted intent becomes the chooser's main intent and the rest go in
			    // EXTRA_INITIAL_INTENTS; when nothing matched, remove(0) throws, the catch
			    // swallows it and the method returns null.
			    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Seleziona un'app tramite cui condividere");
			    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			    return chooserIntent;
			}
		} catch (Exception e) {
		}
	    return null;
	}


	public static void addEvent(Activity activity, String poiDate, String poiTitle) {
		// An empty or unparsable date becomes the getCalendarZero instant, so the event still
		// opens with that start time.
		long startTime = Utils.getDateInMillis(poiDate);
	    
		// ACTION_EDIT with the calendar event MIME type opens the calendar's event editor
		// prefilled with these extras rather than inserting silently.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", startTime);
		intent.putExtra("allDay", true);
		// The title is URL-decoded, so "a+b%21" shows as "a b!".
		intent.putExtra("title", Utils.getDecodedString(poiTitle));
		startActivityWithTransition(activity, intent);
	}
	
	public static String getDecodedString(String value){
		String decodedString = "";
		try {
			// If the charset is unsupported, the caught exception leaves the result as the empty
			// string set above.
			decodedString = URLDecoder.decode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedString;
	}
	
	public static boolean isFeatureAvailable(Context context, String feature) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(feature);
	}
	
	public static boolean isOverScrollSupported() {
		// True on ECLAIR_MR1's successors, i.e. API level 8 and later.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	public static boolean isDialogThemeSupported() {
		// True from the platform version after GINGERBREAD_MR1, where the themed dialog
		// constructors exist.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/*
	 * get the InputString reading from an InputStream
	 */
	public static String convertStreamToString(InputStream is) {

		// InputStreamReader without a charset uses the platform default encoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets "\n", and readLine strips "\r\n" endings,
				// so "a\r\nb" becomes "a\nb\n".
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	
	public static boolean isValidEmailAddress(String email) {
		boolean valid = false;
		if (email != null){
			String emailRegEx = "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}$";
			Pattern pattern = Pattern.compile(emailRegEx);
			Matcher m = pattern.matcher(email);
			if (m.find()) {
				valid = true;
			}
		}
		return valid;
	}
	
	public static boolean isValidPassword(String password){
		boolean isValid = false;
		if (password != null){
			int minChar = 3;
			int maxChar = 500;
			// Both bounds are strict, so lengths 4 through 499 pass; "abc" (3) fails and "abcd"
			// (4) passes.
			if (password.length() > minChar && password.length() < maxChar){
				isValid = true;
			}
		}
		return isValid;
	}
	
    public static String escapeJsonString(GenericResponse json){
		// Delegates through toString to the String overload, so a null argument yields null.
		return (json == null ? null : escapeJsonString(json.toString()));
    }
    
    public static String escapeJsonString(JSONObject json){
    	return (json == null ? null : escapeJsonString(json.toString()));
    }
    
    public static String escapeJsonString(String json){
    	return (json == null ? null : json);
    }
    
    
	public static String getUrlFromPageName(String pagename){
		String fileUrl = "file:///android_asset/%s.html";
		return String.format(fileUrl, pagename);
	}
	/**
	 * Returns the list of pois for the category.
	 * @param poiIds
	 * @param categoryID
	 * @return
	 */
	public static String[] getPoiIds(Map<String, String[]> poiIds, String categoryID){
		if (poiIds == null){
			return null;
		}
		else{
			String[] tempPoiIds = poiIds.get(categoryID);
			// A missing category falls back to the entry under the empty-string key, which may
			// itself be null.
			if (tempPoiIds == null){
				// we have to get all the POIS
				tempPoiIds = poiIds.get("");
			}
			return tempPoiIds;
		}
	}
	
	public static int getPoiIndex(String[] poiIds, String poiId){
		// Returns 0 both when the id sits first and when it is absent or either input is empty, so
		// callers cannot tell those cases apart.
		int selectedIndex = 0;
		if (!Utils.isNullOrEmpty(poiIds) && !Utils.isNullOrEmpty(poiId)){
			for (int i = 0; i < poiIds.length; i++) {
				if (poiIds[i].equals(poiId)){
					selectedIndex = i;
					break;
				}
			}
		}
		return selectedIndex;
	}

	 /**
	  * Sorts map by values.
	  * @param map  the map to sort.
	  * @return     the ordered map.
	  */
	public static <K extends Comparable<K>, V extends Comparable<V>> Map<K, V> sortMapByValue(Map<K, V> map){
			List<Map.Entry<K, V>> list 			= new LinkedList<Map.Entry<K,V>>(map.entrySet());
			Collections.sort(list, new Comparator<Map.Entry<K, V>>(){
				 public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2){
			            // Comparing o2 to o1 sorts values in descending order; the reverse below
			            // then makes the final order ascending.
			            return o2.getValue().compareTo(o1.getValue());
			        }
			    });
			// Collections.sort is stable, so reversing also flips entries with equal values: they
			// end up in the reverse of their entry-set order.
			Collections.reverse(list);
			// LinkedHashMap keeps insertion order, which is what keeps the sorted order in the
			// returned map.
			Map<K, V> sortedMap 			= new LinkedHashMap<K, V>();
			for (Iterator<Map.Entry<K, V>> iterator = list.iterator(); iterator.hasNext();) {
				Map.Entry<K, V> entry 			= iterator.next();
				sortedMap.put(entry.getKey(), entry.getValue());
			}
			return sortedMap;
	 }
	 
	/**
	 * Checks if checked param is equals to any of the params. 
	 * @param checked param to check.
	 * @param params   the params to be compared.
	 * @return         true if checked is equals to any of the params.
	 */
	public static <T> boolean equalsAny(T checked, T... params){
		boolean equals 		= false;
		// With no params the loop does not run and the result is false.
		for (T param : params) {
			if (checked.equals(param)){
				equals 	= true;
				break;
			}
		}
		return equals;
	}
	
    /**
	 * check whether a package is installed
	 * @param packagename      the name of the package.
     * @param context          the application context.
     * @return                 true if the package is installed.
	 */
    public static boolean isPackageInstalled(String packagename, Context context){
        boolean installed 		= true;
        PackageManager pm 		= context.getPackageManager();
        try {
        	// GET_ACTIVITIES is only a flag here; the method relies just on whether the lookup
        	// throws NameNotFoundException.
        	pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed 			= false;
        }
        return installed;
    }
    
    public static ComponentName getComponentName(Intent intent, String targetApp, Context context){
    	try {
			List<ResolveInfo> activityList 		= context.getPackageManager().queryIntentActivities(intent, 0);
			for (int i = 0, len = activityList.size(); i < len; i++) {
				ResolveInfo app 							= activityList.get(i);
				// Returns the first resolved activity whose class name contains targetApp, as a
				// substring; if none match, it falls through to return null.
				if (app.activityInfo.name.contains(targetApp)) {
				    ActivityInfo activity 					= app.activityInfo;
				    return new ComponentName(activity.applicationInfo.packageName, activity.name);
				}
			}
    	} catch (ActivityNotFoundException e) {
    	}
    	return null;
    }
    
    public static void startActivityWithTransition(Context context, Intent intent){
		Activity activity 			= (Activity) context;
		activity.startActivity(intent);
		// overridePendingTransition must come right after startActivity to replace the default
		// animation for this switch.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    public static void startActivityForResultWithTransition(Context context, Intent intent, int requestCode){
		Activity activity 			= (Activity) context;
		// Same slide-in pair as startActivityWithTransition, so forward navigation looks identical
		// with or without a result.
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    public static void finishActivityWithTransition(Activity activity){
		activity.finish();
		// The right-hand slide pair is used on finish, so closing a screen animates opposite to
		// the left-hand pair used when opening one.
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
