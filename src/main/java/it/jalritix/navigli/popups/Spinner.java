/*
 * Wraps a ProgressDialog as a spinner with a default message fixed at construction. The dialog is
 * built once in the constructor, cannot be cancelled by the user, and uses the dark device-default
 * theme where the SDK check allows it. show sets the message and displays the dialog, and hide
 * dismisses it.
 */
package it.jalritix.navigli.popups;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import it.jalritix.navigli.R;

/**
 * This structure allows to create and manage a spinner.
 *
 */
public class Spinner {

    private ProgressDialog dialog = null;
    
    private String defaultMessage;

    @SuppressLint("InlinedApi")
    public Spinner(Context context, String message) {
    	this.defaultMessage = message;
        if (dialog == null) {
        	if (isDialogThemeSupported()) {
        		dialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        	} else {
        		dialog = new ProgressDialog(context);
        	}
            // Not cancellable, so the back button cannot close it and callers must call hide
            // themselves.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
    
    public Spinner(Context context) {
    	this(context, context.getResources().getString(R.string.progress_dialog_message));
    }

    public void show() {
    	show(defaultMessage);
    }
    
    public void show(String message) {
        dialog.setMessage(message);
    	dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }
        
    private static boolean isDialogThemeSupported() {
    	// True only for SDK levels above GINGERBREAD_MR1, that is 11 and up.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
