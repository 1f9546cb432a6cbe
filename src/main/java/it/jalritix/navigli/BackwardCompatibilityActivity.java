/*
 * Base screen that turns side-menu page changes into DataManager requests and, when the answer
 * arrives, hands it to NavigationManager with the title and activity type saved at request time.
 * DataManager errors hide the spinner and show an alert. A finished update records the last-update
 * time and hides the spinner.
 */
package it.jalritix.navigli;

import android.content.Context;

import it.jalritix.navigli.db.DataManager;
import it.jalritix.navigli.db.DataManagerDelegate;
import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ISideMenu;

import java.util.HashMap;
import java.util.Iterator;

public class BackwardCompatibilityActivity extends BackListeningFragmentActivity implements DataManagerDelegate, ISideMenu.IPageChanger{
	
	/**
	 * Last spinner created by showSpinner; hideSpinner acts only on this reference, so a second
	 * showSpinner before hiding replaces it.
	 */
	private Spinner spinner;
	private String nextPageTitle;
	/**
	 * Set by changePage and read in onResponseFromDataManager, so changePage must run before the
	 * response arrives for both values to belong to that request.
	 */
	private int activityType;
	
	@Override
	public void onResponseFromDataManager(HashMap<String, GenericResponse> responses) {
		// operazioni necessarie all'uscita dei nuovi contenuti nella pagina
		Iterator<String> itr = responses.keySet().iterator();
		// Only the first key the iterator yields is used; an empty map makes next() throw
		// NoSuchElementException.
		Object key = itr.next();
		String reskey = key.toString();
		GenericResponse jsonResponseDM = responses.get(key);
		NavigationManager.navigateNext(reskey, jsonResponseDM, null, BackwardCompatibilityActivity.this, activityType, nextPageTitle);
	}

	@Override
	public void onErrorFromDataManager(String errorTitle, String errorMessage) {
		hideSpinner();
		Utils.showAlert(this, errorTitle, errorMessage);
	}

	@Override
	public void onUpdatedFromDataManager() {
		NavigliApplication.updateLastUpdated(BackwardCompatibilityActivity.this);
		hideSpinner();
	}

	@Override
	public void onDownloadedFromDataManager() {
		hideSpinner();
	}

	@Override
	public void changePage(String operation, String page, String pageTitle) {
		nextPageTitle = pageTitle;
		
		// This is a substring test, so any page containing eventi, such as Page.Eventi, selects
		// ACTIVITY_TYPE_EVENTS (3); every other page gets ACTIVITY_TYPE_GROUP (0).
		if(page.contains("eventi")) {
			activityType = Constants.ACTIVITY_TYPE_EVENTS;
		} else {
			activityType = Constants.ACTIVITY_TYPE_GROUP;
		}
		
		DataManager.dataRequest(this, Constants.HTML_POI_CONTENT, operation, page);
	}
	
	/**
	 * Shows the spinner alert with a default message.
	 * @param activityContext Activity's context
	 */
	public void showSpinner(Context activityContext) {
		showSpinner(activityContext, activityContext.getResources().getString(R.string.progress_dialog_message));
	}
	
	/**
	 * Shows the spinner alert.
	 * @param activityContext Activity's context
	 * @param message Spinner message
	 */
	public void showSpinner(Context activityContext, String message) {
		spinner = new Spinner(activityContext, message);
		spinner.show();
	}

	/**
	 * Hide the spinner alert.
	 */
	public void hideSpinner() {
		if(spinner!=null) {
			spinner.hide();
		}
	}
}
