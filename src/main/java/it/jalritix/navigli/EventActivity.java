/*
 * Shows the event calendar in a web view whose page calls back into Java through URL commands. In
 * onCreate, a client wrapper is built and its pageReady command is bound to a listener that runs
 * the page's population script. The switch header moves the event pager between its two pages.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ISideMenu;
import it.jalritix.navigli.views.SwitchHeader;
import it.jalritix.navigli.views.ViewUtils;

public class EventActivity extends WebViewActivity {

	private SwitchHeader header;
	private ISideMenu menu;
	private WebView calendarView;

	/**
	 * Runs when the loaded page sends the pageReady command, by loading a script built from
	 * populationData into the same web view. It returns true, so the wrapper stops there and does
	 * not pass the URL on to the wrapped client.
	 */
	private CustomWebViewClientWrapper.OnCommandArrivedListener onCalenderPageReady = new CustomWebViewClientWrapper.OnCommandArrivedListener() {

		public boolean onCommandArrived(WebView view, String[] params) {
			String populatePage = ViewUtils.getPopulationJavascriptFunction("populatePage", populationData, "eventCalendar");
			view.loadUrl(populatePage);

			return true;
		}
	};

	private SwitchHeader.OnCheckedChangedListener onSwitchClicked = new SwitchHeader.OnCheckedChangedListener() {

		public void onCheckedChanged(SwitchHeader.SwitchItem currentlyChecked) {
			ViewPager pager = (ViewPager) findViewById(R.id.event_activity_pager);
			// The left switch maps to pager page 0; any other value maps to page 1.
			pager.setCurrentItem(currentlyChecked == SwitchHeader.SwitchItem.Left ? 0 : 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		header = ViewUtils.getSwitchHeader(this);
		header.setLeftSwitchTextResource(R.string.event_switch_header_left);
		header.setRightSwitchTextResource(R.string.event_switch_header_right);
		header.setOnCheckedChangedListener(onSwitchClicked);

		menu = (ISideMenu)findViewById(R.id.event_activity_side_menu);
		menu.setToggle(header.leftIcon);

		this.calendarView = (WebView) findViewById(R.id.event_calender_web_view);
		// The listener must be registered before the page URL is loaded, or an early pageReady
		// command would find no handler.
		CustomWebViewClientWrapper client = new CustomWebViewClientWrapper(this, new CustomWebViewClient(this));
		client.setPageReadyListener(this.onCalenderPageReady);

		ViewUtils.setupWebView(this.calendarView, client);

		String template = getTemplatePageName();
		String url = Utils.getUrlFromPageName(template);

		this.calendarView.loadUrl(url);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.event_activity;
	}
}
