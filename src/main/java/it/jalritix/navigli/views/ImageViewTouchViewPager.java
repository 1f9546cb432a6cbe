/*
 * Lets a drag inside a zoomed ImageViewTouch pan the image before the pager turns the page. It
 * also reports page selections through a one-method listener.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ViewPager of ImageViewTouch pages (see ImageViewTouchViewPagerAdapter). A zoomed image pans
 * until its edge, then the drag pages.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public interface OnPageSelectedListener {
		void onPageSelected(int page);
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This sets the pager's single page-change listener, so it replaces any listener set earlier
	 * with setOnPageChangeListener.
	 */
	public void setOnPageSelectedListener(final OnPageSelectedListener listener) {
		setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				listener.onPageSelected(position);
			}
		});
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// ViewPager asks canScroll before it starts a page drag. An ImageViewTouch answers from
		// its own pan range for dx, and other views keep the default check.
		if (v instanceof ImageViewTouch)
			return ((ImageViewTouch) v).canScroll(dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
