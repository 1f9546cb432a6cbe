/*
 * A LinearLayout that inflates the header_base layout into itself, then, after XML inflation,
 * moves every child beyond the first into the view with id layout_container, so content declared
 * inside a Header in XML ends up within the header's frame.
 */
package it.jalritix.navigli.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.jalritix.navigli.R;

public class Header extends LinearLayout {
	public static final int NO_CONTENT = View.NO_ID;

	private ViewGroup contentHook;
	
	public Header(Context context) {
		super(context);
		buildLayout();
	}
	
	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout();
	}
	
	@SuppressLint("NewApi")
	public Header(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout();
	}
	
	private void buildLayout() {
		ViewUtils.inflateLayout(getContext(), this, R.layout.header_base);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		contentHook = (ViewGroup) findViewById(R.id.layout_container);
		
		// XML children are added after the constructor has inflated the base layout, so everything
		// from index 1 on is moved; each child is removed before being added, since a view that
		// already has a parent cannot be added to another.
		while (getChildCount() > 1) {
			final View child = getChildAt(1);
			removeViewAt(1);
			contentHook.addView(child);
		}
	}
	
	public ViewGroup getContentContainer() {
		return contentHook;
	}
}
