/*
 * Stand-in for ViewFlow's org.taptwo.android.widget.ViewFlow, which no reachable registry serves.
 * Written from its caller (MainActivity, layout main_activity): shows one view of its Adapter at
 * a time and moves to the next or the previous one on a horizontal fling.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	private Adapter mAdapter;
	private int mCurrent;
	private FlowIndicator mIndicator;
	private final GestureDetector mGestureDetector;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				int next = velocityX < 0 ? mCurrent + 1 : mCurrent - 1;
				if (next >= 0 && next < mAdapter.getCount())
					show(next);
				return true;
			}
		});
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		show(initialPosition);
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		mIndicator.onSwitched(mCurrent, mAdapter.getCount());
	}

	private void show(int position) {
		mCurrent = position;
		removeAllViews();
		addView(mAdapter.getView(position, null, this));
		if (mIndicator != null)
			mIndicator.onSwitched(position, mAdapter.getCount());
	}

	/** Public, as the activity hands on the changes it handles itself. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev);
	}
}
