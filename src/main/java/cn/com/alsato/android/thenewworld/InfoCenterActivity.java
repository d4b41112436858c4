/*
 * Shows the info center screen, records its layout id in currentId, and loads a bundled HTML page
 * from the app assets into its web view.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;
import android.webkit.WebView;

public class InfoCenterActivity extends TabMenuActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_center);
        currentId = R.layout.info_center;

        WebView webView = (WebView) findViewById(R.id.infocenter_webview);
        webView.loadUrl("file:///android_asset/about.html");
    }
}
