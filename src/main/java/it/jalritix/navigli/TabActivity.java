/*
 * Hosts a swipeable pager of web pages, one per POI id passed in the launching intent, with an
 * optional OSM map of the current response's POIs and a side menu. onCreate reads the extras to
 * pick one of four screen setups (group, contents, favourites, events), builds the pager and shows
 * or hides the map. Page swipes and event view buttons set isPageScroll, and menu choices set
 * isGroupNavigation or isEventNavigation, before calling DataManager. onResponseFromDataManager
 * reads those flags to either hand the response to NavigationManager and finish, or refresh the
 * current page, favourite icon and map in place. When a page's WebView is ready, nextPageReady
 * pushes the cached response into it as an escaped JavaScript call.
 */
package it.jalritix.navigli;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.db.DataManagerDelegate;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.json.Poi;
import it.jalritix.navigli.utils.CustomLocationOverlay;
import it.jalritix.navigli.utils.GeolocationManager;
import it.jalritix.navigli.utils.JsonUtils;
import it.jalritix.navigli.utils.SharingDialogFragment;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ISideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public class TabActivity extends FragmentActivity implements DataManagerDelegate,
		CustomWebViewClient.OnPageEvent, NavigationManagerDelegate,
		LocationManagerDelegate {

	private static final String TAG = TabActivity.class.getName();
	private MapView m_mapView = null;
	/**
	 * Zoom applied on every map initialization, including after the view has been fitted to the
	 * POI bounding box.
	 */
	private int MAP_DEFAULT_ZOOM = 9;

	/**
	 * Fallback map centre used when no POI has a geopoint; it is also set briefly before the
	 * bounding box is fitted.
	 */
	private static double MAP_DEFAULT_LATITUDE = 45.45977;
	private static double MAP_DEFAULT_LONGITUDE = 9.14492;
	/**
	 * Updated by newLocation on each geolocation callback.
	 */
	private GeoPoint actualpos;

	private IMapController mapController;
	private TextView pageNumber = null;
	private TextView pageTitle = null;
	/**
	 * Whether the map panel is shown; taken first from the "showMap" extra string, then from each
	 * in-place response's map value.
	 */
	private boolean showMap = false;
	private boolean enableLowerBar = false;
	/**
	 * Starts from the "poiIndex" extra; in contents mode it is then replaced by the position of
	 * the cached POI's id in currentPoiIds.
	 */
	private int currentPageIndex = 0;
	/**
	 * Page count given to the adapter: the length of the poiList extra, or 1 if that is null or
	 * empty; it keeps 100 only when there are no extras.
	 */
	private int pageN= 100;
	/**
	 * Response currently shown; it starts as the application's cached "mobile-template" response
	 * and is replaced on each in-place refresh.
	 */
	private GenericResponse jsonResponse;
	private CustomAdapter customAdapter = null;
	private CustomViewPager mPager = null;
	private MyLocationOverlay myLocationOverlay;
	private Context mContext;
	private GeolocationManager geolocationManager;

	private ISideMenu menu;
	private View menuToggle;
	private View btnBack;
	/**
	 * Set by the side menu before its request, so the response opens another screen instead of
	 * refreshing this one.
	 */
	private boolean isGroupNavigation;
	private boolean isEventNavigation;
	/**
	 * True while a request meant to refresh the current page in place is pending; the scroll
	 * branch of the response handler and the error handler clear it.
	 */
	private boolean isPageScroll;
	ProgressDialog progressDialog;
	private CustomLocationOverlay customLocationOverlay;
	private int activityType;
	private Button btnFav;
	private Poi currentPoi;
	private Button btnEventCalendar;
	private Button btnEventList;
	private Button btnEditMode;
	private boolean isEditMode;
	private String nextPageTitle;
	/**
	 * Optional second argument for the page's populatePage script; null except on the events
	 * screen, where it is "eventCalendar" or "eventList".
	 */
	private String populationType;
	/**
	 * Ids backing each pager position; onPageSelected indexes into it with the newly selected
	 * position.
	 */
	private String[] currentPoiIds;
	Map<String, String[]> poiIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_view);
		menuToggle = findViewById(R.id.toggleMenu);
		btnBack = findViewById(R.id.btnBack);
		setupMenu();

		mContext = this;
		// The shared geolocation manager is started here and again in onResume for contents
		// screens, and onPause stops it.
		geolocationManager = GeolocationManager.getLocMan();
		geolocationManager.start(mContext);
		
		// get the Extras
		Bundle extras = getIntent().getExtras();
		// Without extras none of the toolbar views below are looked up and pageN keeps its initial
		// 100.
		if (extras != null) {
			this.currentPageIndex = extras.getInt("poiIndex", 0);
			String title = extras.getString("poiTitle");
			String showMapS = extras.getString("showMap");
			activityType = extras.getInt("activityType", Constants.ACTIVITY_TYPE_CONTENTS);
			// parseBoolean gives false for null or any text other than "true" in any case, so a
			// missing extra hides the map.
			showMap = Boolean.parseBoolean(showMapS);
			// Set the tab title;
			pageTitle = (TextView) findViewById(R.id.title);
			btnEventCalendar = (Button) findViewById(R.id.btnEventCalendar);
			btnEventList = (Button) findViewById(R.id.btnEventList);
			btnEditMode = (Button) findViewById(R.id.btnEditMode);
			btnFav = (Button) findViewById(R.id.btnFav);
			ViewGroup calendarButtonsContainer = (ViewGroup) findViewById(R.id.calendarButtonsContainer);
			// Each case decides whether the menu toggle or the back button shows, whether the
			// adapter enables its lower bar, and which toolbar buttons appear; an unknown type
			// leaves the layout defaults.
			switch (activityType) {
			case Constants.ACTIVITY_TYPE_GROUP: // generic tablet page
				menuToggle.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.GONE);
				populationType = null;
				enableLowerBar = false;
				calendarButtonsContainer.setVisibility(View.GONE);// hide the calendar and the graph buttons
				btnEditMode.setVisibility(View.GONE);
				btnFav.setVisibility(View.INVISIBLE);
				pageTitle.setText(title);
				pageTitle.setVisibility(View.VISIBLE);

				break;
			case Constants.ACTIVITY_TYPE_CONTENTS: // generic mobile page
				menuToggle.setVisibility(View.GONE);
				btnBack.setVisibility(View.VISIBLE);
				populationType = null;
				enableLowerBar = true;
				calendarButtonsContainer.setVisibility(View.GONE);// hide the calendar and the graph buttons
				btnEditMode.setVisibility(View.GONE);
				btnFav.setVisibility(View.VISIBLE);
				pageTitle.setText(title);
				pageTitle.setVisibility(View.VISIBLE);

				break;
			case Constants.ACTIVITY_TYPE_FAVOURITES: // favourites page
				menuToggle.setVisibility(View.GONE);
				btnBack.setVisibility(View.VISIBLE);
				populationType = null;
				enableLowerBar = false;
				calendarButtonsContainer.setVisibility(View.GONE);// hide the calendar and the graph buttons
				btnEditMode.setVisibility(View.VISIBLE);
				btnFav.setVisibility(View.GONE);
				pageTitle.setText("Preferiti");
				pageTitle.setVisibility(View.VISIBLE);
				
				break;
			case Constants.ACTIVITY_TYPE_EVENTS: // events page
				menuToggle.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.GONE);
				populationType = "eventCalendar";
				enableLowerBar = false;
				calendarButtonsContainer.setVisibility(View.VISIBLE);
				btnEditMode.setVisibility(View.GONE);
				btnFav.setVisibility(View.INVISIBLE);
				pageTitle.setVisibility(View.GONE);

				break;

			default:

				break;
			}

			// get the page Array
			currentPoiIds = extras.getStringArray("poiList");
			// For example a poiList of five ids gives five pages, while a null or empty list still
			// gives one page.
			pageN = Utils.isNullOrEmpty(currentPoiIds) ? 1 : currentPoiIds.length; 
		}

		jsonResponse = NavigliApplication.getResponse("mobile-template");
		// In contents mode the pager starts on the index Utils.getPoiIndex finds for the cached
		// POI's id, overriding the poiIndex extra.
		if (null != jsonResponse && activityType == Constants.ACTIVITY_TYPE_CONTENTS) {
			currentPoi = JsonUtils.getPoiFromJSON(jsonResponse);
			currentPageIndex = Utils.getPoiIndex(currentPoiIds, String.valueOf(currentPoi.getId()));
		}

		m_mapView = (MapView) findViewById(R.id.mapview);
		// initializeMap reads jsonResponse's POI array, so a true showMap needs the cached
		// response to be present.
		if (showMap) {
			this.initializeMap();
		} else {
			this.hideMap();
		}

		customAdapter = new CustomAdapter(getSupportFragmentManager(), pageN, enableLowerBar);
		mPager = (CustomViewPager) findViewById(R.id.pager);
		// One page on each side stays alive, so neighbouring WebViews are kept while swiping.
		mPager.setOffscreenPageLimit(1);
		mPager.setAdapter(customAdapter);
		mPager.setCurrentItem(currentPageIndex);

		// The listener is attached after setCurrentItem, so the initial positioning does not
		// trigger a data request.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected: " + position);
				// Marks the coming response as an in-place refresh of the selected page rather
				// than a navigation.
				isPageScroll = true;
				DataManager.dataRequest(TabActivity.this, "mobile-template",
						"Pois", currentPoiIds[position]);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		//Se viene invocato quando è aperta la pagina preferiti aggiorno l'icona del preferito corrisponde all'id  
		updateFavIcon();
	}

	/**
	 * Wires the side menu so that choosing an entry sets the navigation flags and requests that
	 * page; the response then leaves this activity.
	 */
	private void setupMenu() {

		menu = (ISideMenu) findViewById(R.id.side_menu);
		menu.setToggle(menuToggle);
		menu.setPageChanger(new ISideMenu.IPageChanger() {
			@Override
			public void changePage( String operation, String pageName, String title) {
				// Any page name containing "eventi" is treated as the events screen; every other
				// choice opens a group screen.
				if (pageName.contains("eventi") ) {//should check more accurately
					isEventNavigation = true;
					isGroupNavigation = false;
				} else {
					isGroupNavigation = true;
					isEventNavigation = false;
				}
				nextPageTitle = title;
				DataManager.dataRequest(TabActivity.this, "mobile-template", operation, pageName);
			}

			
		});
	}

	@Override
	protected void onResume() {
		// On the favourites screen the list is re-requested in place, but only once the current
		// page's WebView exists, so the first resume after creation does not request it.
		if (this.activityType == Constants.ACTIVITY_TYPE_FAVOURITES && customAdapter != null && customAdapter.getItem(currentPageIndex) != null && customAdapter.getItem(currentPageIndex).getWebView() != null) 
		{ 
			isPageScroll = true; // in order to avoid returning to this page
			DataManager.favouritesRequest(TabActivity.this);
		} else if (this.activityType == Constants.ACTIVITY_TYPE_CONTENTS) {
			// Recreates the manager reference if it is null before restarting the location updates
			// that onPause stopped.
			if (null == geolocationManager) {

				geolocationManager = GeolocationManager.getLocMan();	
			}
			geolocationManager.start(mContext);
		}
		if (m_mapView != null && showMap) {
			if (myLocationOverlay != null)
			myLocationOverlay.enableMyLocation();
			
		}
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with onResume: location listening on both the overlay and the manager stops while
		// the activity is not visible.
		if (m_mapView != null && showMap) {
			if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
		}
		if (null!=geolocationManager) {
			geolocationManager.stop();
		}

		super.onPause();

	}
	

	
	@Override
	protected void onDestroy() {
		if (null != m_mapView) {
			// Drops cached map tiles before the activity is destroyed.
			m_mapView.getTileProvider().clearTileCache();
			System.gc();
		}
		super.onDestroy();

	}

	/**
	 * Picks ico_stella_w when the current POI's id is among the favourites and ico_stella_b
	 * otherwise; does nothing while no POI is known.
	 */
	private void updateFavIcon() {

		if (currentPoi != null) {
			int icon = NavigliApplication.isPoiInFav(String.valueOf(currentPoi.getId()), mContext) ? R.drawable.ico_stella_w : R.drawable.ico_stella_b;
			btnFav.setBackgroundResource(icon);
		}
	}

	private void showMap() {
		toggleMap(View.VISIBLE);
	}
	
	private void hideMap() {
		toggleMap(View.GONE);
	}
	
	/**
	 * The map container and its lower bar always get the same visibility, so they appear or
	 * disappear together.
	 */
	private void toggleMap(int visibility) {

		LinearLayout v = (LinearLayout) findViewById(R.id.mapviewContainer);
		v.setVisibility(visibility);
		v =  (LinearLayout) findViewById(R.id.mapviewLowerBar);
		v.setVisibility(visibility);
	}

	/**
	 * Rebuilds the map from jsonResponse: it resets controls, tile source and zoom, then replaces
	 * all overlays with a fresh location overlay and a clustered layer holding one marker per POI
	 * that has a geopoint, and finally fits the view. It runs from onCreate and after each
	 * in-place refresh that keeps the map.
	 */
	public void initializeMap() {
		showMap();
		 
		m_mapView.removeAllViewsInLayout();
		m_mapView.setBuiltInZoomControls(true);

		m_mapView.setMultiTouchControls(true);

		m_mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapController = m_mapView.getController();
		mapController.setZoom(MAP_DEFAULT_ZOOM);
		Poi[] poiArray = jsonResponse.getPoiArray();

		if (null != poiArray) {
			List<Overlay> mapOverlays = m_mapView.getOverlays();
			// Clearing first keeps repeated calls from stacking duplicate location and marker
			// overlays.
			mapOverlays.clear();
			// The overlay being replaced stops listening for locations.
			if (myLocationOverlay != null)
				myLocationOverlay.disableMyLocation();
			myLocationOverlay = new MyLocationOverlay(this, m_mapView);
			Utils.initializeMyLocationOverlay(myLocationOverlay, mapOverlays);
			ArrayList<Integer> latitudes = new ArrayList<Integer>();
			ArrayList<Integer> longitudes = new ArrayList<Integer>();
			ArrayList<GeoPoint> geopoints = new ArrayList<GeoPoint>();

			// perparing clustering of markers
			GridMarkerClusterer poiMarkers = new GridMarkerClusterer(this);
			Drawable clusterIconD = getResources().getDrawable(R.drawable.pin_cluster);
			Bitmap clusterIcon = ((BitmapDrawable) clusterIconD).getBitmap();
			poiMarkers.setIcon(clusterIcon);

			poiMarkers.getTextPaint().setColor(Color.WHITE);
			poiMarkers.getTextPaint().setTextSize(48);
			poiMarkers.getTextPaint().setTypeface(Typeface.DEFAULT_BOLD);
			poiMarkers.setGridSize(100);
			m_mapView.getOverlays().add(poiMarkers);
			Drawable pinIcon = getResources().getDrawable(
					R.drawable.pin_beni_monumentali);
			// POIs without a geopoint get no marker and do not count toward the bounds.
			for (int i = 0; i < poiArray.length; i++) {
				if (null != poiArray[i].getGeoPoint()) {
					int lat = poiArray[i].getGeoPoint().getLatitudeE6();
					int lng = poiArray[i].getGeoPoint().getLongitudeE6();
					geopoints.add(poiArray[i].getGeoPoint());

					latitudes.add(Integer.valueOf(poiArray[i].getGeoPoint()
							.getLatitudeE6()));
					longitudes.add(Integer.valueOf(poiArray[i].getGeoPoint()
							.getLongitudeE6()));

					String distance_string = "";
					Location locact = null;

					Location locpoi = new Location("poi location");
					// E6 values are micro-degrees, so dividing by 1E6 gives degrees, e.g. 45459770
					// becomes 45.45977.
					locpoi.setLatitude(lat / 1E6);
					locpoi.setLongitude(lng / 1E6);
					if (locact != null) {
						double distance = locact.distanceTo(locpoi);
						distance_string = "Distanza: " + (int) distance / 1000
								+ " km";
					}
					Marker poiMarker = new Marker(m_mapView);
					poiMarker.setTitle(poiArray[i].getTitle());
					poiMarker
							.setImage(getResources().getDrawable(
									R.drawable.ico_beni_monumentali_blu));
					GeoPoint geoPoint = new GeoPoint(lat / 1E6, lng / 1E6, 0);
					poiMarker.setPosition(geoPoint);
					poiMarker.setIcon(pinIcon);
					poiMarker.setRelatedObject(poiArray[i]);// got to pass any
															// object for the
															// marker :/
					poiMarker.setInfoWindow(new CustomInfoWindow(m_mapView,
							this, true));
					poiMarker.setInfoWindowAnchor(Marker.ANCHOR_CENTER,
							Marker.ANCHOR_BOTTOM);
					poiMarkers.add(poiMarker);
				}
			}
			// Bounds are fitted only when at least one POI had a geopoint; the spans computed next
			// are only logged.
			if (!(Utils.isNullOrEmpty(latitudes) || Utils.isNullOrEmpty(longitudes))) 
			{
				
				int minLat = Collections.min(latitudes);
				int maxLat = Collections.max(latitudes);

				int minLng = Collections.min(longitudes);
				int maxLng = Collections.max(longitudes);

				int latSpanE6 = Math.abs(minLat - maxLat);
				int lonSpanE6 = Math.abs(minLng - maxLng);

				Log.d("coord_lat_lng ", "area lat " + latSpanE6);
				Log.d("coord_lat_lng ", "area lng " + lonSpanE6);

				m_mapView.getController().setCenter(new GeoPoint(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE));

				// The view is fitted to the POIs, then the zoom is set back to MAP_DEFAULT_ZOOM
				// and the map is centred on the box's middle, so the final zoom is the default
				// whatever the box size.
				BoundingBoxE6 boundingBox = BoundingBoxE6.fromGeoPoints(geopoints);
				Log.d("coord_lat_lng ", "boundingBox " + boundingBox);
				m_mapView.zoomToBoundingBox(boundingBox);
				mapController.setZoom(MAP_DEFAULT_ZOOM);
				mapController.setCenter(boundingBox.getCenter());
				Log.d("coord_lat_lng ", "boundingBox center "	+ boundingBox.getCenter());

			} else {
				// no geolocated POI: place the map on the default position

				mapController.setCenter(new GeoPoint(MAP_DEFAULT_LATITUDE,
						MAP_DEFAULT_LONGITUDE));
			}
			

		}

		// Forces a redraw so the new overlays appear.
		m_mapView.invalidate();

	}

	/**
	 * Layout click handler that finishes with the app's transition, as the hardware back key does.
	 */
	public void backButton(View view) {
		Utils.finishActivityWithTransition(this);
	}

	/**
	 * Toggles the current POI in favourites, shows a toast only when the store reports success and
	 * refreshes the icon either way. It needs currentPoi, which is set only in contents mode.
	 */
	public void fav(View view) {

		Log.d("jsonResponse: ", "" + jsonResponse);

		NavigliApplication.getFavSharedPreferences(mContext);
		
		boolean isFavourite = NavigliApplication.isPoiInFav(String.valueOf(currentPoi.getId()), mContext);

		if (isFavourite) {
			boolean deleted = NavigliApplication.deletePoiFromFav(String.valueOf(currentPoi.getId()), mContext);
			if (deleted) {
				Toast.makeText(mContext, "Contenuto rimosso dai preferiti", Toast.LENGTH_SHORT).show();
			}
		} else {
			boolean saved = NavigliApplication.addPoiToFav(currentPoi, mContext);
			if (saved) {
				Toast.makeText(mContext, "Contenuto aggiunto ai preferiti", Toast.LENGTH_SHORT).show();
			}
		}
		updateFavIcon();
	}

	public void share(View view) {
		SharingDialogFragment sdf = new SharingDialogFragment();
		sdf.show(getSupportFragmentManager(), SharingDialogFragment.class.getName());
	}

	public void anchor(View view) {
		// Asks the fragment at the pager's visible position to go to "#anchor".
		customAdapter.getItem(mPager.getCurrentItem()).goToAnchor("#anchor");
	}

	public void eventCalendarClick(View view) {
		populateEventPage("eventCalendar");
		
	}

	public void eventListClick(View view) {
		populateEventPage("eventList");
	}
	
	/**
	 * Flips edit mode, swaps the pencil icon and tells the page script; turning it on loads
	 * "javascript:setEditMode(true)".
	 */
	public void editModeClick(View view) {
		isEditMode = !isEditMode;
		btnEditMode.setBackgroundResource(isEditMode ? R.drawable.ico_matita_b : R.drawable.ico_matita_w);
		WebView webview = customAdapter.getItem(currentPageIndex).getWebView();
		String javascriptCall = "javascript:setEditMode(" + isEditMode + ")";
		webview.loadUrl(javascriptCall);
	}

	/**
	 * Stores the chosen view type, highlights its button and re-requests the events group in
	 * place; nextPageReady later passes the type to populatePage.
	 */
	private void populateEventPage(String populationType) {
		this.populationType = populationType;
		if ("eventCalendar".equals(populationType)) {
			btnEventCalendar.setBackgroundResource(R.drawable.ico_calendario_w);
			btnEventList.setBackgroundResource(R.drawable.ico_elenco_b);
		} else if ("eventList"
				.equals(populationType)) {
			btnEventCalendar.setBackgroundResource(R.drawable.ico_calendario_b);
			btnEventList.setBackgroundResource(R.drawable.ico_elenco_w);
		}

		// reload the current page
		isPageScroll = true; 
		DataManager.dataRequest(this, "mobile-template", "Pois", "?group=eventi");


	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back closes an open side menu and consumes the key; otherwise default handling applies,
		// which ends in onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK && menu.isOpen()) {
			menu.close();		
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	public void onBackPressed() {
		Utils.finishActivityWithTransition(this);
	}
	
	@Override
	public void onPageFinished() {
		if (null != progressDialog) progressDialog.dismiss();
	}

	/**
	 * response from the DM
	 */
	@Override
	public void onResponseFromDataManager(HashMap<String, GenericResponse> response) {

		// Only the first key of the map is used, so the response is expected to hold exactly one
		// entry; an empty map makes next() throw NoSuchElementException.
		Object key = response.keySet().iterator().next();
		String reskey = key.toString();
		GenericResponse jsonResponseDM = response.get(key);
		

		// Menu navigation takes priority: an events or group choice hands the response on and
		// finishes this activity.
		if (this.isEventNavigation) {
			NavigationManager.navigateNext(reskey, jsonResponseDM, null, 
					this, Constants.ACTIVITY_TYPE_EVENTS, nextPageTitle);
			Utils.finishActivityWithTransition(this);
			
		} else if (this.isGroupNavigation) {
			NavigationManager.navigateNext(reskey, jsonResponseDM, null, 
					this, Constants.ACTIVITY_TYPE_GROUP, nextPageTitle);
			 Utils.finishActivityWithTransition(this);
		} else {// scrolling between tab pages

			//read the map
			String mapValue = jsonResponseDM.getMapValue();

			// An empty map value hides the map; otherwise only "true" in any case shows it.
			if (Utils.isNullOrEmpty(mapValue)) {//check if we need to appear mapView
				
				this.showMap = false;
			} else {
				//display the map/update the centre coordinates
				try {
					showMap = Boolean.parseBoolean(mapValue);
				} catch (Exception e) {
					this.showMap = false;
				}
			}

			Log.d("jsonResponse: ", "" + jsonResponseDM);
			String category = jsonResponseDM.getPoiCategory();
			// Records the pager position this response belongs to.
			currentPageIndex = mPager.getCurrentItem();
			
			
			// Without a pending page refresh, the response goes to NavigationManager as a contents
			// screen, with the POI ids that the previous response lists for the new response's
			// category.
			if (!this.isPageScroll) {

				poiIds = (null != jsonResponse) ? jsonResponse.getPoiIds() : null;
				NavigationManager.navigateNext(reskey, jsonResponseDM, Utils.getPoiIds(poiIds, category), this, Constants.ACTIVITY_TYPE_CONTENTS);
			} else {

				// The response replaces jsonResponse before the map is rebuilt, because
				// initializeMap reads it.
				jsonResponse = jsonResponseDM;
				if (activityType == Constants.ACTIVITY_TYPE_CONTENTS) {
					pageTitle.setText(jsonResponseDM.getPoiTitle());
					currentPoi = JsonUtils.getPoiFromJSON(jsonResponseDM);
				}
				updateFavIcon();
				// Passes the response to NavigationManager together with the visible page's
				// WebView.
				NavigationManager.navigateNext(reskey, jsonResponseDM, this, customAdapter.getItem(currentPageIndex).getWebView());
				
				if (showMap) {
					initializeMap();
				} else {
					hideMap();
				}
			}

			Log.d("responseFromServer", "ok");
			// Cleared after every non-navigation response, so the next unflagged response is
			// treated as navigation.
			this.isPageScroll = false;
		}
	}

	/**
	 * Error from the DM
	 */
	@Override
	public void onErrorFromDataManager(String errorTitle, String errorMessage) {
		// currentPageIndex changes only on success, so the pager snaps back to the last page that
		// loaded. The flag is cleared first, because snapping back requests that page again.
		this.isPageScroll = false;
		mPager.setCurrentItem(currentPageIndex);
		Utils.showAlert(this, errorTitle, errorMessage);
	}

	@Override
	public void onUpdatedFromDataManager() {

	}

	@Override
	public void onDownloadedFromDataManager() {

	}

	@Override
	public void nextPageReady(WebView webview, String transition, boolean isForward) {
		// Only the WebView tagged with the current page index is populated; offscreen neighbours
		// ignore the callback.
		Integer position = (Integer) webview.getTag();
		if (position != null && position.equals(currentPageIndex)) {
			String response = NavigliApplication.getResponseString("mobile-template");
			
			// Builds populatePage('<json>') or populatePage('<json>', '<type>'), escaping each
			// argument for a single-quoted string; with populationType "eventList" the call ends
			// with , 'eventList'.
			String javascriptCall = "javascript:populatePage('" + escapeJavascriptString(response) + (Utils.isNullOrEmpty(populationType) ? "'" : "', '" + escapeJavascriptString(populationType) + "'") + ")";
			webview.loadUrl(javascriptCall);
		}


	}

	@Override
	public void newLocation(double latitude, double longitude) {
		actualpos = new GeoPoint(latitude, longitude);
		
	}

	private static String escapeJavascriptString(String value) {
		// A null value becomes the text "null" rather than throwing.
		String text = String.valueOf(value);
		// Sixteen extra chars of capacity leave room for a few escapes before the builder grows.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			case '<': sb.append("\\u003c"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

}
