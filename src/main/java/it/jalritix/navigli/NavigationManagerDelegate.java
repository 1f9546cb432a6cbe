/*
 * Callback for when a WebView page is ready, with its transition and direction.
 */
package it.jalritix.navigli;

import android.webkit.WebView;

public interface NavigationManagerDelegate {

	void nextPageReady(WebView webview, String transition, boolean direction);
}
