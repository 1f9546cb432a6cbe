/*
 * Home screen with a five-image carousel and a side menu. Section buttons and menu picks send
 * DataManager requests, and each reply is passed to NavigationManager to open the next screen. It
 * also drives the offline download. Confirming sets isDownloading and refreshes POI status; the
 * refresh callback then downloads the POIs, and the POI-finished callback goes on to the map
 * archive. The archive is maps.zip in the external osmdroid folder. An upgrade first moves it to
 * mapsBackup.zip, and a persisted downloading flag lets onCreate roll back an unfinished download.
 */
package it.jalritix.navigli;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.db.DataManagerDelegate;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.utils.DownloadFileAsync;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ISideMenu;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

@SuppressLint("InlinedApi")
    public class MainActivity extends BackListeningActivity implements DataManagerDelegate, NavigationManagerDelegate, DataManager.DownloadedPoiEvent{


    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private static final String TAG = MainActivity.class.getName();
	private Map<String,String[]> poiIds;
    /**
     * Drawables shown by the home carousel, in page order; the adapter below starts at index 0.
     */
    private static final int[] ids = { R.drawable.hp_nav1,
        R.drawable.hp_nav2, 
        R.drawable.hp_nav3,
        R.drawable.hp_nav4,
        R.drawable.hp_nav5 };		
	private ProgressDialog mProgressDialog;
    private ViewFlow viewFlow;
    private ISideMenu menu;
    private Button startBtn;
    /**
     * Screen kind passed to NavigationManager with the next reply; navigli() and favs() set it
     * before their requests, while side-menu picks reuse whatever was last set (0 before any
     * button).
     */
    private int activityType;
    /**
     * Title forwarded as poiTitle to the next screen, set by navigli() from string resources or by
     * the side menu from the picked entry's title.
     */
    private String group;
    private Context mContext;
    protected Dialog splashDialog;
    /**
     * True from download confirmation until the POI download ends or errors; while set, replies
     * are not used to navigate, and onUpdatedFromDataManager continues into the POI download.
     */
    private boolean isDownloading;
    private AlertDialog.Builder downloadBuilder;
    private AlertDialog downloadAlert = null;
    DownloadFileAsync downloadFileAsync;
    /**
     * Set by the map progress dialog's cancel button so the completion callback skips success
     * handling; that callback clears it again.
     */
    private boolean downloadCanceled = false;
	/**
	 * True while an outdated maps.zip has been moved to mapsBackup.zip for replacement; success
	 * deletes the backup, while cancel and a missing connection restore it.
	 */
	private boolean isUpgrading = false;

	/**
	 * Folder on external storage that holds maps.zip and its backup.
	 */
	private String localDirPath = Environment.getExternalStorageDirectory() + File.separator + "osmdroid";

	// on confirm, starts the content download after refreshing the poi status
	Utils.OnCloseDialog onCloseConfirmDownloadDialog = new Utils.OnCloseDialog() {

		@Override
		public void onConfirmDialog() {
			// Must be set before updatePoiStatus, because onUpdatedFromDataManager reads it to
			// decide whether to go on to the POI download.
			isDownloading = true;
			updatePoiStatus();
		}

		@Override
		public void onCancelDialog() {
		}
	};

	@Override
    public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		mContext = this;
		
		Log.d("setDownloadingMaps", ""+NavigliApplication.isDownloadingMaps(this));
		// A set persisted flag means an earlier map download never reached success or cancel, so
		// the partial maps.zip is removed and any mapsBackup.zip from an upgrade is put back as
		// maps.zip.
		if(NavigliApplication.isDownloadingMaps(this))
		{
			IoUtils.deleteFileAtPath(IoUtils.getAbsolutePath("osmdroid","maps.zip"));
			File mapsFile = new File(localDirPath, "mapsBackup.zip");
			if(mapsFile.exists())
			{
				renameFile("mapsBackup.zip", "maps.zip");
				IoUtils.deleteFileAtPath(IoUtils.getAbsolutePath("osmdroid","mapsBackup.zip"));
				
			}
			NavigliApplication.setDownloadingMaps(this, false);
		}

		// Must run before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		this.setTitle(R.string.main_title);
        setContentView(R.layout.main_activity);
        
        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        viewFlow.setAdapter(new ImageAdapter(this, ids),0);
        
        CircleFlowIndicator indic = (CircleFlowIndicator)findViewById(R.id.viewflowindic);
        // Links the dots view to the carousel so it follows the current page.
        viewFlow.setFlowIndicator(indic);
        
        Utils.setAppFont(this);
        

        // The page changer runs on each side-menu pick: it keeps the entry title as group and
        // requests the page, whose reply arrives in onResponseFromDataManager.
        menu = (ISideMenu) findViewById(R.id.side_menu);
        menu.setToggle(R.id.menu_toggle);
        menu.setPageChanger(new ISideMenu.IPageChanger(){

            public void changePage(String operation, String page, String title)
            {
                group = title;
                DataManager.dataRequest(MainActivity.this, "mobile-template", operation,page);
            }

    });
        
   }
  
	/**
	 * Also runs right after onCreate, so a pending update is checked on every return to the
	 * screen; unless a download was confirmed, the refresh callback only records the update.
	 */
	protected void onResume() {
		if(NavigliApplication.isUpdateNeeded(this))
		{
			updatePoiStatus();				
		}
		Log.d(TAG, "onResume");
		super.onResume();
	}
  
  /**
   * Prepares the horizontal, non-cancelable shared progress dialog and asks DataManager to refresh
   * POI status; the reply comes back through onUpdatedFromDataManager or onErrorFromDataManager.
   */
  private void updatePoiStatus() {

    	mProgressDialog = Utils.newProgressDialogInstance(this);
		  mProgressDialog.setMessage(getResources().getString(R.string.progress_dialog_message));
		  mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  mProgressDialog.setCancelable(false);
		  
		  DataManager.updatePoiStatus(this);
	
}
  
  	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the side menu so it is not still open when the user returns.
		menu.close();
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

