/*
 * Pager adapter with a fixed page count that builds each PageFragment the first time its position
 * is asked for and keeps it in an array. Later getItem calls return that same instance, and
 * destroyItem does nothing, so pages are never released.
 */
package it.jalritix.navigli;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class CustomAdapter extends FragmentPagerAdapter {
	private static final String TAG = CustomAdapter.class.getName();
	private ViewFlipper flipper = null;
	private int pageCount = 0;
	private ArrayList<PageFragment> pageArray = null;
	private boolean enableLowerBar;
	private PageFragment[] pageFragments;
	
	/**
	 * @param fm
	 * @param pageNum the number of pages
	 * @param enableLowerBar
	 */
	public CustomAdapter(FragmentManager fm, int pageNum, boolean enableLowerBar) {
		super(fm);
		this.enableLowerBar = enableLowerBar;
		pageCount = pageNum;
		// One slot per page; with pageNum 0 the array is empty and getCount reports no pages.
		pageFragments = new PageFragment[pageCount];
	}
	
    @Override
    public int getCount() {
    	return pageCount;
    }

    @Override
    public PageFragment getItem(int position) {
    	// Lazy creation: position must be in 0..pageNum-1 or the array access throws. Every new
    	// page gets the same parameters twice, once through newInstance and once through
    	// sendParameters, and the #Comuni anchor.
    	if(pageFragments[position] == null) {
    		PageFragment pageF = PageFragment.newInstance(enableLowerBar, position, pageCount);
    		pageF.sendParameters(enableLowerBar, position, pageCount);
    		pageF.setAnchor("#Comuni");
    		pageFragments[position] = pageF;
    	}
    	
    	return pageFragments[position];
    }

    /**
     * The super implementation is not called, so fragments stay attached, in line with the cached
     * instances returned by getItem.
     */
    @Override
    public void destroyItem(View container, int position, Object o) {
    	// non distruggiamo l'item: i fragment restano nella cache
    }
	
}
