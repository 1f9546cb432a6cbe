/*
 * Wraps an osmdroid MapView to show points of interest as clustered markers alongside the user's
 * location. The constructor configures the map and builds the location overlay, then reset
 * installs a fresh grid clusterer that addMarker fills. Each marker gets a pin icon and an inner
 * image chosen by POI type. These drawables are cached in static arrays shared by every instance.
 * All markers share one lazily created info window whose button opens the POI's detail screen.
 * resume and pause switch location tracking on and off, and centerBetweenMarkers fits the view to
 * the markers added.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.utils.ShowActivityAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapHelper{

	private static final double MAP_DEFAULT_LATITUDE = 45.45977;
	private static final double MAP_DEFAULT_LONGITUDE = 9.14492;
	private static final int MAP_DEFAULT_ZOOM = 9;
	private static final int DEFAULT_MARKER_ICON = R.drawable.pin_beni_monumentali;
	private static final int DEFAULT_MARKER_INNER_ICON = R.drawable.ico_beni_monumentali_blu;
	private static final int MARKER_BACKGROUND = R.drawable.pin_cluster;
	/**
	 * Maps a POI type string to its pin drawable; getMarkerIconId falls back to
	 * DEFAULT_MARKER_ICON for types that are not listed.
	 */
	private static Map<String, Integer> poiTypeToIconIdMap = new HashMap<String, Integer>();
	/**
	 * Plays the same role for the image drawn inside the pin, and is read by getInnerMarkerIconId.
	 */
	private static Map<String, Integer> poiTypeToInnerIconIdMap;
	static{
		poiTypeToIconIdMap.put("beni-monumentali", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("mangiare-e-bere", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("enogastronomia", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("parchi", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("percorsi", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("navigare", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("punti-panoramici", R.drawable.pin_beni_monumentali);
		poiTypeToIconIdMap.put("servizi-e-infopoint", R.drawable.pin_beni_monumentali);
		
		poiTypeToInnerIconIdMap = new HashMap<String, Integer>();

		poiTypeToInnerIconIdMap.put("beni-monumentali", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("mangiare-e-bere", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("enogastronomia", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("parchi", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("percorsi", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("navigare", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("punti-panoramici", R.drawable.ico_beni_monumentali_blu);
		poiTypeToInnerIconIdMap.put("servizi-e-infopoint", R.drawable.ico_beni_monumentali_blu);
	}

	private MapView map;
	private ArrayList<GeoPoint> currentGeoPoints;
	private MyLocationNewOverlay myLocationOverlay;
	private GridMarkerClusterer markerOverlay;
	private IMapController controller;
	private Context context;
	/**
	 * One info window is shared by every marker of this helper and is created on the first
	 * addMarker call.
	 */
	private InfoWindow infos;
	private long total;
	private boolean showPoiLink;

	/**
	 * Drawable cache keyed by resource id. It is static, so each icon is loaded once and the same
	 * Drawable object is reused for every marker of every helper.
	 */
	private final static SparseArray<Drawable> icons = new SparseArray<Drawable>();

	private final static SparseArray<Drawable> innerIcons = new SparseArray<Drawable>();
	
	public MapHelper(MapView map, Context context) {
		this(map, context, true);
	}
	
	/**
	 * Order matters here. The location overlay is built before reset, which re-adds it to the
	 * overlays. reset must run before any addMarker, because reset is what creates markerOverlay.
	 */
	public MapHelper(MapView map, Context context, boolean showPoiLink) {
		this.showPoiLink = showPoiLink;
		if (map == null)
			throw new NullPointerException("The map must be non null.");

		this.map = map;
		this.controller = this.map.getController();
		
		if (context == null)
			throw new NullPointerException("The context must be non null.");

		this.context = context;
		this.currentGeoPoints = new ArrayList<GeoPoint>();

		buildMyLocationOverlay();
		map.setBuiltInZoomControls(true);
		map.setMultiTouchControls(true);
		map.setTileSource(TileSourceFactory.MAPNIK);

		controller.setZoom(MAP_DEFAULT_ZOOM);
		centerAtDefault();
		reset();
	}

	/**
	 * Drops every overlay and marker. The location overlay goes back in first, then a new empty
	 * clusterer replaces markerOverlay, so markers added earlier are no longer shown.
	 */
	public void reset() {
		map.getOverlays().clear();
		map.getOverlays().add(myLocationOverlay);
		
		buildMarkerOverlay();
		currentGeoPoints.clear();
	}

	private void buildMyLocationOverlay() {
		myLocationOverlay = new MyLocationNewOverlay(context, map);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.disableFollowLocation();
		myLocationOverlay.setDrawAccuracyEnabled(true);
	}

	/**
	 * resume and pause start and stop the overlay's location updates, as a pair around the host's
	 * lifecycle.
	 */
	public void resume() {
		myLocationOverlay.enableMyLocation();
	}

	public void pause() {
		myLocationOverlay.disableMyLocation();
	}

	private void buildMarkerOverlay() {
		final Resources res = context.getResources();
		GridMarkerClusterer poiMarkers = new GridMarkerClusterer(context);
		Drawable clusterIconD = context.getResources().getDrawable(MARKER_BACKGROUND);
		// The cast requires the cluster background to be a BitmapDrawable; any other drawable type
		// throws ClassCastException.
		Bitmap clusterIcon = ((BitmapDrawable)clusterIconD).getBitmap();
		poiMarkers.setIcon(clusterIcon);
		poiMarkers.getTextPaint().setColor(Color.WHITE);
		poiMarkers.getTextPaint().setTextSize(res.getDimension(R.dimen.map_cluster_label_text_size));
		poiMarkers.getTextPaint().setTypeface(Typeface.DEFAULT_BOLD);
		// Grid size and label size come from dimension resources that getDimension converts to
		// pixels; the grid size is truncated to an int.
		poiMarkers.setGridSize((int) res.getDimension(R.dimen.map_cluster_grid_size));
		map.getOverlays().add(poiMarkers);
		this.markerOverlay = poiMarkers;
	}

	public void centerAtDefault() {
		centerAt(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE);
	}

	public void centerAt(double latitude, double longitude) {
		controller.setCenter(new GeoPoint(latitude, longitude));
	}

	/**
	 * Builds a bounding box from every marker position, centers on it and zooms to fit. With no
	 * markers, the map returns to the default center and zoom level.
	 */
	public void centerBetweenMarkers() {
		if (markerOverlay.getItems().size() != 0) {
			ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
			for (Marker marker : markerOverlay.getItems()) {
				points.add(marker.getPosition());
			}
			BoundingBoxE6 boundingBox = BoundingBoxE6.fromGeoPoints(points);
			controller.setCenter(boundingBox.getCenter());
			map.zoomToBoundingBox(boundingBox);
		}
		else {
			centerAtDefault();
			controller.setZoom(MAP_DEFAULT_ZOOM);
		}
	}

	public void addMarker(PoiEntity poi) {
		GeoPoint geoPoint = poi.getGeoPoint();
		// A POI without a geo point is skipped silently.
		if (geoPoint != null)
			addMarker(geoPoint.getLatitude(), geoPoint.getLongitude(), poi.getPoiType(), poi);
	}

	public void addMarkers(Iterable<PoiEntity> pois) {
		for (PoiEntity poi : pois) {
			addMarker(poi);
		}
	}

	/**
	 * The marker keeps the POI as its related object, and the shared InfoWindow casts it back to
	 * PoiEntity when opened.
	 */
	private void addMarker(double latitude, double longitude, String poiType, Object attach) {
		Marker poiMarker = new Marker(map);
		GeoPoint geoPoint = new GeoPoint(latitude, longitude, 0.0);
		poiMarker.setPosition(geoPoint);
		int iconId = getMarkerIconId(poiType);
		Resources resources = context.getResources();
		// get(id, null) returns null on a cache miss, so each drawable is loaded from resources
		// only once per resource id.
		if(icons.get(iconId, null) == null )
			 icons.put(iconId, resources.getDrawable(iconId));

		poiMarker.setIcon(icons.get(iconId));
		
		int imageId = getInnerMarkerIconId(poiType);
		if(innerIcons.get(imageId, null) == null )
			innerIcons.put(imageId, resources.getDrawable(imageId));
		poiMarker.setImage(innerIcons.get(imageId));
		poiMarker.setRelatedObject(attach);
		if (infos == null)
			this.infos = new InfoWindow(map, showPoiLink);
		poiMarker.setInfoWindow(infos);
		// Anchors the bubble at the horizontal center and the bottom of the pin.
		poiMarker.setInfoWindowAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		markerOverlay.add(poiMarker);
	}

	/**
	 * The marker list is read before reset, because reset replaces markerOverlay with a new
	 * clusterer. The same markers are then added to the new clusterer, which rebuilds the overlay
	 * list.
	 */
	public void invalidate() {
		List<Marker> items = markerOverlay.getItems();
		reset();
		for (Marker item: items)
		{
			markerOverlay.add(item);
		}
	}
	public void dispose() {
		// Clears the tile provider's cached tiles; the map and its overlays stay configured.
		map.getTileProvider().clearTileCache();
	}

	private class InfoWindow extends MarkerInfoWindow {
		private boolean showPoiLink;

		public InfoWindow(MapView mapView, boolean showPoiLink) {
			super(R.layout.bonuspack_bubble, mapView);
			this.showPoiLink = showPoiLink;
		}

		/**
		 * Fills the bubble from the marker's POI, rendering HTML in the description and title
		 * through Html.fromHtml. The POI id is captured as a string, so the click handler opens
		 * that POI's detail screen through ShowActivityAction.
		 */
		public void onOpen(Object item) {
			super.onOpen(item);
			final Marker mark = ((Marker) item);
			final PoiEntity entity = (PoiEntity) mark.getRelatedObject();
			((TextView) mView.findViewById(R.id.bubble_description)).setText(Html.fromHtml(entity.getPartialTextDescription()));
			((TextView) mView.findViewById(R.id.bubble_title)).setText(Html.fromHtml(entity.getTitle()));
			final String poiId = String.valueOf(entity.getId());
			Button moreInfo = (Button)mView.findViewById(R.id.bubble_moreinfo);
			moreInfo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ShowActivityAction showPoi = new ShowActivityAction(MapHelper.this.context);
					showPoi.beginShowPoi(poiId);
				}
				
			});
			// When the helper was created without POI links, the more-info button is set to GONE
			// so it takes no space in the bubble.
			if(showPoiLink)
				moreInfo.setVisibility(View.VISIBLE);
			else
				moreInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * For example, an unlisted type, or null, is not found by containsKey, so the default pin id
	 * is returned.
	 */
	public static int getMarkerIconId(String poiType) {
		return poiTypeToIconIdMap.containsKey(poiType) ? poiTypeToIconIdMap.get(poiType) : DEFAULT_MARKER_ICON;
	}
	
	public static int getInnerMarkerIconId(String poiType) {
		return poiTypeToInnerIconIdMap.containsKey(poiType) ? poiTypeToInnerIconIdMap.get(poiType) : DEFAULT_MARKER_INNER_ICON;
	}


	/**
	 * Execute action when mapview is ready
	 */
	public void executeWhenFullyLoaded(final ViewUtils.Action action) {
		// View.post queues the action on the UI thread, so it runs after work the map already has
		// pending, such as its layout.
		map.post(new Runnable() {
			public void run() {
				action.execute();
			}
		});
	}
}