@Override
public void onConfigurationChanged(Configuration newConfig)
{
	super.onConfigurationChanged(newConfig);
	// Forwards the change so the carousel lays out its pages for the new configuration.
	viewFlow.onConfigurationChanged(newConfig);
}

/**
 * Click handler for the four section buttons. It clears isDownloading so the reply is used to
 * navigate, picks the group query and localized title by button id, then requests the Pois page.
 * The vivere button, for example, sends "?group=vivere" with the events screen type. An unmatched
 * id sends empty parameters and keeps the previous group.
 */
public void navigli(View view){
		
		isDownloading=false;
		String parameters="";
		activityType=Constants.ACTIVITY_TYPE_GROUP;
		Resources resources = getResources();
		
		switch(view.getId()){
			//switch con i bottoni. se c'e' un'operazione specifica da fare la fai			
			
			case R.id.navigli:
				parameters="?group=navigli";
                group = resources.getString(R.string.i_navigli);
				break;
			
			case R.id.navigare:
				parameters="?group=navigare";
                group = resources.getString(R.string.navigare);
				break;
				
			case R.id.scoprire:
				parameters="?group=scoprire";
                group = resources.getString(R.string.scoprire);
				break;
				
			case R.id.vivere:
				activityType = Constants.ACTIVITY_TYPE_EVENTS;
				parameters="?group=vivere";
                group = resources.getString(R.string.vivere);
				break;
		}
				
		DataManager.dataRequest(MainActivity.this, "mobile-template", "Pois",parameters);
		
		}
	

	/**
	 * The favourites reply is navigated with the favourites screen type; isDownloading is not
	 * reset here.
	 */
	public void favs(View view){
		activityType = Constants.ACTIVITY_TYPE_FAVOURITES;
		DataManager.favouritesRequest(this);
	}
	
	public void info(View view){
		
		Intent intent = new Intent(view.getContext(), InfoActivity.class);

		startActivity(intent);
		
		// Must follow startActivity so the slide animation applies to this transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Asks first; onCloseConfirmDownloadDialog starts the content download only on confirm.
	 */
	public void download(View view){
		Utils.showConfirmDialog(this, getResources().getString(R.string.confirm_download_title), getResources().getString(R.string.confirm_download_msg), onCloseConfirmDownloadDialog);
	}

	/**
	 * Called from a button and, with a null view, after the POI download ends. If maps.zip exists
	 * and DownloadFileAsync.isOutdated reports its modification date as outdated, the user is
	 * asked to replace it. A current file only gets an info alert, and a missing file is
	 * downloaded at once.
	 */
	@SuppressLint("NewApi")
	public void downloadMaps(View view){
			
			String localDirPath = Environment.getExternalStorageDirectory() + File.separator + "osmdroid";
			File mapsFile = new File(localDirPath, "maps.zip");
			
			if(mapsFile.exists()){
				Date lastModDate = new Date(mapsFile.lastModified());
				
				if(DownloadFileAsync.isOutdated(lastModDate, mContext)){
					
					AlertDialog.Builder myAlertDialog = Utils.newAlertDialogBuilderInstance(mContext);
				myAlertDialog.setTitle(getResources().getString(R.string.download_map_outdated_title));
				myAlertDialog.setMessage(getResources().getString(R.string.download_map_outdated_msg));
				myAlertDialog.setCancelable(false);
				
				myAlertDialog.setPositiveButton("Sì", new DialogInterface.OnClickListener(){
				      public void onClick(DialogInterface dialog, int which) {
				    	  	// Marks an upgrade so prepareDownload moves the current archive aside
				    	  	// before downloading.
				    	  	isUpgrading = true;
				    	  	prepareDownload();
					  
				      }});
				myAlertDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
				      public void onClick(DialogInterface dialog, int which) {
				
				}});
				
				myAlertDialog.show();
				
				
				}
				else{
					String title = getResources().getString(R.string.confirm_map_title);
					String message = getResources().getString(R.string.confirm_download_prev_msg);
					Utils.showAlert(this,title,message);
				}
			}
			
			// The prompt above returns before the user answers, so an existing file never reaches
			// this branch.
			if(!mapsFile.exists()){
				prepareDownload();
			}
			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
	    // Back first closes an open side menu and consumes the key; otherwise the base activity
	    // handles it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && menu.isOpen()) {
	        menu.close();
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Sets up the shared progress dialog for the map archive and starts the download. When
	 * upgrading, maps.zip is renamed to mapsBackup.zip first, so the old archive can be restored
	 * on cancel or when there is no connection.
	 */
	public void prepareDownload(){
		 
		mProgressDialog = Utils.newProgressDialogInstance(this);
		
		mProgressDialog.setMessage(getResources().getString(R.string.download_in_progess));
		if(isUpgrading)
			renameFile("maps.zip", "mapsBackup.zip");
							
	 	
				// Cancel stops the task, deletes the partial maps.zip, restores the backup when
				// upgrading and clears the persisted flag, so onCreate will not roll back again;
				// without a task the dialog is only dismissed.
				mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Annulla",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(downloadFileAsync != null)
						{
							downloadFileAsync.cancel(true);
							downloadFileAsync.deleteTrash("maps.zip");
							
							
							if(isUpgrading)
							{
								renameFile("mapsBackup.zip", "maps.zip");
								isUpgrading = false;
								
							}
							NavigliApplication.setDownloadingMaps(MainActivity.this, false);
							// Tells the completion callback, if it still fires, to skip the
							// success alert and backup deletion.
							downloadCanceled = true;
						}
						
						
						dialog.dismiss();
					}
				});
					
	 	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
	 	/* Progress dialog can't be canceled by the user */
		mProgressDialog.setCancelable(false);
		
		startDownload();
	}

	/**
	 * Both names are resolved inside the external osmdroid folder; the boolean from File.renameTo
	 * is ignored, so a missing source leaves the files unchanged.
	 */
	public void renameFile(String from, String to)
	{
		File startFile = new File(Environment.getExternalStorageDirectory() + "/osmdroid/" + from);
		File backupFile = new File(Environment.getExternalStorageDirectory() + "/osmdroid/" + to);
		startFile.renameTo(backupFile);
	}
	
	/**
	 * Needs a connection. It sets the persisted downloading flag before starting, so an
	 * interrupted download is rolled back on the next launch. It then downloads
	 * Constants.TILES_DOWNLOAD to osmdroid/maps.zip with the shared progress dialog.
	 */
	private void startDownload() {
    	
		if((Utils.isConnectionAvailable(this)) )
        {
			NavigliApplication.setDownloadingMaps(this, true);
			Log.d("setDownloadingMaps", ""+NavigliApplication.isDownloadingMaps(this));
            String url = Constants.TILES_DOWNLOAD;
            downloadFileAsync = new DownloadFileAsync(mProgressDialog,"maps.zip", "osmdroid"+File.separator,true);
            downloadFileAsync.setDownloadFileAsyncEventLinstener(new DownloadFileAsync.DownloadFileAsyncEvent()
            {

				@Override
				public void downloadFileCompleted(String destPath) {
	        		// On error only an alert is shown; the persisted flag stays set and any backup
	        		// stays in place, so the next onCreate deletes maps.zip and restores
	        		// mapsBackup.zip.
	        		if(downloadFileAsync.hasDownloadError()){
	        			
	        			String title = getResources().getString(R.string.download_map_error_title);
						String message = getResources().getString(R.string.download_map_error_msg);
						Utils.showAlert(MainActivity.this, title, message);
						
						
	        		}
	        		else{
	        			
	        			// Success path: clear the flag, drop an upgrade's backup and store the
	        			// server file date through setDataMapsZip.
	        			if(!downloadCanceled){
	        				NavigliApplication.setDownloadingMaps(MainActivity.this, false);
		        			
		        			String title = getResources().getString(R.string.confirm_map_title);
							String message = getResources().getString(R.string.confirm_download_completed_msg);
							Utils.showAlert(MainActivity.this, title, message);
							
							if(isUpgrading)
			        		{
								downloadFileAsync.deleteTrash("mapsBackup.zip");
			        			isUpgrading = false;
			        			
			        		}
		        			 NavigliApplication.setDataMapsZip(mContext, DownloadFileAsync.getServerFileDate());
	        			}
	        			
	        			
	        			
						
	        		}
	        		       		
					
					// Reset so a later download is not treated as canceled.
					if(downloadCanceled)
					{
						downloadCanceled = false;
					}
					
					Log.d("setDownloadingMaps", ""+NavigliApplication.isDownloadingMaps(mContext));
	        		
				}
            });
            
        	downloadFileAsync.execute(url);	
        }
		else
		  {
			// No connection: the archive moved aside by prepareDownload is put back before the
			// alert.
			if(isUpgrading)
			{
				renameFile("mapsBackup.zip", "maps.zip");
				isUpgrading = false;
			}
			String errorTitle = getResources().getString(R.string.notAvailableConnectionTitle);
			String errorMessage = getResources().getString(R.string.notAvailableConnectionContentDownloadMsg);
			errorMessage += getResources().getString(R.string.notAvailableConnectionMsg);
			Utils.showAlert(this, errorTitle, errorMessage);
			
		
		}
    }
	
	/**
	 * Hands the shared progress dialog to DataManager for the POI download; without a connection
	 * only a toast is shown and isDownloading stays true.
	 */
	private void startDownloadPois() {
    	
		if(Utils.isConnectionAvailable(this))
		{	
			DataManager.downloadPois(this, "mobile-template", "Pois",mProgressDialog);
		}
		
		else
			Toast.makeText(getApplicationContext(),"Connessione non disponibile", Toast.LENGTH_SHORT).show();;
    }
	
	/**
	 * Called after each POI is stored; it asks DataManager for the next one, chaining the
	 * downloads.
	 */
	@Override
	public void downloadedPoi() {
		DataManager.downloadNextPoi();
		
	}

	/**
	 * Only the first entry that the map's iterator yields is used, and an empty map would make
	 * next() throw. Its key is the page name given to NavigationManager along with activityType
	 * and group. Replies that arrive while isDownloading is true are ignored.
	 */
	@Override
	public void onResponseFromDataManager(HashMap<String, GenericResponse> response) {
		if(!isDownloading)
		{
			Object key = response.keySet().iterator().next();
			String reskey = key.toString();
			GenericResponse jsonResponse = response.get(key);
			NavigationManager.navigateNext(reskey, jsonResponse, null,MainActivity.this,activityType,group);
	        Log.d("responseFromServer","ok");
		}
		
	}

	/**
	 * Clearing isDownloading lets later replies navigate again.
	 */
	@Override
	public void onErrorFromDataManager(String errorTitle, String errorMessage) {
		isDownloading = false;
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			}
		Utils.showAlert(this, errorTitle, errorMessage);

	}

	/**
	 * Runs after a POI status refresh. It records the update time and closes the refresh dialog.
	 * If a download was confirmed, it builds a new dialog with a cancel button and starts the POI
	 * download.
	 */
	@Override
	public void onUpdatedFromDataManager() {
		
		NavigliApplication.updateLastUpdated(this);
		
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		
		if(isDownloading)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Scaricamento dei contenuti...");
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Annulla",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Cancel asks DataManager to stop; isDownloading is not cleared here.
					DataManager.stopPoisDownload();
					
					dialog.dismiss();
				}
			});
				
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
			mProgressDialog.setCancelable(false);
			startDownloadPois();
		}		
	}

	/**
	 * POI download finished: clear isDownloading and go on to the map archive, passing a null view
	 * that downloadMaps does not read.
	 */
	@Override
	public void onDownloadedFromDataManager() {
		isDownloading = false;
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		downloadMaps(null);
	}

	@Override
	public void nextPageReady(WebView webview, String transition, boolean isForward) {
		
	}
		

}
