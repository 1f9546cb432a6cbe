/*
 * Coordinates an activity's search header: the search bar, a clear-text button, a menu button and
 * a filter toggle that drives a FiltersView. Views are looked up by id in the activity, so its
 * content view must already contain them when the constructor runs. Search bar events update the
 * cached search text and are passed on to an optional external listener. Focus swaps the clear
 * button and the menu button, and losing focus also closes the filters.
 */
package it.jalritix.navigli.views;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import it.jalritix.navigli.R;

public class SearchHeader {

    private ISearchBar searchBar;
    private ISearchBar.OnTextChangedListener externalTextChangedListener;
    private Activity context;
    private View clearText;
    private View openMenu;
    private String searchText = "";
    private FiltersView filters;
    private ToggleButton filter;

    public SearchHeader(Activity context, FiltersView filters) {
        this.context = context;
        this.filters = filters;
        this.clearText = context.findViewById(R.id.search_header_clear_text);
        this.clearText.setOnClickListener(onClearTextPressed);
        this.openMenu = context.findViewById(R.id.search_header_open_menu);
        filter = (ToggleButton) context.findViewById(R.id.search_header_filter);
        filter.setOnCheckedChangeListener(onFilterPressed);
        searchBar = (ISearchBar) context.findViewById(R.id.search_header_search_bar);
        searchBar.setTextChangedListener(onSearchTextChanged);
        searchBar.setTextClickListener(onSearchTextClicked);
        // The header starts with the menu button showing and the filters closed, so filters must
        // not be null.
        hideClearTextButton();
        searchBar.setOnFocusChangedListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showClearTextButton();
                else
                    hideClearTextButton();
            }
        });
    }

    private View.OnClickListener onSearchTextClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // Touching the search text opens the filters on the Percorsi type.
            filters.open(FiltersView.FilterType.Percorsi);

        }
    };

    public View getMenuButton() {
        return openMenu;
    }

    public void setOnMenuButtonClicked(View.OnClickListener listener) {
        openMenu.setOnClickListener(listener);
    }

    private ISearchBar.OnTextChangedListener onSearchTextChanged = new ISearchBar.OnTextChangedListener() {

        public void onTextChanged(String text) {
            // Keeps the latest text so getSearchText can return it without reading the bar.
            searchText = text;
            if (externalTextChangedListener != null)
                externalTextChangedListener.onTextChanged(text);
        }

        public void onSearchButtonPressed(String text) {
            searchText = text;
            if (externalTextChangedListener != null)
                externalTextChangedListener.onSearchButtonPressed(text);
        }
    };


    public void setSearchTextChangedListener(ISearchBar.OnTextChangedListener listener) {
        this.externalTextChangedListener = listener;
    }

    private CompoundButton.OnCheckedChangeListener onFilterPressed = new CompoundButton.OnCheckedChangeListener() {
        // Ignores isChecked and decides from the filters' own open state, closing them if open and
        // otherwise opening them on the Navigli type.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            openFilters();
        }
    };

    private View.OnClickListener onClearTextPressed = new View.OnClickListener() {

        // After the bar is cleared and loses focus, the external listener is told of an empty
        // search, as if search had been pressed with no text.
        public void onClick(View v) {
            searchBar.clearText();
            searchBar.clearFocus();
            if (externalTextChangedListener != null)
                externalTextChangedListener.onSearchButtonPressed("");
        }
    };

    public String getSearchText() {
        return searchText;
    }

    private void showClearTextButton() {
        clearText.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps each button's layout space, so the two buttons swap
        // without shifting the rest of the header.
        openMenu.setVisibility(View.INVISIBLE);
    }

    private void hideClearTextButton() {
        clearText.setVisibility(View.INVISIBLE);
        openMenu.setVisibility(View.VISIBLE);
        filters.close();
    }

    private void openFilters()
    {
        if (filters.isOpened())
            filters.close();
        else
            filters.open(FiltersView.FilterType.Navigli);
    }

}
