/*
 * A compound view holding two dropdown menus of radio buttons, one for navigli and one for paths,
 * that turns the tapped button's tag into a Filter and reports changes to a listener. Both groups
 * act as one exclusive selection: tapping a button clears the other group, and tapping the checked
 * button again clears everything and returns to Filter.None. The tag-to-filter map is static and
 * filled from string resources on the first construction. The listener fires only when the current
 * filter actually changes.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.jalritix.navigli.R;
import it.jalritix.navigli.enums.Filter;

import java.util.HashMap;

public class FiltersView extends FrameLayout {
	
	public static enum FilterType { Navigli, Percorsi };
	
	public interface OnFilterChangedListener {
		public void onFilterChanged(Filter filter);
	}
	
	/**
	 * Shared by all instances and filled lazily by initialize; its keys must equal the tags set on
	 * the radio buttons, because the click handler looks filters up by tag text.
	 */
	private static HashMap<String, Filter> tagToFilterMap; 
	
	private static void initialize(Context context) {
		// Runs on every construction but fills the map only the first time, using the resources of
		// whichever context arrives first.
		if (tagToFilterMap == null) {
			tagToFilterMap = new HashMap<String, Filter>();
			
			Resources res = context.getResources();
			
			tagToFilterMap.put(res.getString(R.string.tag_naviglio_bereguardo), Filter.NaviglioBereguardo);
			tagToFilterMap.put(res.getString(R.string.tag_naviglio_grande), Filter.NaviglioGrande);
			tagToFilterMap.put(res.getString(R.string.tag_naviglio_martesana), Filter.NaviglioMartesana);
			tagToFilterMap.put(res.getString(R.string.tag_naviglio_paderno), Filter.NaviglioPaderno);
			tagToFilterMap.put(res.getString(R.string.tag_naviglio_pavese), Filter.NaviglioPavese);
			
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_barca), Filter.PathsBoat);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_bici), Filter.PathsBike);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_leonardo), Filter.PathsLeonardo);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_miei_percorsi), Filter.PathsMine);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_piedi), Filter.PathsWalk);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_piu_votati), Filter.PathsMostVoted);
			tagToFilterMap.put(res.getString(R.string.tag_percorsi_preferiti), Filter.PathsFavourites);
		}
	}
	
	private RadioGroup navigliGroup;
	private RadioGroup percorsiGroup;
	
	/**
	 * The button tapped last across both groups; it lets a second tap on the same button be told
	 * apart from a new choice.
	 */
	private RadioButton currentlyChecked;
	private Filter currentFilter;
	
	private VisibilityAnimableView menuNavigli;
	private VisibilityAnimableView menuPercorsi;
	
	private OnFilterChangedListener filterChangedListener;
	
	public FiltersView(Context context) {
		super(context);
		buildLayout(context);
	}
	
	public FiltersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildLayout(context);
	}
	
	public FiltersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildLayout(context);
	}
	
	private void buildLayout(Context context) {
		initialize(context);
		LayoutInflater.from(context).inflate(R.layout.filter_view, this);
		menuNavigli = (VisibilityAnimableView) findViewById(R.id.filter_view_navigli_dropdown);
		// Both dropdowns contain a list with the same id, so each group is looked up inside its
		// own dropdown rather than from this view.
		navigliGroup = (RadioGroup) menuNavigli.findViewById(R.id.filter_list_group);
		
		menuPercorsi = (VisibilityAnimableView) findViewById(R.id.filter_view_percorsi_dropdown);
		percorsiGroup = (RadioGroup) menuPercorsi.findViewById(R.id.filter_list_group);
		
		// Each group's buttons clear the opposite group, which keeps at most one button checked
		// across both menus.
		setupClickListener(navigliGroup, percorsiGroup);
		setupClickListener(percorsiGroup, navigliGroup);
		// Starting at None means a later clearCheck before any selection fires no callback.
		currentFilter = Filter.None;
		closeWithoutAnimation();
	}
	
	public void setOnFilterChangedListener(OnFilterChangedListener listener) {
		this.filterChangedListener = listener;
	}
	
	/**
	 * Calls show on the requested menu and hide on the other one.
	 */
	public void open(FilterType filterType) {
		switch (filterType) {
		case Navigli:
			menuNavigli.show();
			menuPercorsi.hide();
			break;
		case Percorsi:
			menuNavigli.hide();
			menuPercorsi.show();
			break;
		}
	}
	
	public boolean isOpened() {
		return isOpened(FilterType.Navigli) || isOpened(FilterType.Percorsi);
	}
	
	public boolean isOpened(FilterType filterType) {
		switch (filterType) {
		case Navigli:
			return menuNavigli.getVisibility() == View.VISIBLE;
		case Percorsi:
			return menuPercorsi.getVisibility() == View.VISIBLE;
		default:
			// The switch returns from every case, so a default is needed for the method to
			// compile; with the two current constants it is never reached.
			throw new UnsupportedOperationException("Invalid filter type: " + filterType);
		}
	}
	
	/**
	 * Sets GONE directly, skipping the hide animation; the constructor uses it so both menus start
	 * closed.
	 */
	public void closeWithoutAnimation() {
		menuNavigli.setVisibility(View.GONE);
		menuPercorsi.setVisibility(View.GONE);
	}
	
	public void close() {
		menuNavigli.hide();
		menuPercorsi.hide();
	}
	
	public Filter getCurrentSelectedFilter() {
		return currentFilter;
	}
	
	private void setCurrentFilter(Filter filter) {
		// Only a real change is stored and reported, so clearing while already at None, or tapping
		// a button that maps to the same filter, stays silent.
		if (currentFilter != filter) {
			currentFilter = filter;
			Log.d("FilterView", "current filter: " + filter.toString());
			if (filterChangedListener != null) {
				filterChangedListener.onFilterChanged(filter);
			}
		}
	}
	
	/**
	 * Clears both groups and forgets the tapped button; the listener hears Filter.None only if
	 * another filter was active.
	 */
	public void clearCheck() {
		navigliGroup.clearCheck();
		percorsiGroup.clearCheck();
		currentlyChecked = null;
		setCurrentFilter(Filter.None);
	}
	
	private void setupClickListener(RadioGroup group, final RadioGroup groupToUncheck) {
		// Only direct RadioButton children get a listener; any other child view is skipped.
		for (int i = 0; i < group.getChildCount(); ++i) {
			View view = group.getChildAt(i);
			
			if (view instanceof RadioButton) {
				final RadioButton radio = (RadioButton) view;
				radio.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A RadioGroup cannot uncheck a button by tapping it, so a second tap on
						// the checked button is handled here as a full clear.
						if (radio == currentlyChecked) {
							clearCheck();
						} else {
							// The own group unchecks its siblings by itself; only the other group
							// needs clearing.
							groupToUncheck.clearCheck();
							currentlyChecked = radio;
							// The tag is turned into text and looked up, e.g. the tag equal to the
							// tag_percorsi_bici string yields Filter.PathsBike.
							Filter newFilter = tagToFilterMap.get(radio.getTag().toString());
							setCurrentFilter(newFilter);
						}
					}
				});
			}
		}
	}
}
