/*
 * Routes WebView navigation to native actions. URLs starting with native are split into a command
 * and its arguments and dispatched by command name: load POI data, signal page ready, add a
 * contact, delete a favourite, open the map, show an image or add an event. mailto, http(s) and
 * tel URLs are handed to other apps through Intents. The return value tells the WebView whether
 * the URL was handled. The constructor finds out which callbacks the activity implements, and
 * onPageFinished is forwarded to the activity when it implements OnPageEvent.
 */
package it.jalritix.navigli;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.utils.DownloadFileAsync;
import it.jalritix.navigli.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient {
	
	private static final String TAG = CustomWebViewClient.class.getName();
	
	private Activity activity;
	private NavigationManagerDelegate navigationManagerDelegate;
	/**
	 * Replaced on each pageReady whose stored response parses; if parsing fails, the previous
	 * object is kept.
	 */
	private JSONObject poiRecord = new JSONObject();
	
	/**
	 * Classe per la gestione dei Javascript delle pagine.
	 * Consente di intercettare i messaggi passati tramite i protocolli HTTP/CUSTOM_PROTOCOL
	 * @param activity: Activity
	 */
	public CustomWebViewClient(Activity activity) {
		this.activity=activity;
		// Callbacks are optional: each field stays null unless the activity implements that
		// interface, and every use checks for null first.
		if(activity instanceof OnPageEvent)
			this.onPageEventListener = (OnPageEvent) activity;
		if(activity instanceof NavigationManagerDelegate)
			this.navigationManagerDelegate = (NavigationManagerDelegate) activity;
	}
	
	/**
	 * Listener notified when a page has finished loading
	 */
    public interface OnPageEvent {
        public void onPageFinished();
    }
    
    
    /**
     * Set only by the constructor; null when the activity does not implement OnPageEvent.
     */
    OnPageEvent onPageEventListener;
    
    @Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("mashreqS", "Complete URL Request:\n"+ url);
		boolean consumed = false;
		
		//protocol parsing
		if(url != null && url.startsWith(Constants.CUSTOM_PROTOCOL)){
			
			String[] protocol_arguments = url.split("//");
			
			// More than three parts, or an empty command part, is rejected. The method still
			// returns true, so the WebView does not try to load the URL.
			if(protocol_arguments.length > 3 || Utils.isNullOrEmpty(protocol_arguments[1])){
				Log.d("mashreq","Errore nel parsing del protocollo.");
				return true;
			}
			// For Pois/42 this gives ["Pois", "42"]: the command in params[0] and its single
			// argument in params[1].
			String []params = protocol_arguments[1].split(Constants.URL_SEPARATOR);
			Log.d("params", params[0]);
			
			//richiede i dati del POI al DataManager
			if(Constants.HN_POIS.equalsIgnoreCase(params[0])){
				// Exactly one argument is needed, for example 42, which becomes
				// dataRequest(activity, MOBILE_TEMPLATE, "Pois", "42"). Other shapes are only
				// logged, but are still consumed.
				if(params.length == 2){
					Log.d("HN_POIS", "url parts: " + params.toString());
					DataManager.dataRequest(activity, Constants.MOBILE_TEMPLATE, params[0], params[1]);
				}else{
					Log.d(TAG, "wrong number of components: " + Constants.HN_POIS + " " +  params.toString());
				}
		        consumed = true;
			}else if(Constants.HN_PAGE_REQUEST.equals(params[0])){
				String nextPage = params[1];
				Log.d("paramNextPage", nextPage);
				Log.d("HN_PAGE_REQUEST", "url parts: " + params.toString());
    	        consumed = true;
			}else if(Constants.HN_HIDE_SPINNER.equals(params[0])){
    	        consumed = true;
    	        Log.d("HN_HIDE_SPINNER", "url parts: " + params.toString());
			}
			else if(Constants.HN_PAGE_READY.equals(params[0])){
				// The page-ready signal reads the last response stored under MOBILE_TEMPLATE and
				// parses it into poiRecord. Parse errors are only printed.
				String jsonResponse = NavigliApplication.getResponseString(Constants.MOBILE_TEMPLATE);
				if(jsonResponse != null) {
					try {
						poiRecord = new JSONObject(jsonResponse);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						poiRecord.getJSONObject("poiContent").getString("title");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.d(TAG, "escaped JSON:" + jsonResponse);
					Log.d(TAG, "escaped JSON length: " + jsonResponse.length());
				}
				
				consumed = true;
				Log.d("HN_PAGE_READY", "url parts: " + params.toString());
				
				// chiama il metodo della pagina in cui è stato inserito un markup 
				// per popolare la pagina con il contenuto
				if(navigationManagerDelegate != null) {
					// Lets the hosting activity fill the newly loaded page. The call is skipped
					// when the activity is not a NavigationManagerDelegate.
					navigationManagerDelegate.nextPageReady(view, "", true);
				}
			}
			else if(Constants.HN_PAGE_POPULATED.equals(params[0])){
    	        consumed = true;
    	        Log.d("HN_PAGE_POPULATED", "url parts: " + params.toString());
			}
			else if(Constants.ADD_CONTACT.equals(params[0])){
				boolean incompleteData = true;
				Log.d("ADD_CONTACT", "url parts: " + params.toString());
				if(params.length == 2){
					// Argument format is name;phone;mail or name;value. Only the name goes through
					// Utils.getDecodedString; the phone and mail are used as given.
					String[] data = params[1].split(";");
					if(data.length > 1){
						String nome = Utils.getDecodedString(data[0]);
						String telefono = "";
						String mail = "";
						if(data.length>2){
							telefono=data[1];
							mail=data[2];
						}else{
							// With two fields, the second is treated as a mail when it contains @
							// and as a phone otherwise. For example, Rossi;02123 fills the phone
							// and leaves the mail empty.
							if(data[1].contains("@")){
								mail=data[1];
							}else{
								telefono=data[1];
							}
						}
						
						if(nome.length()!=0){
							addContact(nome,telefono,mail);	
							incompleteData = false;				
						}
					}
				}
				// Fewer than two fields, a missing argument or an empty decoded name leads to the
				// missing-data toast instead of an insert.
				if(incompleteData){
					String error = activity.getResources().getString(R.string.error_missing_contact_data);
					Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();	
				}
				consumed=true;
			}
			else if (Constants.HN_DELETE_POI.equals(params[0])){
				if(params.length >= 2){
					// The argument is passed as is; any segments beyond params[1] are ignored.
					NavigliApplication.deletePoiFromFav(params[1], view.getContext());
				}
				consumed = true;
			}
			else if (Constants.HN_LOAD_MAP.equals(params[0])){
				if(params.length == 2){
					// Expects lat;lng. Both values are passed on as strings, and the title comes
					// from the response stored under MOBILE_TEMPLATE.
					String []data = params[1].split(";");
					String lat = data[0];
					String lng = data[1];
					Intent map = new Intent(view.getContext(), MapActivity.class);
					map.putExtra(Constants.EXTRA_POI_LATITUDE, lat);
					map.putExtra(Constants.EXTRA_POI_LONGITUDE, lng);
					map.putExtra(Constants.EXTRA_POI_TITLE, NavigliApplication.getResponse(Constants.MOBILE_TEMPLATE).getPoiTitle());
					activity.startActivity(map);
					activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					// consumed is set only when exactly one argument is present; otherwise the
					// method returns false and the WebView handles the URL itself.
					consumed = true;
				}
			}
			else if (Constants.HN_SHOW_IMAGE.equals(params[0])){
				final Intent i = new Intent(view.getContext(), PinchImageActivity.class);
				i.putExtra(Constants.EXTRA_POI_TITLE, NavigliApplication.getResponse(Constants.MOBILE_TEMPLATE).getPoiTitle());
				//Con URL: l'immagine viene scaricata
				if(params.length == 2){
					DownloadFileAsync.DownloadFileAsyncEvent listener = new DownloadFileAsync.DownloadFileAsyncEvent(){
						@Override
						public void downloadFileCompleted(String destPath) {
							i.putExtra(Constants.EXTRA_POI_IMAGE_PATH, destPath);
							activity.startActivity(i);
							activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}
					};
					Utils.startDownloadTask(params[1]+"//"+protocol_arguments[2], activity, listener);
				//Senza URL: percorso locale
				}else{	
					i.putExtra(Constants.EXTRA_POI_IMAGE_PATH, protocol_arguments[2]);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
				consumed = true;
			}
			else if (Constants.HN_ADD_EVENT.equals(params[0])){
				// Expects startDate;title. Like map, the URL is consumed only when exactly one
				// argument is present.
				if(params.length == 2){
					String []data = params[1].split(";");
					String startDate = data[0];
					String title = data[1];
					Utils.addEvent(activity, startDate, title);
					consumed = true;
				}
			}
		//URLs
		}else if(url.startsWith("mailto:")) {
			String[] email = url.split(":");
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The whole mailto URL is passed to an ACTION_SENDTO intent, so the mail app receives
			// the address as written in the page.
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			activity.startActivity(mail);
			consumed = true;
		}else if((url != null && url.startsWith("http://")) || (url.startsWith("https://"))) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
			consumed = true;
		}else if(url.startsWith("tel:")){
			callTelephone(url);
			consumed = true;
		}
		
		return consumed;
	}
	
	private void callTelephone(String phoneNumber){
		// Without telephony, the toast is shown but the dial intent is still attempted below.
		if(!Utils.isFeatureAvailable(activity,PackageManager.FEATURE_TELEPHONY)){
			Toast.makeText(activity, "Il dispositivo non premette di effettuare telefonate", Toast.LENGTH_SHORT).show();
		}
		try{
			// ACTION_DIAL only opens the dialer with the number filled in from the tel: URL; the
			// call is not placed. If no app handles it, ActivityNotFoundException is ignored.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse(phoneNumber));
			activity.startActivity(callIntent);
		}catch (ActivityNotFoundException activityException) {}
	}
	
    @Override
    public void onPageFinished(WebView view, String url) {
        // The listener runs after the super implementation, once for every page that finishes
        // loading.
        super.onPageFinished(view, url);
        if(onPageEventListener != null)
        	onPageEventListener.onPageFinished();
    }
    
	private void addContact(String nome,String telefono, String mail) {
		try{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Operation 0 creates the raw contact with null account type and name. The next three
			// operations refer back to index 0 for RAW_CONTACT_ID, so this one must stay first.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());
			ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
											nome).build());
			// Phone and email rows are always added, even when telefono or mail is an empty
			// string. The phone is stored as work and the email as home.
			ops.add(ContentProviderOperation
					.newInsert(
							ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.NUMBER,
													telefono)
													.withValue(
															ContactsContract.CommonDataKinds.Phone.TYPE,
															ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
															.build());
			ops.add(ContentProviderOperation
					.newInsert(
							ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
									0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
									.withValue(ContactsContract.CommonDataKinds.Email.DATA, mail)
									.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
									.build());

			// All four inserts are sent in a single applyBatch call.
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY,	ops);
			Toast.makeText(activity, "Contatto aggiunto", Toast.LENGTH_SHORT).show();	
		}catch(Exception e){
			// Any exception from building or applying the batch shows a generic toast, and no
			// details are reported.
			Toast.makeText(activity, "error!", Toast.LENGTH_SHORT).show();
		}
	}	
	
}
