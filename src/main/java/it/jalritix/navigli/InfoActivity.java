/*
 * Shows an info page from the app assets in a web view, under a localized title.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import it.jalritix.navigli.utils.Utils;

public class InfoActivity extends BackListeningActivity{
	private static final String TAG = InfoActivity.class.getName();

	private WebView webView;
	private TextView titleView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_activity);
	    webView = (WebView) this.findViewById(R.id.webView);

	    titleView = (TextView)findViewById(R.id.title);
	    titleView.setText(getResources().getString(R.string.info));
	    // The asset name is "info" plus the language postfix plus ".html", so each language can
	    // have its own page.
	    String url = "file:///android_asset/info" + Utils.getLanguagePostFix() + ".html";
	    webView.loadUrl(url);
	}
}
