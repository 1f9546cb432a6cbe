/*
 * Shows one point of interest from the inherited populationData: a header with title, back action
 * and an optional share icon, plus, when the POI asks for it, an embedded map of its POI list.
 * onCreate wires all of this and registers onImagesChanged with DataService, and onDestroy
 * unregisters it and disposes the map. An image change only sets needToReload, and the next
 * onResume fetches the POI again through DataService and passes its HTML JSON to reload. Both the
 * map touch interceptor and the web content's map command open the full page map.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.listeners.ContentChangedListener;
import it.jalritix.navigli.listeners.PoiListener;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.CustomizableSharingDialogFragment;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.MapHelper;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class PoiActivity extends WebViewActivity {
	/**
	 * Intent extra read in onCreate; when it is absent the share icon is shown, because the
	 * default passed to getBooleanExtra is true.
	 */
	public static final String EXTRA_IS_SHAREABLE = "PoiActivity.extra_share";
	/**
	 * When present, this intent extra overrides the title derived from the POI category.
	 */
	public static final String EXTRA_TITLE = "PoiActivity.title";

	/**
	 * Set by onImagesChanged and consumed in onResume; onError sets it back to true so the next
	 * resume retries.
	 */
	private boolean needToReload = false;

	/**
	 * Created only when the POI asks for a map, so it stays null otherwise and each lifecycle
	 * method checks for that.
	 */
	private MapHelper map;

	/**
	 * Registered under the "map" command in onCreate; it passes the flags false and true, which
	 * the touch interceptor's two-argument call leaves out.
	 */
	private CustomWebViewClientWrapper.OnCommandArrivedListener onMapCommandArrived = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
		@Override
		public boolean onCommandArrived(WebView view, String[] params) {
			new ShowActivityAction(PoiActivity.this).beginShowFullPageMap(title, populationData, false, true);
			return true;
		}
	};

	private ContentChangedListener onImagesChanged = new ContentChangedListener() {
		@Override
		public void onContentChanged() {
			needToReload = true;
		}
	};

	private String shareTitle;
	private String shareLink;
	private String shareImageUri;
	private String shareMessage;
	private double latitude;
	private double longitude;
	/**
	 * Builds a fresh PoiEntity from populationData on every click and fills the share fields
	 * before showing the dialog, which reads them.
	 */
	private View.OnClickListener onShareClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PoiEntity entity = new PoiEntity(populationData);
			fillShareData(entity);
			showSharingDialog();
		}
	};
	private String shareFacebookLink;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long start = System.currentTimeMillis();

		// Setting Title:

		ViewUtils.TitleHeader header = ViewUtils.getTitleHeader(this);
		header.clearTitle();
		header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));
		if (getIntent().getBooleanExtra(EXTRA_IS_SHAREABLE, true)) {
			header.setRightIcon(R.drawable.v3_share);
			header.showRightIcon(true);
			header.rightIcon.setOnClickListener(onShareClicked);
		}

		// Setting up data observers:
		DataService.getInstance().addImagesChangedListener(onImagesChanged);

		// Loading all data:
		PoiEntity poi = new PoiEntity(populationData);

		// An explicit title extra wins; otherwise the POI title is used only for categories other
		// than Poi and Eventi, so an Eventi POI without the extra gets an empty header title.
		title = "";
		if (getIntent().hasExtra(EXTRA_TITLE)) {
			title = getIntent().getStringExtra(EXTRA_TITLE);
		} else if (shouldShowTitle(poi)) {
			title = poi.getTitle();
		}

		header.setTitle(title);

		if (poi.shouldShowMap()) {
			ViewGroup mapContainer = findViewById(R.id.poi_activity_map_container);
			mapContainer.setVisibility(View.VISIBLE);
			MapView mapView = new MapView(this, null);
			// Index 0 places the map before any existing children, and ViewGroup draws children in
			// index order, so those are drawn over it.
			mapContainer.addView(mapView, 0);
			map = new MapHelper(mapView, this);
			Iterable<PoiEntity> pois = poi.getPoiList();

			map.addMarkers(pois);
			map.invalidate();
			// Centering is deferred until the helper reports the map fully loaded, after the
			// markers are added and a redraw requested.
			map.executeWhenFullyLoaded(new ViewUtils.Action() {
				@Override
				public void execute() {
					map.centerBetweenMarkers();
				}
			});

			View mapTouchInterceptor = findViewById(R.id.poi_activity_map_touch_interceptor);
			mapTouchInterceptor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ShowActivityAction(PoiActivity.this).beginShowFullPageMap(title, populationData);
				}
			});
		}

		setCustomCommand("map", onMapCommandArrived);
		long stop = System.currentTimeMillis();
		Log.d("TIME", "Creating POI activity: " + (stop - start) + "msec");
	}

	@Override
	protected void onDestroy() {
		if (map != null) {
			map.dispose();
		}
		DataService.getInstance().removeImagesChangedListener(onImagesChanged);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (map != null) {
			map.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (map != null) {
			map.resume();
		}

		// The flag is cleared before the request, so a second resume while the fetch is running
		// does not start another one.
		if (needToReload) {
			spinner.show();
			needToReload = false;
			PoiEntity entity = new PoiEntity(populationData);
			long poiId = entity.getId();
			DataService.getInstance().getPoi(this, String.valueOf(poiId),
					UserProfileService.getInstance().getLoggedInUserIdString(),
					UserProfileService.getInstance().getLanguageString(), new PoiListener() {
						@Override
						public void onError(String relativeUrl, JSONObject response) {
							spinner.hide();
							needToReload = true;
							Utils.showAlert(PoiActivity.this, relativeUrl, response);
						}

						@Override
						public void onAvailablePoi(PoiEntity poi) {
							reload(poi.getJsonForHTML());
						}
					});
		}
	}

	private boolean shouldShowTitle(PoiEntity poi) {
		return poi.hasCategory() && !poi.getCategory().equals("Poi") && !poi.getCategory().equals("Eventi");
	}

	@Override
	protected String getPopulationFunction(String populationData) {
		return super.getPopulationFunction(populationData);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.poi_activity;
	}

	private void fillShareData(PoiEntity entity) {
		// A null entity leaves the previous share values in place; if they were never filled,
		// latitude and longitude reach the dialog as "0.0".
		if (entity != null) {
			shareTitle = entity.getTitle();
			shareMessage = entity.getFirstSectionContent();

			latitude = entity.getLatitude();
			longitude = entity.getLongitude();
			shareLink = entity.getWebSiteUrl();
			shareFacebookLink = entity.getFacebookUrl();
			shareImageUri = entity.getImagePath();
		}
	}

	private void showSharingDialog() {
		CustomizableSharingDialogFragment dialog = new CustomizableSharingDialogFragment();
		dialog.setData(this, shareTitle, shareMessage, String.valueOf(latitude), String.valueOf(longitude), shareLink,
				shareFacebookLink, shareImageUri);
		dialog.show(getSupportFragmentManager(), CustomizableSharingDialogFragment.class.getName());
	}
}
