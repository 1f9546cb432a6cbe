/*
 * Handles a web-view command that opens the gallery for a point of interest: params[1] is the POI
 * id, put in the "gallery_poi_id_extra" extra of an intent for GalleryActivity, started from the
 * web view's own context with a transition.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.gallery.GalleryActivity;
import it.jalritix.navigli.utils.Utils;

public class ShowGalleryCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        String poiId = params[1];
        Context context = webView.getContext();
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("gallery_poi_id_extra", poiId);
        Utils.startActivityWithTransition(context, intent);

        return true;
    }
}
