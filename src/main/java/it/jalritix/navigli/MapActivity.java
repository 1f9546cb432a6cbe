/*
 * Shows a single point of interest on an osmdroid map. The coordinates and title come as strings
 * in the launching intent, and the map is centered and zoomed on that point, marked by one pin
 * with a bubble info window. A location overlay and GeolocationManager track the user while the
 * screen is in front: onPause turns them off, onResume turns them back on, and onDestroy clears
 * the tile cache.
 */
package it.jalritix.navigli;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import it.jalritix.navigli.json.Poi;
import it.jalritix.navigli.utils.CustomLocationOverlay;
import it.jalritix.navigli.utils.GeolocationManager;
import it.jalritix.navigli.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapActivity extends BackListeningActivity {
	
	private double lat,lng;
	private String title;
	private GeolocationManager geolocationManager;
	private MapView mapView;
	private IMapController mapController;
	private MyLocationOverlay myLocationOverlay;
	private CustomLocationOverlay customLocationOverlay;

	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.map_activity);
		 
		 geolocationManager = GeolocationManager.getLocMan();
		 geolocationManager.start(this);	
		 
		 // Without extras, lat and lng stay 0.0 and the title null, so the map centers on 0,0;
		 // Double.parseDouble throws if a coordinate extra is missing or not a number.
		 Bundle extras = getIntent().getExtras(); 
		 if(extras != null)
		 {
			 String latitude = extras.getString("poiLatitude");
			 String longitude = extras.getString("poiLongitude");
			 title = extras.getString("poiTitle");
			 
			 lat = Double.parseDouble(latitude);
			 lng = Double.parseDouble(longitude);	
			 
			 TextView pageTitle = (TextView)findViewById(R.id.title);
			 pageTitle.setText(title);
		 }
				 
		Location locact = null;
		
		Location locpoi=new Location("poi location");
		locpoi.setLatitude(lat);
		locpoi.setLongitude(lng);
		
		String distanceString="";

		if(locact!=null){
			double distance = locact.distanceTo(locpoi);
			distanceString="Distanza: " + (int)distance/1000 + " km";
		}
						
		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		mapController = mapView.getController();
	 	mapController .setZoom(Constants.DEFAULT_MAP_ZOOM_SINGLE_POI);
		
	 	Drawable drawable = this.getResources().getDrawable(R.drawable.pin);
	 	// This Poi is attached to the pin with setRelatedObject below, so the info window can
	 	// reach it from the item.
	 	Poi poi = new Poi();
	 	poi.setTitle(title);
	 	
	 	GeoPoint overlayPoint = new GeoPoint(lat, lng);
	 	poi.setGeoPoint(overlayPoint);
	 	mapController .setCenter(overlayPoint);
	 	
	 	myLocationOverlay=new MyLocationOverlay(this, mapView);
		Utils.initializeMyLocationOverlay(myLocationOverlay, mapOverlays);

	     	
	    ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>(); 
	    // The overlay starts from an empty list and gets its single item through addItem;
	    // CustomInfoWindow draws the bubble.
	    ItemizedOverlayWithBubble<ExtendedOverlayItem> itemizedoverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(this, items, mapView, new CustomInfoWindow(mapView, this,false));
		ExtendedOverlayItem overlayitem = new ExtendedOverlayItem(title, distanceString, overlayPoint);
		// Centers the pin image on the coordinate.
		overlayitem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		overlayitem.setMarker(drawable);
		
		overlayitem.setRelatedObject(poi);
		itemizedoverlay.addItem(overlayitem);
		mapOverlays.add(itemizedoverlay);
		// Redraws so the pin appears immediately.
		mapView.invalidate();
		
		
		
	 }

	@Override
	protected void onResume() {
		// onResume also follows onCreate, so on first launch start(this) is reached from both.
		if(geolocationManager == null)
			geolocationManager = GeolocationManager.getLocMan();
		if(myLocationOverlay != null)
			myLocationOverlay.enableMyLocation();
		geolocationManager.start(this);
				
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(geolocationManager != null)
			geolocationManager.stop();
		if(myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
			super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mapView != null){
			// Frees cached tiles when the map closes; System.gc only requests a collection.
			mapView.getTileProvider().clearTileCache();
			System.gc();
		}
		super.onDestroy();
	}
}
