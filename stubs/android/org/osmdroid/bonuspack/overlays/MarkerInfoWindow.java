/*
 * Stand-in for osmdroid-bonuspack's org.osmdroid.bonuspack.overlays.MarkerInfoWindow, which no
 * reachable registry serves. Written from its callers (MapHelper's InfoWindow, CustomInfoWindow,
 * Marker, ItemizedOverlayWithBubble): the given layout, inflated into mView, shown on the map
 * with its bottom centre at the tapped item until the next tap elsewhere.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerInfoWindow {

	protected View mView;
	private MapView mMapView;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
	}

	/**
	 * Called with the tapped item (a Marker, or the item of an ItemizedOverlayWithBubble) before
	 * the window shows. Puts the item's title and a marker's image into the layout's views
	 * bubble_title and bubble_image, where it has them.
	 */
	public void onOpen(Object item) {
		String title = item instanceof Marker ? ((Marker) item).getTitle() : ((OverlayItem) item).getTitle();
		TextView titleView = (TextView) mView.findViewById(idOf("bubble_title"));
		if (titleView != null)
			titleView.setText(title);
		ImageView imageView = (ImageView) mView.findViewById(idOf("bubble_image"));
		if (imageView != null && item instanceof Marker)
			imageView.setImageDrawable(((Marker) item).getImage());
	}

	private int idOf(String name) {
		return mView.getResources().getIdentifier(name, "id", mView.getContext().getPackageName());
	}

	void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		onOpen(item);
		mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
	}

	void close() {
		if (mView.getParent() != null)
			((ViewGroup) mView.getParent()).removeView(mView);
	}
}
