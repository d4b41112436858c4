/*
 * Tab screen showing a tiled metro map with zoom buttons. onCreate builds a MetroView that fills
 * the metro_map frame, then places zoom buttons over it whose clicks call zoomIn and zoomOut on
 * that view. The map itself is loaded when the window focus changes. currentId is set to the metro
 * layout id for the TabMenuActivity base.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MetroInfoActivity extends TabMenuActivity {

	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	private static final int MAP_WIDTH = 2880;
	private static final int MAP_HEIGHT = 1536;

	private FrameLayout metroMapRootView;
	MetroView metroView;
	private int parentHeight = 0;
	private int parentWidth = 0;
	private float curScale = 0;
	private Rect bounds1 = new Rect();
	private Rect bounds2 = new Rect();
	private ZoomButtons zoomButtons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metro_info);
		currentId = R.layout.metro_info;

		metroMapRootView = (FrameLayout) findViewById(R.id.metro_map);

		metroView = new MetroView(this);

		// The map view is added before the zoom buttons, so the frame draws the buttons on top of
		// it.
		addMapView();
		addZoomButtons();
	}

	private void addZoomButtons() {
		zoomButtons = new ZoomButtons(this);
		zoomButtons.setOnZoomInClickListener(zoomInListener);
		zoomButtons.setOnZoomOutClickListener(zoomOutListener);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		metroMapRootView.addView(zoomButtons, params);
	}

	private void addMapView() {
		// The field is reassigned here; this instance is the one added to the frame and driven by
		// the zoom listeners.
		metroView = new MetroView(this);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		metroMapRootView.addView(metroView, lp);

		metroView.setTileSize(new AnyView.Size(TILE_WIDTH, TILE_HEIGHT));
		// The view is limited to resolution levels -2 through 0.
		metroView.setMaxResolution(0);
		metroView.setMinResolution(-2);
	}

	private View.OnClickListener zoomInListener = new View.OnClickListener() {

		public void onClick(View v) {
			metroView.zoomIn();
		}
	};

	private View.OnClickListener zoomOutListener = new View.OnClickListener() {

		public void onClick(View v) {
			metroView.zoomOut();
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, whether focus is gained or lost, and passes the metro name
		// with the full map size of 2880 by 1536.
		metroView.loadMap("metro", new AnyView.Size(MAP_WIDTH, MAP_HEIGHT));
	}

	/**
	 * Nested view group whose onLayout leaves its children unpositioned; the addViewInLayout
	 * override only forwards to the superclass.
	 */
	private class TileContainerView extends ViewGroup {

		public TileContainerView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public TileContainerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TileContainerView(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

		}

		@Override
		protected boolean addViewInLayout(View child, int index,
				LayoutParams params, boolean preventRequestLayout) {
			return super.addViewInLayout(child, index, params,
					preventRequestLayout);
		}

	}

}
