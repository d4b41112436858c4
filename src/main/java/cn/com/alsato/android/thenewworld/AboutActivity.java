/*
 * Shows the about page: onCreate inflates the about layout, then points its WebView at the
 * about.html file bundled in the app's assets.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * About page: the bundled about.html in a WebView.
 */
public class AboutActivity extends SpecActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		WebView webView = (WebView) findViewById(R.id.about_webview);
		webView.loadUrl("file:///android_asset/about.html");
	}
}
