/*
 * Handles a web-view command to add an image to a point of interest, where params[1] is the POI
 * id. If a user is logged in it opens an import dialog carrying the gallery and photo request
 * codes; otherwise it shows a login prompt. The hosting activity must forward its onActivityResult
 * here so the most recently opened dialog can process the chosen or captured image.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.views.ISideMenu;
import it.jalritix.navigli.views.ImportImageDialog;
import it.jalritix.navigli.views.NeedLoginDialog;

public class AddImageCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    private ISideMenu menu;
    private Activity activity;
    private int galleryRequestCode;
    private int photoRequestCode;
    private NeedLoginDialog needLoginDialog;
    private ImportImageDialog dialog;

    public AddImageCommandHandler(Activity activity, int galleryRequestCode, int photoRequestCode) {
        this(activity, galleryRequestCode, photoRequestCode, null);
    }

    public AddImageCommandHandler(Activity activity, int galleryRequestCode, int photoRequestCode, ISideMenu menu) {
        this.menu = menu;
        this.activity = activity;
        this.galleryRequestCode = galleryRequestCode;
        this.photoRequestCode = photoRequestCode;
        // One login dialog is built here and reused for every command that finds no logged-in
        // user.
        this.needLoginDialog = new NeedLoginDialog(activity, menu);
    }

    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        // The command array needs at least two entries; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        String poiId = params[1];
        UserProfileService profile = UserProfileService.getInstance();
        if (profile.isAnyoneLogged()) {
            this.dialog = new ImportImageDialog(this.activity, this.galleryRequestCode, this.photoRequestCode, poiId);
            this.dialog.show();
        }
        else {
            this.needLoginDialog.show();
        }

        // Returns true on both branches.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog stays null until the first logged-in command, so results arriving before then
        // are dropped.
        if (this.dialog != null) {
            this.dialog.handleResult(requestCode, resultCode, data);
        }
    }
}
