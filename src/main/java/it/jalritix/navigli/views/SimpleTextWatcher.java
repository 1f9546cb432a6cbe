package it.jalritix.navigli.views;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, so that a subclass overrides only the methods it needs.
 */
public class SimpleTextWatcher implements TextWatcher {

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
	}
}
