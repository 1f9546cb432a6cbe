/*
 * Opens the app's screens from any Context. Plain pages get an intent right away. Content pages
 * (POI, group, events, path, path list) work in four steps: show a spinner, record user id,
 * language, template, title and share flag through setupNavigationData, ask DataService for the
 * data, and receive the reply in one of four listener fields. Each success goes through
 * defaultOnAvailableContent, which starts the matching activity and hides the spinner. Each
 * failure goes through defaultOnError. The fields are read only when the reply arrives, so a
 * request started before an earlier one returns overwrites the values that reply will use.
 */
package it.jalritix.navigli.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.jalritix.navigli.Constants;
import it.jalritix.navigli.EventActivity;
import it.jalritix.navigli.FullMapActivity;
import it.jalritix.navigli.IndexActivity;
import it.jalritix.navigli.NeedHelpActivity;
import it.jalritix.navigli.PathActivity;
import it.jalritix.navigli.PathListActivity;
import it.jalritix.navigli.PoiActivity;
import it.jalritix.navigli.PrivacyActivity;
import it.jalritix.navigli.RegisterActivity;
import it.jalritix.navigli.entities.ContentEntity;
import it.jalritix.navigli.entities.PathEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.listeners.ContentListListener;
import it.jalritix.navigli.listeners.PathListener;
import it.jalritix.navigli.listeners.PoiListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;

import org.json.JSONObject;

public class ShowActivityAction {

	private Context context;
	private Spinner spinner;
	/**
	 * Written by setupNavigationData at request time and read by defaultOnAvailableContent when
	 * the reply comes back.
	 */
	private String userId, language, template, title;
	private boolean shareable;
	/**
	 * Only beginShowPaths sets this. defaultOnAvailableContent forwards it whenever it is
	 * non-null, whatever the target activity.
	 */
	private Filter filter;
	
	public ShowActivityAction(Context context) {
		
		this.context = context;
		// One spinner per instance. It is shown at each data request and hidden on both the
		// success and the error path.
		this.spinner = new Spinner(context);
		
	}
	
	public void beginShowRegisterPage() {
		
		Intent showRegisterActivity = new Intent(context, RegisterActivity.class);		
		Utils.startActivityWithTransition(context, showRegisterActivity);		
		
	}
	
	public void beginShowFullPageMap(String title, ContentEntity poi) {
		
		// Sends the POI's JSON with linkToPoi true and showSinglePoi false, the same defaults as
		// the String overload.
		beginShowFullPageMap(title, poi.getJsonString(), true, false);
		
	}
	
	public void beginShowFullPageMap(String title, String populationData) {
		
		beginShowFullPageMap(title, populationData, true, false);
		
	}
	
	public void beginShowFullPageMap(String title, String populationData, boolean linkToPoi, boolean showSinglePoi) {
		
		Intent showFullPageMapActivity = new Intent(context, FullMapActivity.class);
		showFullPageMapActivity.putExtra("FullMapActivity.extra_title", title);
		showFullPageMapActivity.putExtra("FullMapActivity.extra_poi_json", populationData);
		showFullPageMapActivity.putExtra("FullMapActivity.extra_link_to_poi", linkToPoi);
		showFullPageMapActivity.putExtra("FullMapActivity.extra_single_poi", showSinglePoi);
		
		Utils.startActivityWithTransition(context, showFullPageMapActivity);
		
	}
	
	public void beginShowPoi(String poiId) {
		
		beginShowPoi(poiId, "poi-template");
		
	}
	
	public void beginShowPoi(String poiId, String templateName) {
		
		spinner.show();
		
		setupNavigationData(templateName);
		
		DataService.getInstance().getPoi(context, poiId, userId, language, onPoiDataReceived);
		
	}
	
	public void beginShowPrivacy() {
		
		Intent showPrivacyActivity = new Intent(context, PrivacyActivity.class);
		Utils.startActivityWithTransition(context, showPrivacyActivity);
		
	}
	
	public void beginShowHome() {
		
		beginShowHome(false);
		
	}
	
	
	public void beginShowHome(boolean openMenu) {
		
		Intent showHomeActivity = new Intent(context, IndexActivity.class);		
		// If an IndexActivity is already in the task, the activities above it are closed instead
		// of a second home being stacked on top.
		showHomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		showHomeActivity.putExtra("index.open_menu", openMenu);
		
		Utils.startActivityWithTransition(context, showHomeActivity);
		
	}
	
	public void beginShowHelp () {
		
		Intent showHelpActivity = new Intent(context, NeedHelpActivity.class);
		
		Utils.startActivityWithTransition(context, showHelpActivity);
		
	}
	
	public void beginShowGroup(String type) {
		
		beginShowGroup(type, "poi-template");
		
	}
	
	public void beginShowGroup(String type, String templateName) {
		
		spinner.show();
		
		// The title resource comes from the group type. Unlike pages set up with the one-argument
		// setupNavigationData, group pages are not shareable.
		String title = context.getResources().getString(Constants.Page.toTitleResource(type));
		
		setupNavigationData(templateName, title, false);
		
		DataService.getInstance().getGroup(context, type, userId, language, onPoiDataReceived);
		
	}
	
	public void beginShowEvents() {
				
		beginShowEvents("poi-template");
		
	}
	
