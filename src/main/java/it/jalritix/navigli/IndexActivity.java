/*
 * Shows the home page in a web view next to an osmdroid map, with a header switch that moves a
 * two-page pager, and fills both with nearby points of interest. reload() resets the map, loads
 * the home template and asks the geolocator for a position within ten seconds, then requests POIs
 * near that position. The list is pushed into the page only after the page sends its ready
 * command, and a list that arrives earlier waits in pendingContent. Login state is sampled in
 * onPause and compared in onResume to decide whether to reload, and after each POI fetch a
 * background POI update runs when on Wi-Fi and one is due.
 */
package it.jalritix.navigli;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import it.jalritix.navigli.entities.ContentListEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.javascriptCommandHandlers.AddImageCommandHandler;
import it.jalritix.navigli.javascriptCommandHandlers.OnNearPoisCommandHandler;
import it.jalritix.navigli.listeners.ContentListListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.TimedGeolocator;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ISideMenu;
import it.jalritix.navigli.views.MapHelper;
import it.jalritix.navigli.views.SideMenuLayout;
import it.jalritix.navigli.views.SwitchHeader;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Wraps a web view containing the static html home page and some
 * javascript.
 */
public class IndexActivity extends BackwardCompatibilityActivity {
	private static final String TAG = IndexActivity.class.getName();

	/**
	 * Ten seconds in milliseconds (10 * 1000), the limit passed to getPositionWithTimeout.
	 */
	private static final long LOCATION_RETRIEVAL_TIMEOUT = 10 * 1000L;
	/**
	 * Request codes handed to AddImageCommandHandler; onActivityResult forwards every result to
	 * that handler.
	 */
	private static final int GALLERY_REQUEST_CODE = 1,
			PHOTO_REQUEST_CODE = 2;

	/**
	 * Boolean intent extra; when true, onCreate opens the side menu once the layout is fully
	 * loaded.
	 */
	public final static String EXTRA_OPEN_MENU = "index.open_menu";

	private WebView webView;
	private CustomWebViewClientWrapper client;
	/**
	 * Set by the page's ready command and cleared by every reload; while false, arriving POI lists
	 * are held in pendingContent instead of being pushed into a page that is still loading.
	 */
	private boolean isPageReadyToAcceptContent;
	/**
	 * POI list that arrived before the page was ready; only the latest one is kept, and
	 * onPageReady loads it and then clears it.
	 */
	private JSONObject pendingContent;

	private TimedGeolocator geolocator;
	private ViewPager viewPager;
	private MapHelper map;
	private SwitchHeader header;
	private Spinner spinner;
	private ISideMenu sideMenu;

	private boolean wasLoggedWhenPaused; // if logState is different on resume,
											// then call reload
	private AddImageCommandHandler importImagesHandler;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		spinner = new Spinner(this);
		geolocator = new TimedGeolocator(this);
		isPageReadyToAcceptContent = false;

		setContentView(R.layout.index_activity);
		
		// components initialization
		MapView mapView = (MapView) findViewById(R.id.index_activity_map);
		map = new MapHelper(mapView, this);

		viewPager = (ViewPager) findViewById(R.id.index_activity_pager);

		header = ViewUtils.getSwitchHeader(this);
		header.setOnCheckedChangedListener(onUserPageSelection);

		sideMenu = (ISideMenu) findViewById(R.id.index_activity_side_menu);
		sideMenu.setToggle(header.leftIcon);
		sideMenu.setPageChanger(this);
		sideMenu.setLogoutClickedListener(onLogoutClicked);
		sideMenu.setHomeClickedListener(homeClicked);

		webView = (WebView) findViewById(R.id.web_view);
		client = new CustomWebViewClientWrapper(this, new CustomWebViewClient(
				this));
		client.setPageReadyListener(onPageReady);
		client.setPagePopulatedListener(onPagePopulated);
		importImagesHandler = new AddImageCommandHandler(this, GALLERY_REQUEST_CODE, PHOTO_REQUEST_CODE, sideMenu);
		// "addImage" commands from the page go to this handler, which also receives the results of
		// the activities it starts.
		client.addCustomCommandHandler("addImage", importImagesHandler);
		ViewUtils.setupWebView(webView, client);


		String url = Utils.getUrlFromPageName("home-template");
		webView.loadUrl(url);
		webView.clearCache(true);
		Utils.setAppFont(this);

		// The first onResume then sees no change of the login state, since this reload covers it.
		wasLoggedWhenPaused = UserProfileService.getInstance().getLoggedInUser() != null;
		// Loads the template again, resets the map and starts the location and POI fetch, or shows
		// the storage alert if external storage is missing.
		reload();

