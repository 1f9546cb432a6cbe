/*
 * Handles a web-view command to open a point of interest: params[1] is the POI id and params[2] a
 * template, both passed to a new ShowActivityAction's beginShowPoi; it returns true.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.content.Context;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.utils.ShowActivityAction;

/**
 * The context is kept so each command can build its own ShowActivityAction.
 */
public class PoisCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    private Context context;

    public PoisCommandHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        String poiId = params[1];
        String template = params[2];
        ShowActivityAction showPoi = new ShowActivityAction(context);
        showPoi.beginShowPoi(poiId, template);

        return true;
    }
}
