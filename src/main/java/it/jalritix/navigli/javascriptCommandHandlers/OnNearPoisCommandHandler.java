/*
 * Handles a web-view command asking for points of interest near a fixed location: params[1] holds
 * "maxResults;pageIndex", which is passed along with the logged-in user id and language to
 * DataService.getPois while a spinner shows. The shared listener hides the spinner, then either
 * calls the page's populateList JavaScript with the JSON list and, if a map was given, adds one
 * marker per POI, or shows an alert on error. Only the web view from the latest command is kept,
 * so the listener replies to whichever view asked last.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.content.Context;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.entities.ContentListEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.listeners.ContentListListener;
import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.MapHelper;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class OnNearPoisCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    private static final String TAG = OnNearPoisCommandHandler.class.getName();

    private Context context;
    private Spinner spinner;
    private GeoPoint location;
    private UserProfileService profile;
    private WebView requestor;
    private MapHelper map;
    /**
     * One listener instance serves every request, replying through the requestor field set at
     * command time.
     */
    private ContentListListener onListArrived = new ContentListListener() {
        @Override
        public void onAvailableContentList(JSONObject list) {
            spinner.hide();
            String functionCall = ViewUtils.getPopulationJavascriptFunction("populateList", list.toString());
            requestor.loadUrl(functionCall);

            // The map is null when the two-argument constructor was used, and then only the page
            // list is filled.
            if (map != null) {
                ContentListEntity data = new ContentListEntity(list);
                for (PoiEntity p : data.getPoiList()) {
                    map.addMarker(p);
                }

                // Redraws once after all markers are added, not once per marker.
                map.invalidate();
            }
        }

        @Override
        public void onError(String relativeUrl, JSONObject errorResponse) {
            spinner.hide();
            Utils.showAlert(context, relativeUrl, errorResponse);
        }
    };

    public OnNearPoisCommandHandler(Context context, GeoPoint location) {
        this(context, location, null);
    }

    public OnNearPoisCommandHandler(Context context, GeoPoint location, MapHelper map) {
        this.map = map;
        this.location = location;
        this.spinner = new Spinner(context);
        this.context = context;
        this.profile = UserProfileService.getInstance();
    }

    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        this.spinner.show();
        this.requestor = webView;
        // E.g. "20;0" gives maxResults 20 and pageIndex 0; a non-numeric part throws
        // NumberFormatException and no request is made.
        String[] parameters = params[1].split(";");
        int maxResults = Integer.parseInt(parameters[0]);
        int pageIndex = Integer.parseInt(parameters[1]);
        String userId = this.profile.getLoggedInUserIdString();
        String language = this.profile.getLanguageString();

        DataService.getInstance().getPois(
            this.context,
            this.location.getLatitude(),
            this.location.getLongitude(),
            maxResults,
            pageIndex,
            userId,
            language,
            this.onListArrived);
        return true;
    }
}
