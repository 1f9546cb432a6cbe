package it.jalritix.navigli;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager of the tab pages (TabActivity sets its adapter). A pager given no adapter takes its
 * XML children as its pages; those are switched only by setCurrentItem (IndexActivity and
 * EventActivity switch them from their header), so a drag stays with the page, e.g. a map.
 */
public class CustomViewPager extends ViewPager {

	private boolean childPages;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getAdapter() != null || getChildCount() == 0)
			return;
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
			pages.add(getChildAt(i));
		childPages = true;
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = pages.get(position);
				// The pages are still children as inflated, so findViewById finds them at once.
				if (page.getParent() == null)
					container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !childPages && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !childPages && super.onTouchEvent(ev);
	}
}
