/*
 * Wraps an EditText for search input and reports its edits and the keyboard search action to a
 * single OnTextChangedListener. Every text change, including one made by clearText, is forwarded
 * as a string. Pressing the search key also hides the keyboard and removes focus from the field.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.jalritix.navigli.R;

public class SearchBar extends RelativeLayout implements ISearchBar {

	private EditText searchText;
	private OnTextChangedListener externalTextChangedListener;

	public SearchBar(Context context) {
		super(context);
		buildLayout();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout();
	}

	public SearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout();
	}

	/**
	 * Forwards the full new text on each change; the before and after hooks have no work to do.
	 */
	private TextWatcher onTextChangedListener = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (externalTextChangedListener != null)
				externalTextChangedListener.onTextChanged(s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {}
	};

	public void setTextChangedListener(OnTextChangedListener listener) {
		this.externalTextChangedListener = listener;
	}

	/**
	 * Also triggers onTextChangedListener, so the external listener receives an empty string.
	 */
	public void clearText() {
		searchText.setText("");
	}

	public void clearFocus() {
		ViewUtils.hideSoftInputFromWindow(getContext(), searchText);
		searchText.clearFocus();
	}

	private void buildLayout() {
		View view = ViewUtils.inflateLayout(getContext(), this, R.layout.search_bar);
		searchText = (EditText) view.findViewById(R.id.search_text);
		// In the layout editor preview, the layout is inflated but no listeners are attached.
		if(isInEditMode()) return;
		searchText.addTextChangedListener(onTextChangedListener);
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed by returning true; other actions return false
				// so the EditText keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (externalTextChangedListener != null)
						externalTextChangedListener.onSearchButtonPressed(v.getText().toString());
					ViewUtils.hideSoftInputFromWindow(getContext(), v);
					clearFocus();
					return true;
				}

				return false;
			}

		});
	}

	public void setOnFocusChangedListener(View.OnFocusChangeListener listener) {
		searchText.setOnFocusChangeListener(listener);
	}

	/**
	 * The touch listener fires for every event of a gesture, so listener.onClick can run several
	 * times per tap. Returning false lets the EditText still handle the touch and take focus.
	 */
	public void setTextClickListener(final View.OnClickListener listener) {
		searchText.setOnTouchListener(new OnTouchListener() {
			
			
			public boolean onTouch(View v, MotionEvent event) {
				listener.onClick(v);
				return false;
			}
			
		});
	}

}