		if (getIntent().getBooleanExtra(EXTRA_OPEN_MENU, false))
			ViewUtils.executeWhenFullyLoaded(this, new ViewUtils.Action() {
				public void execute() {
					sideMenu.open();
				}
			});
	}

	/**
	 * Home reloads the content and puts the header back on its left item.
	 */
	private View.OnClickListener homeClicked = new View.OnClickListener() {
		public void onClick(View v) {
			reload();
			header.setSwitchItemChecked(SwitchHeader.SwitchItem.Left);
		}
	};

	/**
	 * Any login status change reloads, whatever the value of the flag.
	 */
	private SideMenuLayout.OnLoginStatusChangedListener onLogoutClicked = new SideMenuLayout.OnLoginStatusChangedListener() {

		public void onLoginStatusChanged(boolean logged) {
			reload();
		}
	};

	/**
	 * Without external storage nothing is loaded, and dismissing the dialog finishes the activity.
	 * Otherwise the ready flag is cleared before loadUrl so that POIs arriving before the new page
	 * is ready are buffered.
	 */
	private void reload() {
		if (IoUtils.isExternalStorageMissing())
			showMissingExternalStorageMessage();
		else {
			map.reset();
			isPageReadyToAcceptContent = false;
			String url = Utils.getUrlFromPageName("home-template");
			webView.loadUrl(url);
			getPois();
		}
	}

	private void showMissingExternalStorageMessage() {
		AlertDialog dialog = Utils.showAlert(this,
				R.string.no_external_storage_message_title,
				R.string.no_external_storage_message_body);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * The spinner shown here is hidden by onPoiListReceived or onPagePopulated. A disabled
	 * provider only triggers a warning, and the position is requested anyway.
	 */
	private void getPois() {
		spinner.show();

		if (!geolocator.isProviderEnabled())
			Utils.showAlert(this, R.string.gps_no_provider_title,
					R.string.gps_no_provider_message);
		geolocator.getPositionWithTimeout(LOCATION_RETRIEVAL_TIMEOUT,
				new TimedGeolocator.TimedGeolocatorListener() {
					public void onNewPosition(GeoPoint position,
							boolean isDefaultLocation) {
						// A default location despite an enabled provider gets its own alert; the
						// disabled-provider case was already reported before the request.
						if (isDefaultLocation && geolocator.isProviderEnabled())
							Utils.showAlert(IndexActivity.this,
									R.string.gps_no_position_title,
									R.string.gps_no_position_message);

						// Registered again for each position, so "NearPois" commands from the page
						// use the latest position and this map.
						client.addCustomCommandHandler("NearPois",
								new OnNearPoisCommandHandler(IndexActivity.this,
										position, map));

						UserProfileService profileService = UserProfileService
								.getInstance();
						// The resulting list goes to onPoiListReceived.
						DataService.getInstance().getPois(IndexActivity.this,
								position.getLatitude(),
								position.getLongitude(), 10, 0,
								profileService.getLoggedInUserIdString(),
								profileService.getLanguageString(),
								onPoiListReceived);

					}
				});
	}

	/**
	 * Both outcomes hide the spinner and then check whether a background POI update is due.
	 */
	private ContentListListener onPoiListReceived = new ContentListListener() {
		public void onError(String relativeUrl, JSONObject response) {
			Log.d(TAG, "Content list retrieval failed");
			spinner.hide();
			Utils.showAlert(IndexActivity.this, relativeUrl, response);
			updatePoiStatus();
		}

		public void onAvailableContentList(JSONObject contentList) {
			spinner.hide();

			if (isPageReadyToAcceptContent)
				loadContent(contentList);
			else
				pendingContent = contentList;

			updatePoiStatus();
		}
	};

	/**
	 * Replaces every map marker with the full list, then centres between them once the map has
	 * loaded; failures are only logged.
	 */
	private ContentListListener onAllPoisLoaded = new ContentListListener() {
		public void onError(String relativeUrl, JSONObject response) {
			Log.d(TAG, "All POIs list retrieval failed");
		}

		public void onAvailableContentList(JSONObject contentList) {
			map.reset();
			ContentListEntity content = new ContentListEntity(contentList);
			map.addMarkers(content.getPoiList());
			map.invalidate();

			map.executeWhenFullyLoaded(new ViewUtils.Action() {
				public void execute() {
					map.centerBetweenMarkers();
				}
			});
		}
	};

	/**
	 * On success, records the update for the current language and user, which
	 * NavigliApplication.isUpdateNeeded can later consult; failures are only logged.
	 */
	private ContentListListener onPoiListUpdated = new ContentListListener() {

		public void onError(String relativeUrl, JSONObject response) {
			Log.d(TAG, "Update POI list FAILED");

		}

		public void onAvailableContentList(JSONObject contentList) {
			UserProfileService userProfileService = UserProfileService
					.getInstance();

			NavigliApplication.updateLastUpdated(IndexActivity.this,
					userProfileService.getLanguageString(),
					userProfileService.getLoggedInUserIdString());

			Log.d(TAG, "Update POI list COMPLETED");

		}
	};

	private SwitchHeader.OnCheckedChangedListener onUserPageSelection = new SwitchHeader.OnCheckedChangedListener() {
		public void onCheckedChanged(SwitchHeader.SwitchItem currentlyChecked) {
			// Left maps to page 0 and the other item to page 1; every switch also fetches all POIs
			// again for the map.
			int index = currentlyChecked == SwitchHeader.SwitchItem.Left ? 0 : 1;
			viewPager.setCurrentItem(index);

			UserProfileService profileService = UserProfileService
					.getInstance();
			DataService.getInstance().getAllPois(IndexActivity.this, 0, 0,
					profileService.getLoggedInUserIdString(),
					profileService.getLanguageString(), onAllPoisLoaded);
		}
	};

	/**
	 * Handles the page's ready command: it marks the page ready and flushes any buffered list, so
	 * content is never lost whichever of the two arrives first.
	 */
	private CustomWebViewClientWrapper.OnCommandArrivedListener onPageReady = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
		public boolean onCommandArrived(WebView webView, String[] params) {

			isPageReadyToAcceptContent = true;

			if (pendingContent != null) {
				loadContent(pendingContent);
				pendingContent = null;
			}

			return true;
		}
	};

	/**
	 * Handles the command the page sends once the list is rendered.
	 */
	private CustomWebViewClientWrapper.OnCommandArrivedListener onPagePopulated = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
		public boolean onCommandArrived(WebView webView, String[] params) {
			spinner.hide();

			return true;
		}
	};

	/**
	 * Pushes the list to the page's populateList function through a javascript URL, then adds
	 * markers without clearing the map; clearing is left to reload through map.reset.
	 */
	private void loadContent(JSONObject contentList) {
		// Ask the web view to update the list
		String function = ViewUtils.getPopulationJavascriptFunction(
				"populateList", contentList.toString());
		webView.loadUrl(function);

		// Add markers to map without refreshing the view
		ContentListEntity content = new ContentListEntity(contentList);
		// Each marker is added on its own and the map is invalidated once afterwards, so it
		// redraws a single time.
		for (final PoiEntity poi : content.getPoiList())
			map.addMarker(poi);
		map.invalidate();

		// Center when everything is ready
		map.executeWhenFullyLoaded(new ViewUtils.Action() {
			public void execute() {
				map.centerBetweenMarkers();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		map.pause();
		// The snapshot that onResume compares with the current login state.
		wasLoggedWhenPaused = UserProfileService.getInstance()
				.getLoggedInUser() != null;
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		map.resume();

		// Set the correct state in the side menu
		boolean currentLogStatus = UserProfileService.getInstance()
				.getLoggedInUser() != null;
		if (currentLogStatus)
			sideMenu.setState(ISideMenu.MenuState.Logged);
		else
			sideMenu.setState(ISideMenu.MenuState.Unlogged);

		// If the status has change, reload the page to keep in sync with the
		// content
		if (wasLoggedWhenPaused != currentLogStatus)
			reload();
	}

	/**
	 * Runs only on Wi-Fi and when NavigliApplication reports an update is due for the current
	 * language and user; the result goes to onPoiListUpdated.
	 */
	private void updatePoiStatus() {
		// check every time if poi need to be updated
		UserProfileService profileService = UserProfileService.getInstance();
		String lang = profileService.getLanguageString();
		String userId = profileService.getLoggedInUserIdString();
		if (Utils.isConnectedWifi(this)
				&& NavigliApplication.isUpdateNeeded(this, lang, userId))
			DataService.getInstance().updatePois(this, lang, userId,
					onPoiListUpdated);

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result is forwarded, whatever its request code.
		importImagesHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The map is disposed before super.onDestroy.
		map.dispose();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back finishes the activity directly and does not call the inherited handling.
		finish();
	}
}
