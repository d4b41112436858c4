/*
 * Shows the bundled more.html asset in the WebView of the more_info layout.
 */
package cn.com.alsato.android.thenewworld;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.ArrayList;

public class MoreInfoActivity extends SpecActivity {
	
	ArrayList<Bitmap> jpgList = new ArrayList<Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_info);
		WebView webView = (WebView) this.findViewById(R.id.more_info_web);
		webView.loadUrl("file:///android_asset/more.html");
		
	}                                               
	
	/**
	 * Decodes the assets more_01.jpg to more_08.jpg into jpgList in order; the first file that
	 * fails to open or close stops the loop, so jpgList keeps only the images before it.
	 */
	private void buildupJPGList() {
		for (int i = 0; i < 8; i++) {
			InputStream inStream;
			try {
				String fileName = "more_0" + (i+1) + ".jpg";
				inStream = getAssets().open(fileName);
				Bitmap bitMap = BitmapFactory.decodeStream(inStream);
				inStream.close();
				jpgList.add(bitMap);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
}
