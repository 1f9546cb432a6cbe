/*
 * Map bubble for POI markers that records the opened item's POI. When built with moreinfo true, it
 * shows a button that requests that POI's page through DataManager.
 */
package it.jalritix.navigli;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.json.Poi;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CustomInfoWindow extends MarkerInfoWindow {
	
	Poi selectedPoi;
	boolean moreinfo;
	Activity activity;
	
    public CustomInfoWindow(MapView mapView, Activity activity, boolean moreinfo) {
    	// The one-argument constructor leaves moreinfo false and activity null, so windows built
    	// that way never show the button.
    	this(mapView);
    	this.moreinfo = moreinfo;
    	this.activity = activity;
    }
    
    public CustomInfoWindow(MapView mapView) {
    	super(R.layout.bonuspack_bubble, mapView);
	}
    	
	@Override
	public void onOpen(Object item) {
		super.onOpen(item);
		// Accepts a Marker or an ExtendedOverlayItem. Any other type, or a related object that is
		// not a Poi, throws ClassCastException.
		selectedPoi = (Poi) (item instanceof Marker ? ((Marker)item).getRelatedObject() : ((ExtendedOverlayItem)item).getRelatedObject());
		
		if(moreinfo) {
			Button btn = (Button)(mView.findViewById(R.id.bubble_moreinfo));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// selectedPoi is read at click time, so the request uses the POI of the latest
					// onOpen, sent as the id string under the Pois command.
					DataManager.dataRequest(activity, Constants.HTML_POI_CONTENT, Constants.HN_POIS, ""+selectedPoi.getId());
				}
			});
			btn.setVisibility(View.VISIBLE);
		}
	}
}
