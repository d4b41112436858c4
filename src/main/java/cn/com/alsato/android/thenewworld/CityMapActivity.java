/*
 * Builds the city map screen by adding a tiled map view, an info-point layer linked to it, zoom,
 * camera, map and menu buttons, and a sliding menu to the FrameLayout from the layout resource.
 * They are added in that order, so each view sits above the ones before it. The map is loaded and
 * refreshed each time the window gains focus, which also locates the point keyed by
 * MapApplication.currentPoint. A locate intent only closes the menu and sets that key; a refresh
 * intent redraws the map at once.
 */
package cn.com.alsato.android.thenewworld;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;

public class CityMapActivity extends SpecActivity {
	
	private Context ctx;
	private CityMapView mapView;
	private InfoPointLayer infoPointLayer;
	
	private FrameLayout mapRoot;
	
	private ZoomButtons zoomButtons;
	private ImageView cameraButton;
	private ImageView menuButton;
	
	private SlidingMenu menu;
	
	/**
	 * Content size handed to loadMap on each focus gain and returned by getMapSize; the tile size
	 * is set on the map view once, in addMapView.
	 */
	private static final int MAP_WIDTH = 2500;
	private static final int MAP_HEIGHT = 1700;
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	
	/**
	 * The event is recorded with MobclickAgent before the launch attempt, so it is counted even
	 * when no camera app starts; the caught exception keeps that case from crashing the activity.
	 */
	private View.OnClickListener cameraListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(CityMapActivity.this, MapApplication.UM_CAMERA);
			Intent intent = new Intent();
			// If no installed app handles this action, nothing is started.
			intent.setAction("android.media.action.STILL_IMAGE_CAMERA");
			try {
				CityMapActivity.this.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Each click forwards one zoom step to the map view; any range check on the scale is done
	 * there, not here.
	 */
	private View.OnClickListener zoomInListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mapView.zoomIn();
		}
	};
	
	private View.OnClickListener zoomOutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mapView.zoomOut();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		mapRoot = (FrameLayout) findViewById(R.id.mapRoot);
		addMapView();
		addInfoPointLayer();
		addZoomButtons();
		addCameraButton();
		addGoogleMapButton();
		addMenu();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// The index extra defaults to 0 when absent. The key is the point's original x and y
		// joined as strings, so x=12 and y=345 give "12345", the same form looked up in getMapInfo
		// on focus.
		if (MapApplication.ACTION_LOCATE.equals(action)) {
			menu.close();
			InfoPointManager.InfoPoint p = InfoPointManager.getInstance().get(
					intent.getIntExtra(MapApplication.EXTRA_DESTINATION_INDEX, 0));
			// Focus returns next, and onWindowFocusChanged locates the current point.
			MapApplication.currentPoint = String.valueOf(p.origLoc.x) + String.valueOf(p.origLoc.y);
		}
		else if (MapApplication.ACTION_REFRESH.equals(action)) {
			mapView.refresh();
		}
	}
	
	/**
	 * Must run before addInfoPointLayer, which links to mapView. The view is also stored in
	 * MapApplication.currentMapView for use outside this activity.
	 */
	private void addMapView() {
		mapView = new CityMapView(this);
		mapRoot.addView(mapView, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mapView.setTileSize(new AnyView.Size(TILE_WIDTH, TILE_HEIGHT));
		mapView.setMaxResolution(0);
		mapView.setMinResolution(-3);
		MapApplication.currentMapView = mapView;
	}
	
	/**
	 * Added after the map view so it draws over it; the layer and the map view each get a
	 * reference to the other.
	 */
	private void addInfoPointLayer() {
		this.infoPointLayer = new InfoPointLayer(this);
		mapRoot.addView(this.infoPointLayer, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mapView.setInfoPointLayer(infoPointLayer);
		infoPointLayer.setMapView(mapView);
	}
	
	private void addZoomButtons() {
		zoomButtons = new ZoomButtons(this);
		zoomButtons.setOnZoomInClickListener(zoomInListener);
		zoomButtons.setOnZoomOutClickListener(zoomOutListener);
		mapRoot.addView(zoomButtons, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}
	
	private void addCameraButton() {
		cameraButton = new ImageView(this);
		cameraButton.setImageResource(R.drawable.cameraicon);
		cameraButton.setOnClickListener(cameraListener);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT);
		params.bottomMargin = 10;
		params.leftMargin = 10;
		mapRoot.addView(cameraButton, params);
	}
	
	private void addGoogleMapButton() {
		ImageView googleMap = new ImageView(this);
		googleMap.setImageResource(R.drawable.google_map);
		googleMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CityMapActivity.this, MapApplication.UM_GOOGLE_MAP);
				final Intent intent = MapApplication.createIntent("PositionMapActivity");
				startActivity(intent);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
		params.topMargin = 10;
		params.leftMargin = 10;
		mapRoot.addView(googleMap, params);
	}
	
	private void addMenu() {
		menuButton = new ImageView(this);
		menuButton.setImageResource(R.drawable.menuicon);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT);
		params.bottomMargin = 10;
		params.rightMargin = 10;
		mapRoot.addView(menuButton, params);
		// Added last, so the open menu covers every other view; it receives menuButton.
		menu = new SlidingMenu(this, menuButton);
		mapRoot.addView(menu, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on every focus gain, not only the first, so the map is reloaded and refreshed each
	 * time. The lookup comes after the refreshes, and an unknown key leaves the view where it is.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mapView.loadMap("map", new AnyView.Size(MAP_WIDTH, MAP_HEIGHT));
			mapView.refresh();
			mapView.refreshInfoPointLayer();
			String currentPoint = MapApplication.currentPoint;
			PointInfoDTO dto = PointInfoManager.getInstance().getMapInfo().get(currentPoint);
			if (dto != null)
				mapView.locate(dto);
		}
	}
	
	/**
	 * Returns a new Size on each call, so a caller changing its public fields leaves the constants
	 * untouched.
	 */
	public static AnyView.Size getMapSize() {
		return new AnyView.Size(MAP_WIDTH, MAP_HEIGHT);
	}

}
