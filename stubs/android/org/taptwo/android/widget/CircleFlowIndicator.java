/*
 * Stand-in for ViewFlow's org.taptwo.android.widget.CircleFlowIndicator, which no reachable
 * registry serves. Written from its caller (MainActivity, layout main_activity): one circle a
 * view of the ViewFlow, the current one filled, the others outlined.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {

	private final float mRadius;
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPosition;
	private int mCount;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mActivePaint.setColor(Color.GRAY);
		mActivePaint.setStyle(Paint.Style.FILL);
		mInactivePaint.setColor(Color.GRAY);
		mInactivePaint.setStyle(Paint.Style.STROKE);
		mInactivePaint.setStrokeWidth(mRadius / 3);
	}

	public void onSwitched(int position, int count) {
		mPosition = position;
		mCount = count;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (mCount * 3 * mRadius + mRadius) + getPaddingLeft() + getPaddingRight();
		int height = (int) (3 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The row of circles, each 2 radii wide and 1 radius apart, is centred in the view.
		float left = (getWidth() - (mCount * 3 * mRadius - mRadius)) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++)
			canvas.drawCircle(left + i * 3 * mRadius, y, mRadius, i == mPosition ? mActivePaint : mInactivePaint);
	}
}
