/*
 * Contract for a side menu that opens and closes, reports whether it is open, switches between
 * logged-in and logged-out states, and forwards page changes, home and logout actions to handlers
 * set by the caller.
 */
package it.jalritix.navigli.views;

import android.view.View;

public interface ISideMenu {
	public enum MenuState { Logged, Unlogged };
	
	public static interface IPageChanger {
		public void changePage(String pageId, String params, String subPageId);
	}

	public boolean open();
	public boolean close();
	public boolean isOpen();
	public void setPageChanger(IPageChanger pageChanger);
	public void setLogoutClickedListener(SideMenuLayout.OnLoginStatusChangedListener listener);
	/**
	 * The toggle can be given either as a view or as a layout id.
	 */
	public void setToggle(View viewToToggle);
	public void setToggle(int layoutId);
	public void setHomeClickedListener(View.OnClickListener listener);
	public void setState(MenuState currentState);
}
