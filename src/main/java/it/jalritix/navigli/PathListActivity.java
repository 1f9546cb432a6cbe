/*
 * Lists paths in a WebView page with a side menu, a search header and a filter menu. A search, a
 * filter change and the page's "NextPaths" command all go through beginFilterSearch. It asks
 * DataService for one page of paths using the current filter, search text, logged-in user id and
 * language. The result is passed to the page's populateList JavaScript function. Filters that need
 * a user show a login dialog when nobody is logged in.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.listeners.ContentListListener;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.FiltersView;
import it.jalritix.navigli.views.ISearchBar;
import it.jalritix.navigli.views.ISideMenu;
import it.jalritix.navigli.views.NeedLoginDialog;
import it.jalritix.navigli.views.SearchHeader;
import it.jalritix.navigli.views.ViewUtils;

import org.json.JSONObject;

public class PathListActivity extends WebViewActivity {

    /**
     *              ATTRIBUTES
     *              
     *  ================================
     */
    
    private static final String TAG = PathListActivity.class.getName();
    
    /**
     * Intent extra holding a serialized Filter to preselect when the list opens.
     */
    public static final String EXTRA_FILTER = "PathListActivity.extra_filter";
    
    private ISideMenu sideMenu;
    private FiltersView filterMenu;
    private SearchHeader header;
    private NeedLoginDialog needLogin;
        
    /**
     * The page sends the parameter as "max;index". For example, "10;2" asks for 10 results at page
     * index 2. parameters[1] must exist and hold two integers separated by ';'. Returning true
     * reports the command as handled.
     */
    private CustomWebViewClientWrapper.OnCommandArrivedListener onNextPathRequest = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
        @Override
        public boolean onCommandArrived(WebView view, String[] parameters) {
            String[] splittedParams = parameters[1].split(";");
            int maxResults = Integer.parseInt(splittedParams[0]);
            int pageIndex = Integer.parseInt(splittedParams[1]);
            
            beginFilterSearch(maxResults, pageIndex);
            
            return true;
        }
    };
    
    /*
     * 
     * LISTENERS
     * 
     */
    
    private ISearchBar.OnTextChangedListener onSearchTextChanged = new ISearchBar.OnTextChangedListener() {

        @Override
        public void onTextChanged(String newText) {
        }

        @Override
        public void onSearchButtonPressed(String newText) {
            // A new search always starts from page index 0 with 10 results.
            beginFilterSearch(10, 0);
            ViewUtils.hideSoftInputFromWindow(PathListActivity.this, getCurrentFocus());
        }
    };
    
    private FiltersView.OnFilterChangedListener onFilterChanged = new FiltersView.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(Filter newValue) {
            // A filter change restarts from the first page of 10 and closes the filter menu.
            beginFilterSearch(10, 0);
            filterMenu.close();
        }
    };
    
    private ContentListListener onPathsRequestCompleted = new ContentListListener() {
        @Override
        public void onError(String relativeUrl, JSONObject response) {
            Log.d(TAG, "Path list request failed");
            Utils.showAlert(PathListActivity.this, relativeUrl, response);
        }

        @Override
        public void onAvailableContentList(JSONObject contentList) {
            // The whole JSON result is passed as a string argument to populateList in the page.
            String js = ViewUtils.getPopulationJavascriptFunction("populateList", contentList.toString());
            webView.loadUrl(js);
        }
    };
    
    
    /**
     *              CONSTRUCTOR AND LIFECYCLE METHODS
     *              
     *  ================================
     */
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sideMenu = (ISideMenu)findViewById(R.id.path_list_side_menu);
        needLogin = new NeedLoginDialog(this, sideMenu);
        filterMenu = (FiltersView)findViewById(R.id.path_list_filter_menu);
        // The list was asked with this filter (e.g. "my paths" from the side menu): it is selected
        // before the listener is set, so that it asks nothing again but pages and searches keep it.
        Filter openedWith = (Filter)getIntent().getSerializableExtra(EXTRA_FILTER);
        // A missing extra or Filter.None leaves nothing selected. Otherwise the view tagged with
        // the filter's string is clicked.
        if (openedWith != null && openedWith != Filter.None)
            filterMenu.findViewWithTag(openedWith.getFilterString()).performClick();
        filterMenu.setOnFilterChangedListener(onFilterChanged);
        
        
        /**
         * Action Bar Handling
         */
        header = ViewUtils.getSearchHeader(this, filterMenu);
        // The header's menu button toggles the side menu.
        sideMenu.setToggle(header.getMenuButton());
        sideMenu.setPageChanger(this);
        

        header.setSearchTextChangedListener(onSearchTextChanged);
        
        // Registers the handler for the page's "NextPaths" command.
        setCustomCommand("NextPaths", onNextPathRequest);
    }
    
    /**
     *              PRIVATE METHODS
     *              
     *  ================================
     */
    
    private void beginFilterSearch(int maxResults, int pageIndex) {
        
        UserProfileService profile = UserProfileService.getInstance();
        Filter currentFilter = filterMenu.getCurrentSelectedFilter();
        
        // The Mine and Favourites filters need a logged-in user. Without one, the login dialog is
        // shown, the selection is cleared and no request is sent.
        if (!profile.isAnyoneLogged() &&
                        (currentFilter == Filter.PathsMine || currentFilter == Filter.PathsFavourites)
                        ) {
            needLogin.show();
            filterMenu.clearCheck();
        } else {
        
            // A user id is read even for filters that do not need login, and is passed along with
            // the language.
            String loggedUserId = profile.getLoggedInUserIdString();
            String languageString = profile.getLanguageString();
            String textToSearch = header.getSearchText();
    
            DataService dataService = DataService.getInstance();
            dataService.getPaths(
                            this,
                            currentFilter,
                            textToSearch,
                            maxResults,
                            pageIndex,
                            loggedUserId,
                            languageString,
                            onPathsRequestCompleted);
        }
    }
    
    /**
     *              OVERRIDDEN METHODS
     *              
     *  ================================
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.path_list_activity;
    }
    
    @Override
    protected String getPopulationFunction(String populationData) {
        // Initial population uses the same populateList function that later search results call.
        return ViewUtils.getPopulationJavascriptFunction("populateList", populationData);
    }
}
