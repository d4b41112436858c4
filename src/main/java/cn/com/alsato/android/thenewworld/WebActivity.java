/*
 * Displays an HTML page bundled in the app's assets, named by an intent extra, under a title taken
 * from another extra. A switch image reflects and flips the visited flag of the map point named by
 * the point-key extra. The page stays put when its links are clicked, because the installed client
 * claims every navigation.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class WebActivity extends SpecActivity {
	private static final String AUDIO_PREFIX = "audio://";

	private WebView webView;

	private FrameLayout webRoot;

	private TextView title;

	private String audio;

	private ImageView switcher;

	private PointInfoDTO currentPoint = new PointInfoDTO();

	private String currentPointKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		webRoot = (FrameLayout) findViewById(R.id.webRoot);

		Intent intent = getIntent();

		title = (TextView) findViewById(R.id.htmlTitle);
		title.setText(intent.getStringExtra(MapApplication.EXTRA_TITLE));

		webView = (WebView) findViewById(R.id.webView);
		audio = intent.getStringExtra(MapApplication.EXTRA_AUDIO);
		currentPointKey = intent.getStringExtra(MapApplication.EXTRA_POINTKEY);
		// Pages without a point of the map, such as key "0", keep the new PointInfoDTO.
		PointInfoDTO point = PointInfoManager.getInstance().getMapInfo().get(currentPointKey);
		if (point != null)
			currentPoint = point;
		switcher = (ImageView) findViewById(R.id.visited_switch);
		// The initial image mirrors the flag, so the switch and the data agree before any click.
		if (!currentPoint.visitedFlag) {
			switcher.setImageResource(R.drawable.visitedswitchoff);
		} else {
			switcher.setImageResource(R.drawable.visitedswitchon);
		}
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!currentPoint.visitedFlag) {
					currentPoint.visitedFlag = true;
					switcher.setImageResource(R.drawable.visitedswitchon);
				} else {
					currentPoint.visitedFlag = false;
					switcher.setImageResource(R.drawable.visitedswitchoff);
				}
			}
		});
		String name = intent.getStringExtra(MapApplication.EXTRA_HTML);

		String htmlFileName = "file:///android_asset/" + name;
		webView.loadUrl(htmlFileName);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(AUDIO_PREFIX) && !TextUtils.isEmpty(audio)) {
					url = url.substring(AUDIO_PREFIX.length());
					url.split(":");
				}
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
