/*
 * Static helpers that store a server reply under its page name in NavigliApplication and then show
 * it. They either open TabActivity with the title, POI ids, map flag and screen type as intent
 * extras, or load the bundled HTML page of that name into a WebView. No state is kept here.
 */
package it.jalritix.navigli;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import it.jalritix.navigli.json.GenericResponse;
import it.jalritix.navigli.views.ViewUtils;

public class NavigationManager {

    /**
     * Uses the reply's own POI title as the screen title.
     */
    public static void navigateNext(String pageName, GenericResponse jsonResponse, String[] currentPoiIds, Activity activity, int activityType){
    		String poiTitle = jsonResponse.getPoiTitle();
    		navigateNext(pageName, jsonResponse, currentPoiIds, activity, activityType,poiTitle);
    }
    
    public static void navigateNext(String pageName, GenericResponse jsonResponse,String[] currentPoiIds, Activity activity, int activityType, String poiTitle){

        String showMapS = jsonResponse.getMapValue();
        
        //Aggiungo il risultato della risposta alla lista in NavigliApplication
        NavigliApplication.addResponse(pageName, jsonResponse);
        
        //carica pagina
        initializeActivity(activity, poiTitle, showMapS, currentPoiIds, activityType);

    }
    
    
    
    public static void navigateNext(String pageName, GenericResponse jsonResponse, Activity activity, WebView webView){
        NavigliApplication.addResponse(pageName, jsonResponse);
        loadWebViewForPage(pageName, activity, webView);
    }
    
    //carica la pagina html locale corrispondente al nome della pagina
    @SuppressLint("NewApi")
	public static void loadWebViewForPage(String pageName, Activity activity, WebView webView){
        //carico pagina
        CustomWebViewClient webViewClient = new CustomWebViewClient(activity);
        ViewUtils.setupWebView(webView, webViewClient);
        String url = "file:///android_asset/" + pageName + ".html";
        webView.loadUrl(url);
    }

	/**
	 * Initialize Activity (in this a requested page)
	 */
	private static void initializeActivity( Activity activity, 
												String poiTitle, String showMap,String[] currentPoiIds, int activityType
                                                ) {

		// Init Intent
		Intent intent = new Intent(activity, TabActivity.class);
		// Keys must match those the receiving screen reads; poiList may be null, as MainActivity
		// passes null.
		intent.putExtra("poiTitle", poiTitle);
		intent.putExtra("poiList", currentPoiIds);
		intent.putExtra("showMap", showMap);
        
        intent.putExtra("activityType", activityType);

		// Open requested Activity
		activity.startActivity(intent);
        // Must follow startActivity so the slide animation applies to this transition.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            
		
	   }

}
