/*
 * Compound view with a zoom-in and a zoom-out button side by side. The constructor inflates them
 * into this layout and keeps both children. Callers then attach one click listener per button
 * through the two setters, which hand it straight to that child.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A zoom-in and a zoom-out button side by side, from the zoom_buttons layout.
 */
public class ZoomButtons extends LinearLayout {

	private View zoomIn;
	private View zoomOut;

	public ZoomButtons(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.zoom_buttons, this, true);
		zoomIn = findViewById(R.id.zoomIn);
		zoomOut = findViewById(R.id.zoomOut);
	}

	public void setOnZoomInClickListener(View.OnClickListener listener) {
		zoomIn.setOnClickListener(listener);
	}

	public void setOnZoomOutClickListener(View.OnClickListener listener) {
		zoomOut.setOnClickListener(listener);
	}
}
