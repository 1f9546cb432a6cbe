package it.jalritix.navigli.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import it.jalritix.navigli.R;

/**
 * Custom {@code LinearLayout} with possibility to set in and out animations that can be played
 * when {@code show()} or {@code hide()} are called.
 * 
 */
public class VisibilityAnimableView extends LinearLayout {

	private Animation inAnimation;
	private Animation outAnimation;
	private boolean outAnimating;
	private AnimationListener outAnimationListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			outAnimating = true;
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			// nothing to do
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE is set only here, after the out animation finishes, so the animation stays
			// visible while it plays.
			VisibilityAnimableView.this.setVisibility(View.GONE);
			outAnimating = false;
		}
	};

	public VisibilityAnimableView(Context context) {
		super(context);
	}

	public VisibilityAnimableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttributes(attrs);
	}

	@SuppressLint("NewApi")
	public VisibilityAnimableView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		handleAttributes(attrs);
	}
	
	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}
	
	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}
	
	/**
	 * Shows the view, with eventual animation.
	 */
	public void show() {
		// An out animation still set on the view would hide it when it ends, so it is ended here,
		// without its listener: once it has drawn a frame, its end is posted, not called.
		if (getVisibility() == View.VISIBLE && (getAnimation() == null || getAnimation() != outAnimation)) {
			return;
		}
		if (outAnimation != null) {
			outAnimation.setAnimationListener(null);
		}
		outAnimating = false;
		clearAnimation();
		
		if (inAnimation != null) {
			// Reset lets an already played animation start again from the beginning.
			inAnimation.reset();
			startAnimation(inAnimation);
		}
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the view, with eventual animation.
	 */
	public void hide() {
		if (getVisibility() == View.GONE) {
			return;
		}
		// The view stays VISIBLE until the out animation ends, so this guard keeps repeated hide()
		// calls from restarting it.
		if (outAnimating) {
			return;
		}

		if (outAnimation != null) {
			outAnimation.reset();
			// The listener is attached on every hide, so an animation given through
			// setOutAnimation also gets it.
			outAnimation.setAnimationListener(outAnimationListener);
			startAnimation(outAnimation);
		} else {
			setVisibility(View.GONE);
		}
	}

	private void handleAttributes(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs,
				R.styleable.VisibilityAnimableView, 0, 0);
		// -1 means the attribute is absent, leaving that animation null so visibility changes
		// instantly.
		int id = array.getResourceId(R.styleable.VisibilityAnimableView_inAnimation, -1);
		if (id != -1) {
			inAnimation = AnimationUtils.loadAnimation(getContext(), id);
		}
		int idOut = array.getResourceId(R.styleable.VisibilityAnimableView_outAnimation, -1);
		if (idOut != -1) {
			outAnimation = AnimationUtils.loadAnimation(getContext(), idOut);
		}
		array.recycle();
		outAnimating = false;
	}

}
