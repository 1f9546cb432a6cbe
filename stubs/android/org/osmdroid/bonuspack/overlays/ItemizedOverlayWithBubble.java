/*
 * Stand-in for osmdroid-bonuspack's org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble,
 * which no reachable registry serves. Written from its caller (MapActivity): osmdroid's
 * ItemizedIconOverlay, where a tap on an item opens the bubble with that item at its point and
 * any other tap closes it.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedOverlayWithBubble<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	private MarkerInfoWindow mBubble;

	public ItemizedOverlayWithBubble(Context context, List<Item> list, MapView mapView, MarkerInfoWindow bubble) {
		super(context, list, new ItemizedIconOverlay.OnItemGestureListener<Item>() {
			public boolean onItemSingleTapUp(int index, Item item) {
				return false;
			}

			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		});
		mBubble = bubble;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		mBubble.close();
		return super.onSingleTapConfirmed(event, mapView);
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		mBubble.open(item, item.getPoint(), 0, 0);
		return true;
	}
}
