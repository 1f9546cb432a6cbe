/*
 * Shows one page of a multi-page view. Each page is a Fragment whose layout holds a WebView,
 * loaded with the "mobile-template" page through NavigationManager, and a page counter. The share
 * and anchor buttons appear only when the lower bar is enabled. The page number, total and
 * lower-bar flag come from the arguments set by newInstance, or from sendParameters. goToAnchor
 * scrolls the loaded page through its JavaScript.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class PageFragment extends Fragment {

	private static final String TAG = PageFragment.class.getName();
	private int pageNum;
	private int pageTotal;
	private boolean enableLowerBar;
	private WebView m_webView = null;
	private TextView pageN = null;
	private View view = null;
	private String anchor = null;


/**
 * Returns the WebView of this page.
 */
	public WebView getWebView(){
		return m_webView;
	}
	
	/**
	 * num is zero-based; the counter later shows num + 1.
	 */
	static PageFragment newInstance(boolean enableLowerBar, int num, int numTotal) {
		PageFragment pf = new PageFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("position", num);
		args.putInt("pageCount", numTotal);
		args.putBoolean("enableLowerBar", enableLowerBar);
		pf.setArguments(args);

		return pf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the defaults are position 1 of 1 with no lower bar. Values set earlier
		// by sendParameters are overwritten here.
		pageNum = getArguments() != null ? getArguments().getInt("position") : 1;
		pageTotal = getArguments() != null ? getArguments().getInt("pageCount") : 1;
		enableLowerBar = getArguments() != null ? getArguments().getBoolean("enableLowerBar") : false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment, container, false);
		Button btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setVisibility(enableLowerBar ? View.VISIBLE : View.GONE);
		Button btnanchor =(Button) view.findViewById(R.id.btnanchor);
		btnanchor.setVisibility(!enableLowerBar ? View.GONE : View.VISIBLE);
		pageN = (TextView) view.findViewById(R.id.pageN);


		// For example, num 0 and total 3 show "1 di 3"; a single page shows no counter text.
		String s = pageTotal == 1 ? "" : (pageNum+1) + " di " + pageTotal; 
		pageN.setText(s);

		initializeWebView("mobile-template", view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initializeWebView(String pageName, View view){

		m_webView = (WebView) view.findViewById(R.id.webview);
		// The WebView is tagged with this page's number so code holding only the view can tell
		// which page it belongs to.
		m_webView.setTag(Integer.valueOf(pageNum));
		NavigationManager.loadWebViewForPage(pageName,getActivity(), m_webView);

	}

	/**
	 * Only views created after this call reflect the new values, because onCreateView is where
	 * they are read.
	 */
	public void sendParameters(boolean enableLowerBar, int num, int numTotal){
		this.enableLowerBar = enableLowerBar;
		pageNum = num;
		pageTotal = numTotal;
	}
	
	public void goToAnchor(String anchor){
		// Needs onCreateView to have run, since m_webView is null before that; it calls the page's
		// scrollAnchor function with the anchor in single quotes.
		m_webView.loadUrl("javascript:scrollAnchor('" + anchor + "');");

	}
	/**
	 * Only stores the value; goToAnchor takes its anchor as a parameter and does not read this
	 * field.
	 */
	public void setAnchor(String anc)
	{
		anchor = anc;
	}
	public String getAnchor()
	{
		return anchor;
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Requests a garbage collection each time the page's view is torn down.
		System.gc();
		Log.d(TAG,"onDestroyView");
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
