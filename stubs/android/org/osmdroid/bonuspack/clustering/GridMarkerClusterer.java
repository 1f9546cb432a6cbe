/*
 * Stand-in for osmdroid-bonuspack's org.osmdroid.bonuspack.clustering.GridMarkerClusterer, which no
 * reachable registry serves. Written from its callers (MapHelper, TabActivity): an overlay holding
 * markers, grouped by the screen grid cell (setGridSize pixels a side) they fall in at the current
 * zoom. A group of several is drawn as the icon with its count; a lone marker draws itself and
 * takes taps.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GridMarkerClusterer extends Overlay {

	private final ArrayList<Marker> mItems = new ArrayList<Marker>();
	private final Paint mTextPaint = new Paint();
	private Bitmap mIcon;
	private int mGridSize;

	public GridMarkerClusterer(Context context) {
		super(context);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void add(Marker marker) {
		mItems.add(marker);
	}

	public List<Marker> getItems() {
		return mItems;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	public void setGridSize(int gridSize) {
		mGridSize = gridSize;
	}

	/** The paint of the counts drawn on the groups. */
	public Paint getTextPaint() {
		return mTextPaint;
	}

	/** The markers grouped by grid cell, in the order they were added. */
	private List<List<Marker>> clusters(MapView mapView) {
		Map<Point, List<Marker>> cells = new LinkedHashMap<Point, List<Marker>>();
		Point p = new Point();
		for (Marker marker : mItems) {
			mapView.getProjection().toMapPixels(marker.getPosition(), p);
			Point cell = new Point((int) Math.floor((double) p.x / mGridSize), (int) Math.floor((double) p.y / mGridSize));
			List<Marker> cluster = cells.get(cell);
			if (cluster == null) {
				cluster = new ArrayList<Marker>();
				cells.put(cell, cluster);
			}
			cluster.add(marker);
		}
		return new ArrayList<List<Marker>>(cells.values());
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (List<Marker> cluster : clusters(mapView)) {
			if (cluster.size() == 1) {
				cluster.get(0).draw(canvas, mapView, false);
				continue;
			}
			// The group is drawn at its first marker, the count in the middle of the icon.
			mapView.getProjection().toMapPixels(cluster.get(0).getPosition(), p);
			canvas.drawBitmap(mIcon, p.x - mIcon.getWidth() / 2, p.y - mIcon.getHeight() / 2, null);
			float textY = p.y - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			canvas.drawText(String.valueOf(cluster.size()), p.x, textY, mTextPaint);
		}
	}

	/** Closes the markers' info windows, then opens the one of the lone marker tapped, if any. */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		for (Marker marker : mItems)
			marker.closeInfoWindow();
		List<List<Marker>> clusters = clusters(mapView);
		// The last drawn is on top.
		for (int i = clusters.size() - 1; i >= 0; i--) {
			if (clusters.get(i).size() == 1 && clusters.get(i).get(0).onSingleTapConfirmed(event, mapView))
				return true;
		}
		return false;
	}
}
