/*
 * Shows the privacy screen: a header with a resource title and the default back action, over a
 * WebView that loads a bundled HTML page chosen by language.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.webkit.WebView;

import it.jalritix.navigli.utils.Utils;
import it.jalritix.navigli.views.ViewUtils;

public class PrivacyActivity extends BackListeningActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);

		ViewUtils.TitleHeader header = ViewUtils.getTitleHeader(this);
		header.setTitle(R.string.privacy_activity_title);
		header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));

		WebView webView = findViewById(R.id.webView);
		// The asset name is privacy, followed by the Utils language postfix, then .html.
		webView.loadUrl("file:///android_asset/privacy" + Utils.getLanguagePostFix() + ".html");
	}
}
