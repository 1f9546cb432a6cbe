/*
 * Draws the user's current position on an osmdroid map with a bitmap pin loaded from resources,
 * replacing the superclass's location drawing. Each draw converts the location fix to map pixels
 * and paints the pin there.
 */
package it.jalritix.navigli.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import it.jalritix.navigli.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class CustomLocationOverlay extends MyLocationOverlay {

	// ===========================================================
	// Fields
	// ===========================================================

	private Point currentPoint = new Point();

	/**
	 * Decoded once in the constructor and reused for every draw.
	 */
	private Bitmap marker;

	// ===========================================================
	// Constructors
	// ===========================================================

	public CustomLocationOverlay(Context ctx, MapView mapView) {
		super(ctx, mapView);
		marker = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin4);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location location) {
		// Degrees are scaled by one million into integer microdegrees for the int GeoPoint
		// constructor, e.g. 45.5 becomes 45500000, with any fraction truncated toward zero.
		int latitude = (int) (location.getLatitude() * 1E6);
		int longitude = (int) (location.getLongitude() * 1E6);
		GeoPoint currentGeoPoint = new GeoPoint(latitude, longitude);
		// Fills the reused currentPoint in place, so no Point is allocated per draw.
		mapView.getProjection().toMapPixels(currentGeoPoint, currentPoint);
		// The bitmap's left edge sits on the fix's x, and its top sits 40 pixels above the fix's
		// y.
		canvas.drawBitmap(marker, currentPoint.x, currentPoint.y - 40, null);
	}

}
