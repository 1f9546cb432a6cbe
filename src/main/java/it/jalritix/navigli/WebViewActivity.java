/*
 * Base for screens that show one HTML template in a WebView and fill it with JSON. onCreate
 * inflates the subclass layout, wires a CustomWebViewClientWrapper with two command listeners,
 * reads the population JSON from a private file and loads the template URL named by the intent
 * extra. When the page signals it is ready, the stored JSON is sent through populatePage, and when
 * it signals it is populated the spinner is hidden, so the spinner spans the whole load-and-fill
 * cycle. reload repeats that cycle with new data.
 */
package it.jalritix.navigli;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import it.jalritix.navigli.popups.Spinner;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ViewUtils;

public abstract class WebViewActivity extends BackwardCompatibilityActivity {
	
	/**
	 * Also used as the name of the private file that holds the population JSON.
	 */
	public static final String EXTRA_POPULATION_DATA = "extra_population_data";
	public static final String EXTRA_TEMPLATE_NAME = "extra_template_name";
	
	private CustomWebViewClientWrapper client;
	
	protected Spinner spinner;
	protected String populationData;
	protected WebView webView;
	
	@SuppressWarnings("serial")
	private CustomWebViewClientWrapper.OnCommandArrivedListener onPageReady = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
		@Override
		public boolean onCommandArrived(WebView webView, String[] params) {
			// Runs on each page-ready command, so every reload sends whatever populationData
			// currently holds.
			String function = getPopulationFunction(populationData);
			webView.loadUrl(function);
			return true;
		}
	};
	
	@SuppressWarnings("serial")
	private CustomWebViewClientWrapper.OnCommandArrivedListener onPagePopulated = new CustomWebViewClientWrapper.OnCommandArrivedListener() {
		@Override
		public boolean onCommandArrived(WebView webView, String[] params) {
			spinner.hide();
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		spinner = new Spinner(this);
		
		/* Setup the view */
		long start = System.currentTimeMillis();
		setContentView(getLayoutResId());
		long stop = System.currentTimeMillis();
		Log.d("TIME", "Creating WebView activity: " + (stop - start) + "msec");
		
		/* Get the web view */
		webView = (WebView) findViewById(R.id.web_view);
		// Subclass layouts must contain R.id.web_view; a missing view stops onCreate here.
		if(webView == null) throw new NullPointerException("The layout does not contain th WebView. Ensure that the getLayoutResId() is implemented and " +
				"return a layout that contains a WebView with id = R.id.web_view");
		// Passing true also clears the disk cache, so the template is fetched fresh.
		webView.clearCache(true);
		
		/* Setup the WebView with the client */
		client = new CustomWebViewClientWrapper(this, new CustomWebViewClient(this));
		client.setPageReadyListener(onPageReady);
		client.setPagePopulatedListener(onPagePopulated);
		ViewUtils.setupWebView(webView, client);
		
		/* Load the template page */
		populationData = IoUtils.loadStringFromPrivateFile(this, EXTRA_POPULATION_DATA);
		// A missing population file fails onCreate with IllegalStateException.
		if(populationData == null)
			throw new IllegalStateException("The activity requires the EXTRA_POPULATION_DATA to be setted. Ensure that the extra is setted " +
					"by the caller and it contains a json string representing the object that will populate the page.");
		reload(populationData);
		
	}
	
	/**
	 * Shows the spinner, stores the data for the page-ready listener and reloads the template; the
	 * spinner stays up until the page signals it is populated. Null data throws
	 * IllegalArgumentException.
	 */
	protected void reload(String populationData)
	{
		spinner.show();
		this.populationData = populationData;
		if(populationData == null) throw new IllegalArgumentException("The population data must be non-null");
		String url = Utils.getUrlFromPageName(getTemplatePageName());
		webView.loadUrl(url);
	}
	
	/**
	 * Registers further page commands on the client, which exists only after onCreate has run.
	 */
	public void setCustomCommand(String commandName, CustomWebViewClientWrapper.OnCommandArrivedListener listener)
	{
		client.addCustomCommandHandler(commandName, listener);
	}
	
	public void sendCommandToHTML(String functionName, Object... params)
	{
		// ViewUtils turns the name and parameters into a javascript: call that is run in the page.
		String function = ViewUtils.buildJavascriptFunction(functionName, params);
		webView.loadUrl(function);
	}
	
	/**
	 * Subclasses may override this to call another script function; the default calls populatePage
	 * with the data.
	 */
	protected String getPopulationFunction(String populationData)
	{
		return ViewUtils.getPopulationJavascriptFunction("populatePage", populationData);
	}
	
	/**
	 * Reads the template name from the intent; a missing extra throws IllegalStateException.
	 */
	protected String getTemplatePageName()
	{
		// The template page
		Intent intent = getIntent();
		if(!intent.hasExtra(EXTRA_TEMPLATE_NAME))
			throw new IllegalStateException("The activity requires the EXTRA_TEMPLATE_NAME to be setted. Ensure that the extra is setted " +
					"by the caller and it contains a json string representing the object that will populate the page.");
		return intent.getStringExtra(EXTRA_TEMPLATE_NAME);
	}
	
	/**
	 * Subclass layout, which must include a WebView with id web_view.
	 */
	protected abstract int getLayoutResId();
	
}
