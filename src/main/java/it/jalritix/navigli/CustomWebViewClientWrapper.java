package it.jalritix.navigli;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.jalritix.navigli.javascriptCommandHandlers.OnNearPoisCommandHandler;
import it.jalritix.navigli.javascriptCommandHandlers.PathsCommandHandler;
import it.jalritix.navigli.javascriptCommandHandlers.PoisCommandHandler;
import it.jalritix.navigli.javascriptCommandHandlers.ShowGalleryCommandHandler;
import it.jalritix.navigli.javascriptCommandHandlers.VoteAndFavouriteCommandHandler;
import it.jalritix.navigli.services.DataSynchronizer;
import it.jalritix.navigli.utils.GeolocationManager;

import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

/**
 * Custom WebViewClient wrapper, wraps another WebViewClient instance
 * with extra functionalities:
 * <p>
 * 1. Intercepts calls to shouldOverrideUrlLoading, parsing the url of the requests to allow
 *    Android-JavaScript bridging and managing the requests using a listener dispatch system
 *    That is, whenever a request url is recognized to be a JavaScript-Android request the result
 *    is to call a method on the appropriate registered listener; otherwise, the call is delegated
 *    to the wrapped client instance
 * <p>
 * 2. Allows to set specific page listeners
 */
public class CustomWebViewClientWrapper extends WebViewClient {

	private WebViewClient wrappedClient;
	/**
	 * Default pagePopulated handler: returning true consumes the command so it never reaches the
	 * wrapped client, until setPagePopulatedListener replaces it.
	 */
	private OnCommandArrivedListener defaultOnPagePopulated = new OnCommandArrivedListener() {

		public boolean onCommandArrived(WebView view, String[] params) {
			return true;
		}

	};


	/**
	 * Keyed by command name, the first path segment after "//". A later put with the same name
	 * replaces the earlier handler, so custom handlers can override the common ones.
	 */
	private HashMap<String, OnCommandArrivedListener> listeners = new HashMap<String, CustomWebViewClientWrapper.OnCommandArrivedListener>();

	public CustomWebViewClientWrapper(Context context, WebViewClient wrapped) {
		if(wrapped == null) {
			throw new NullPointerException(
					"The wrapped client is null. " +
					"Ensure the wrapped client has been initialized " + 
					"or modify CustomWebViewClientWrapper to support " + 
					"null wrapped clients.");
		}

		wrappedClient = wrapped;
		addCommonCommandHandlers(context);
	}
	
	private void addCommonCommandHandlers(Context context) {
		setPagePopulatedListener(defaultOnPagePopulated);

		listeners.put("vote", new VoteAndFavouriteCommandHandler(context, DataSynchronizer.ItemType.Votes));
		listeners.put("favourite", new VoteAndFavouriteCommandHandler(context, DataSynchronizer.ItemType.Favourites));
		
		// The position is read once, when the wrapper is built, and the NearPois handler keeps
		// that value.
		GeoPoint position = GeolocationManager.getLocMan().getCurrentLocationOrDefault();
		listeners.put("NearPois", new OnNearPoisCommandHandler(context, position));
		listeners.put("Pois", new PoisCommandHandler(context));
		listeners.put("Paths", new PathsCommandHandler(context));
		listeners.put("showGallery", new ShowGalleryCommandHandler());
	}

	public void addCustomCommandHandler(String commandName, OnCommandArrivedListener listener) {
		listeners.put(commandName, listener);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// NOTE:
		// Android cannot bridge between JavaScript code
		// and java code directly. Instead, whenever JavaScript needs to call
		// some Java code, it has to trigger a request to a page with a special URL.
		// The bridge actually works on the JavaScript side. Requests on special URL
		// are seen as normal requests by the Android engine, that calls
		// shouldOverrideUrlLoading before deciding if perform the request or not.
		// Hence, here we intercept those special requests and trigger the corresponding
		// java calls instead of allowing the browser to perform the requested address
		// or delegate this decision to the wrapped client.

		boolean result = true;

		if(url != null && url.startsWith("native")) {
			String[] protocol_arguments = url.split("//");
			String[] params = protocol_arguments[1].split("/");
			String command = params[0];

			if(listeners.containsKey(command)) {
				OnCommandArrivedListener listener = listeners.get(command);
				// A key may be mapped to null. If the listener returns false, the URL falls
				// through to the wrapped client.
				if(listener != null) {
					result = listener.onCommandArrived(view, params);
					if(result) {
						return result;
					}
				}
			}
		}

		// Non-native URLs, unknown commands and unconsumed commands are all decided by the wrapped
		// client.
		result = wrappedClient.shouldOverrideUrlLoading(view, url);
		return result;
	}

	public void setPageReadyListener(OnCommandArrivedListener listener) {
		listeners.put("pageReady", listener);
	}

	public void setPagePopulatedListener(
			OnCommandArrivedListener listener) {

		listeners.put("pagePopulated", listener);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		wrappedClient.onPageFinished(view, url);
	}

	/**
	 * Return true when the command is handled and loading must stop. Return false to let the
	 * wrapped client decide.
	 */
	public static interface OnCommandArrivedListener {
		public boolean onCommandArrived(WebView webView, String[] params);
	}
}
