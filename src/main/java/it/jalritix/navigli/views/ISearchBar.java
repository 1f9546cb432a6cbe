/*
 * Contract for a search field that reports focus changes, clicks on its text, text edits and
 * search-button presses, and lets callers clear its focus and text.
 */
package it.jalritix.navigli.views;

import android.view.View;

public interface ISearchBar {

	public static interface OnTextChangedListener {
		public void onTextChanged(String text);
		public void onSearchButtonPressed(String text);
	}
	
	public void setOnFocusChangedListener(View.OnFocusChangeListener listener);
	public void setTextClickListener(View.OnClickListener listener);
	
	public void setTextChangedListener(OnTextChangedListener listener);
	public void clearFocus();
	public void clearText();
}