	public void beginShowEvents(String templateName) {
		
		spinner.show();
		
		String title = context.getResources().getString(Constants.Page.toTitleResource("eventi"));
		
		setupNavigationData(templateName, title, false);
		
		// The call is the same getGroup as beginShowGroup with type "eventi". The reply goes to
		// onEventsDataReceived, so it opens EventActivity instead of PoiActivity.
		DataService.getInstance().getGroup(context, "eventi", userId, language, onEventsDataReceived);
		
	}
	
	public void beginShowPaths(Filter filter) {
		
		beginShowPaths(filter, "paths-template");
		
	}
	
	public void beginShowPaths(Filter filter, String templateName) {
		
		spinner.show();
		
		setupNavigationData(templateName);
		// The filter is stored before the request, so the reply can forward it to
		// PathListActivity.
		this.filter = filter;
		
		DataService.getInstance().getPaths(context, filter, "", 10, 0, userId, language, onPathListDataReceived);
		
	}
	
	public void beginShowPath(String pathId) {
		
		beginShowPath(pathId, "path-template");
		
	}
	
	public void beginShowPath(String pathId, String templateName) {
		
		spinner.show();
		
		setupNavigationData(templateName);
		
		DataService.getInstance().getPath(context, pathId, userId, language, onPathDataReceived);
		
	}
	
	private void setupNavigationData(String templateName) {
		
		// Uses an empty title and shareable true. Because the title is empty,
		// defaultOnAvailableContent adds no title extra.
		setupNavigationData(templateName, "", true);
		
	}
	
	private void setupNavigationData(String templateName, String title, boolean shareable) {
		
		UserProfileService userProfileService = UserProfileService.getInstance();
		
		// Read again at each request, so a login or language change between requests is picked up.
		this.userId = userProfileService.getLoggedInUserIdString();
		this.language = userProfileService.getLanguageString();
		
		this.template = templateName;
		this.title = title;
		this.shareable = shareable;
		
	}
	
	/**
	 * The error path shared by all four listeners, so the spinner is never left showing after a
	 * failed request.
	 */
	private void defaultOnError(String type, JSONObject params) {
		
		spinner.hide();
		Utils.showAlert(context, type, params);
		
	}
	
	/**
	 * activityClass picks the screen. Every target gets the same extra keys, including
	 * "PoiActivity.title", and the payload goes to the one private file "extra_population_data".
	 * Each call overwrites that file, so the opened activity finds the content of the latest
	 * reply.
	 */
	private void defaultOnAvailableContent(String content, Class<?> activityClass) {
		
		long s = System.currentTimeMillis();
		
		Intent showPoiActivity = new Intent(context, activityClass);
		
		if (!Utils.isNullOrEmpty(title)) showPoiActivity.putExtra("PoiActivity.title", title);	
		
		showPoiActivity.putExtra("PoiActivity.extra_share", shareable);	
		
		// The filter a path list was asked with, so that its next pages and searches keep it.
		if (filter != null) showPoiActivity.putExtra("PathListActivity.extra_filter", filter);
		
		// The content reaches the activity through a private file, not the intent extras
		IoUtils.saveStringToPrivateFile(context, content, "extra_population_data");
		
		showPoiActivity.putExtra("extra_template_name", template);
		
		// The logged time covers building the intent and writing the file.
		long e = System.currentTimeMillis();
		Log.d("TIME", "Calling activity: "+(e - s)+"msec");
		
		Utils.startActivityWithTransition(context, showPoiActivity);
		
		// The spinner is hidden only after the activity start has been requested.
		spinner.hide();
		
	}
	
	
	private PoiListener onEventsDataReceived = new PoiListener() {
		
		@Override
		public void onError(String type, JSONObject params) {
			
			defaultOnError(type, params);
			
		}
		
		@Override
		public void onAvailablePoi(PoiEntity poi) {
			
			// An event is sent as the same HTML JSON as a POI. Only the target activity differs.
			defaultOnAvailableContent(poi.getJsonForHTML(), EventActivity.class);
			
		}
	};
	
	private PoiListener onPoiDataReceived = new PoiListener() {
		
		@Override
		public void onError(String type, JSONObject params) {
			
			defaultOnError(type, params);
			
		}
		
		@Override
		public void onAvailablePoi(PoiEntity poi) {
			
			long s = System.currentTimeMillis();
			String content = poi.getJsonForHTML();
			long e = System.currentTimeMillis();
			Log.d("TIME", "Getting json: "+(e - s)+"msec");
			
			defaultOnAvailableContent(content, PoiActivity.class);
			
		}
	};
	
	private PathListener onPathDataReceived = new PathListener() {
		
		@Override
		public void onError(String type, JSONObject params) {
			
			defaultOnError(type, params);
			
		}
		
		@Override
		public void onAvailablePath(PathEntity path) {
			
			defaultOnAvailableContent(path.getJsonForHTML(), PathActivity.class);
			
		}
	};
	
	private ContentListListener onPathListDataReceived = new ContentListListener() {
		
		@Override
		public void onError(String type, JSONObject params) {
			
			defaultOnError(type, params);
			
		}

		@Override
		public void onAvailableContentList(JSONObject jsonObject) {
			
			// The whole list reply is serialized as one string and written like any other content.
			defaultOnAvailableContent(jsonObject.toString(), PathListActivity.class);
			
		}		
	};
	
}
