/*
 * Handles web-view commands that add or remove a vote or a favourite; which of the two is fixed by
 * the itemType given at construction. params[1] is the item id and params[2] selects add or
 * remove. When the profile service returns a user id, the handler calls DataService.vote or
 * favourite with that id and the user's language; otherwise it shows the login prompt and sends
 * nothing.
 */
package it.jalritix.navigli.javascriptCommandHandlers;

import android.content.Context;
import android.webkit.WebView;

import it.jalritix.navigli.CustomWebViewClientWrapper;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.DataSynchronizer;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.views.NeedLoginDialog;

public class VoteAndFavouriteCommandHandler implements CustomWebViewClientWrapper.OnCommandArrivedListener {
    private DataSynchronizer.ItemType itemType;
    private Context context;
    private UserProfileService profileService;
    private DataService dataService;
    private NeedLoginDialog needLoginDialog;

    public VoteAndFavouriteCommandHandler(Context context, DataSynchronizer.ItemType itemType) {
        this.itemType = itemType;
        this.context = context;
        this.profileService = UserProfileService.getInstance();
        this.dataService = DataService.getInstance();
        this.needLoginDialog = new NeedLoginDialog(context);
    }

    @Override
    public boolean onCommandArrived(WebView webView, String[] params) {
        String itemId = params[1];
        // Boolean.parseBoolean ignores case and treats anything else as false, so "TRUE" gives Add
        // while "1", "yes" or null give Remove.
        boolean isAddOperation = Boolean.parseBoolean(params[2]);
        DataSynchronizer.OperationType operation = isAddOperation
                ? DataSynchronizer.OperationType.Add
                : DataSynchronizer.OperationType.Remove;

        String userId = this.profileService.getLoggedInUserIdString();

        // With no user id no request is sent; only the login dialog appears.
        if (userId == null) {
            this.needLoginDialog.show();
        }
        else {
            switch (this.itemType) {
                case Votes:
                    this.dataService.vote(
                            this.context,
                            itemId,
                            userId,
                            this.profileService.getLanguageString(),
                            operation);
                    break;
                case Favourites:
                    this.dataService.favourite(
                            this.context,
                            itemId,
                            userId,
                            this.profileService.getLanguageString(),
                            operation);
                    break;
                // Item types other than Votes and Favourites throw here, but only once a user id
                // is present.
                default:
                    throw new IllegalStateException("Invalid ItemType: " + this.itemType);
            }
        }

        return true;
    }
}
