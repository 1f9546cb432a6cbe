/*
 * Stand-in for osmdroid-bonuspack's org.osmdroid.bonuspack.overlays.Marker, which no reachable
 * registry serves. Written from its callers (MapHelper, TabActivity, CustomInfoWindow) with only
 * the members they use: an overlay that draws its icon centred on its position and opens its
 * info window when tapped.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

	/** Fractions of the icon's width or height, for setInfoWindowAnchor. */
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	private String mTitle;
	private Drawable mIcon;
	private Drawable mImage;
	private GeoPoint mPosition;
	private Object mRelatedObject;
	private MarkerInfoWindow mInfoWindow;
	private float mIWAnchorU;
	private float mIWAnchorV;
	private final Point mPoint = new Point();

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	String getTitle() {
		return mTitle;
	}

	/** The picture that the info window shows. */
	public void setImage(Drawable image) {
		mImage = image;
	}

	Drawable getImage() {
		return mImage;
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}

	public void setInfoWindow(MarkerInfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	/**
	 * The point of the icon, as fractions of its width and height from its top left, where the
	 * bottom centre of the info window goes.
	 */
	public void setInfoWindowAnchor(float anchorU, float anchorV) {
		mIWAnchorU = anchorU;
		mIWAnchorV = anchorV;
	}

	public void closeInfoWindow() {
		mInfoWindow.close();
	}

	/** Public, as GridMarkerClusterer draws the markers that stand alone. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		mapView.getProjection().toMapPixels(mPosition, mPoint);
		int w = mIcon.getIntrinsicWidth();
		int h = mIcon.getIntrinsicHeight();
		mIcon.setBounds(mPoint.x - w / 2, mPoint.y - h / 2, mPoint.x - w / 2 + w, mPoint.y - h / 2 + h);
		mIcon.draw(canvas);
	}

	/** Opens the info window when the tap is on the icon. */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		MapView.Projection pj = mapView.getProjection();
		Point tap = pj.fromMapPixels((int) event.getX(), (int) event.getY(), null);
		pj.toMapPixels(mPosition, mPoint);
		int w = mIcon.getIntrinsicWidth();
		int h = mIcon.getIntrinsicHeight();
		if (Math.abs(tap.x - mPoint.x) > w / 2 || Math.abs(tap.y - mPoint.y) > h / 2)
			return false;
		mInfoWindow.open(this, mPosition, (int) ((mIWAnchorU - 0.5f) * w), (int) ((mIWAnchorV - 0.5f) * h));
		return true;
	}
}
