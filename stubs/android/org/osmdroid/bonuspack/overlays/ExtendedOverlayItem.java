/*
 * Stand-in for osmdroid-bonuspack's org.osmdroid.bonuspack.overlays.ExtendedOverlayItem, which no
 * reachable registry serves. Written from its caller (MapActivity): an osmdroid OverlayItem that
 * carries an object of the caller's.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {

	private Object mRelatedObject;

	public ExtendedOverlayItem(String title, String description, GeoPoint point) {
		super(title, description, point);
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}
}
