/*
 * Handles a web-view command to open a path: params[1] is the path id and params[2] a template,
 * both passed to a new ShowActivityAction's beginShowPath; it returns true.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.content.Context;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.utils.ShowActivityAction;

/**
 * The context is kept so each command can build its own ShowActivityAction.
 */
public class PathsCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    private Context context;

    public PathsCommandHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        String pathId = params[1];
        String template = params[2];
        ShowActivityAction showPath = new ShowActivityAction(context);
        showPath.beginShowPath(pathId, template);

        return true;
    }
}
