/*
 * Displays a large map as a grid of image tiles read from app assets, scrolled and zoomed by the
 * parent class, with a marker layer drawn on top. Each scroll or zoom change runs layoutSubViews,
 * which moves tiles that left the drawing rect into a pool, fetches the missing row/column cells
 * through getTileView, records the laid-out range and then refreshes the InfoPointLayer. Zoom
 * changes first pass through updateResolution, which may switch to another power-of-two tile level
 * and drop all tiles. loadMap must run after setInfoPointLayer, since reloadData and
 * refreshInfoPointLayer use that layer.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.LinkedList;

public class CityMapView extends AnyView {

	private boolean mapLoaded = false;
	private static final int DEFAULT_TILE_SIZE = 100;
	/**
	 * Pool of tile views taken off the container; getTileView takes from its head before creating
	 * a new ImageView.
	 */
	private LinkedList<View> reusableTiles;
	/**
	 * Inclusive row/column range placed by the last layoutSubViews; MAX/MIN values mark an empty
	 * range, so every cell counts as missing.
	 */
	private int firstVisibleRow, firstVisibleCol;
	private int lastVisibleRow, lastVisibleCol;
	private String mapName;
	private Rect bounds;
	private InfoPointLayer infoPointLayer;
	private TileContainerView tileContainerView;
	private View.OnClickListener mapClickListener;
	private AnyView.Size tileSize;
	private Context context;
	/**
	 * Tile level, 0 after loadMap; updateResolution moves it between minResolution and
	 * maxResolution, and getTileView puts its negation in the file name.
	 */
	private int resolution;
	/**
	 * The setters clamp minResolution to at most 0 and maxResolution to at least 0.
	 */
	private int minResolution, maxResolution;
	private int tripMode ;
	private int infoPointType;

	public CityMapView(Context context) {
		super(context, null);
		initMapView(context);
	}

	public CityMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMapView(context);
	}

	/**
	 * init data
	 * 
	 * @param context
	 */
	private void initMapView(Context context) {

		this.mapClickListener = new mapClickListener();
		this.context = context;
		bounds = new Rect();
		reusableTiles = new LinkedList<View>();

		tileContainerView = new TileContainerView(context);
		tileContainerView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE
				| ViewGroup.PERSISTENT_SCROLLING_CACHE);
		// The container starts at size zero; loadMap later sizes it to the full map.
		addView(tileContainerView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));

		tileSize = new AnyView.Size(DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);

		firstVisibleCol = Integer.MAX_VALUE;
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;

		tileContainerView.setOnClickListener(mapClickListener);
		tileContainerView.setLongClickable(true);
		// A two-finger pinch on the container steps the zoom in or out through MyPinchGesture.
		tileContainerView.setOnTouchListener(new MyPinchGesture(this));
	}

	public void setMinResolution(int res) {
		// Example: res 3 stores 0, res -2 stores -2.
		minResolution = Math.min(res, 0);
	}

	public void setMaxResolution(int res) {
		maxResolution = Math.max(res, 0);
	}

	public void setTileSize(AnyView.Size size) {
		tileSize = size;
	}

	public void setInfoPointLayer(InfoPointLayer layer) {
		infoPointLayer = layer;
	}

	@Override
	public void setZoomScale(float scale) {
		super.setZoomScale(scale);
		// Resolution is updated first so any level switch and tile reload happen before tiles for
		// the new scale are placed.
		updateResolution();
		layoutSubViews();
	}

	@Override
	protected void performZoom(float newScale) {
		super.performZoom(newScale);
	}

	public void refresh() {
		// Trip mode defaults to 2; tiles are reloaded only when it changed while at the lowest
		// level, but the marker layer is refreshed on every call.
		int newMode = MapApplication.getSharedPreferences()
				.getInt(MapApplication.PREF_TRIP_MODE, 2);
		int newType = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);
		if (newMode != tripMode) {
			tripMode = newMode;
			if (resolution == minResolution) {
				reloadData();
				layoutSubViews();
			}
		}
		infoPointType = newType;
		refreshInfoPointLayer();
	}

	public void locate(PointInfoDTO infoPoint) {

		infoPointLayer.clickInfoPoint(infoPoint);
	}

	public void centerOn(PointInfoDTO infoPoint) {

		// Builds a view-sized rect centred on the point, then lets pinRectToView adjust it before
		// making room for the prompt.
		this.zoomRect.left = (int) (infoPoint.curLoc.x - getWidth() * 0.5F);
		this.zoomRect.top = (int) (infoPoint.curLoc.y - getHeight() * 0.5F);
		this.zoomRect.right = this.zoomRect.left + getWidth();
		this.zoomRect.bottom = this.zoomRect.top + getHeight();

		this.zoomRect = pinRectToView(zoomRect);

		// xdiff is the space right of the point and ydiff the space above it inside the rect.
		int xdiff = this.zoomRect.right - infoPoint.curLoc.x;
		int ydiff = infoPoint.curLoc.y - this.zoomRect.top;
		// Shifting the rect right moves the point left on screen, leaving at least half the last
		// measured prompt width to its right.
		if (xdiff < InfoPointLayer.prompt_width / 2) {
			int offset = InfoPointLayer.prompt_width / 2 - xdiff;
			this.zoomRect.left += offset;
			this.zoomRect.right += offset;
		}

		// Example: the prompt needs 36 + 12 + 38 = 86 pixels above the point; with ydiff 50 the
		// rect moves up by 36.
		if (ydiff < InfoPointLayer.PROMPT_UP_HEIGHT + InfoPointLayer.PROMPT_DOWN_HEIGHT + 38) {
			int offset = InfoPointLayer.PROMPT_UP_HEIGHT + InfoPointLayer.PROMPT_DOWN_HEIGHT + 38
					- ydiff;
			this.zoomRect.top -= offset;
			this.zoomRect.bottom -= offset;
		}

		// scrollTo is overridden here, so this also re-lays tiles and refreshes markers, which
		// reopens the prompt for the active point.
		scrollTo(this.zoomRect.left, this.zoomRect.top);
	}

	public void reloadData() {
		// Moves every tile into the pool and empties the container without requesting a layout,
		// then resets the range so the next layoutSubViews refills every cell.
		int count = tileContainerView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = tileContainerView.getChildAt(i);

			reusableTiles.add(child);
		}
		tileContainerView.removeAllViewsInLayout();
		firstVisibleCol = Integer.MAX_VALUE;
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;
		infoPointLayer.clear();
	}

	public void loadMap(String mapName, AnyView.Size size) {

		// Only the first call has any effect; later calls with another map are ignored.
		if (!mapLoaded) {
			this.mapName = mapName;
			// Scales and level are reset to 1 and 0 so the container is sized to the unscaled map.
			zoomScale = 1.0f;
			minZoomScale = 1.0f;
			maxZoomScale = 1.0f;
			resolution = 0;

			setContentSize(new AnyView.Size(size));
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) tileContainerView
					.getLayoutParams();
			layoutParams.width = size.width;
			layoutParams.height = size.height;
			tileContainerView.setLayoutParams(layoutParams);

			Log
					.d(
							"MapView.loadMap",
							String
									.format(
											"set tileContainerView's layoutParams to %1$d, %2$d, %3$d, %4$d",
											layoutParams.x, layoutParams.y, layoutParams.width,
											layoutParams.height));
			// Lays the container out directly, since its own onLayout places nothing.
			tileContainerView.layout(0, 0, size.width, size.height);
			reloadData();
			tripMode = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE,
					2);
			infoPointType = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);
			mapLoaded = true;

			// The smallest scale fits the map height to the view: a view 800 high and a map 2000
			// high give 0.4. If float rounding leaves the scaled height short of the view, the
			// scale is raised by half.
			float minZoomScale = (float) getHeight() / size.height;

			if (size.height * minZoomScale < getHeight()) {

				minZoomScale = minZoomScale * 1.5f;
			}

			// setZoomScale may switch tile level and lays out tiles; center then scrolls, laying
			// them out again.
			setMinZoomScale(minZoomScale);
			setZoomScale(minZoomScale);
			center();
		}
	}

	public void center() {
		int width = contentSize.width;
		// Example: content width 2000 and view width 480 give x 760, y 0.
		scrollTo(width / 2 - getWidth() / 2, 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// Every scroll, including those from centerOn and center, re-lays tiles.
		layoutSubViews();
	}

	public void clearMapView() {

		// Drops pooled tiles and removes every tile view with a layout request, then logs what
		// remains.
		if (reusableTiles != null) {
			reusableTiles.clear();
		}

		if (tileContainerView != null) {
			tileContainerView.removeAllViews();
		}

		if (tileContainerView != null)
			Log.e("eee", "tilecount = " + tileContainerView.getChildCount());
		else
			Log.e("eee", "tile container = null ");

		if (reusableTiles != null)
			Log.e("eee", "reuseable = " + reusableTiles.size());
	}

	private void layoutSubViews() {
		int count = tileContainerView.getChildCount();
		Rect tileFrame = new Rect();

		// bounds receives the visible drawing rect and is also handed to the marker layer.
		getDrawingRect(bounds);

		for (int i = 0; i < count; i++) {
			View tile = tileContainerView.getChildAt(i);
			tile.getHitRect(tileFrame);
			tileFrame = contentToViewRect(tileFrame);

			// Tiles whose frame, after contentToViewRect, misses the visible rect go to the pool.
			if (!Rect.intersects(tileFrame, bounds)) {
				reusableTiles.add(tile);
			}
		}

		for (View view : reusableTiles) {
			tileContainerView.removeViewInLayout(view);
		}

		// Cell size on screen at the current zoom: 100 px tiles at scale 0.5 give 50 px cells.
		final float tileWidth = tileSize.width * getZoomScale();
		final float tileHeight = tileSize.height * getZoomScale();
		int maxRow = (int) Math.floor(tileContainerView.getHeight() / tileHeight);
		int maxCol = (int) Math.floor(tileContainerView.getWidth() / tileWidth);

		// Needed cells span the visible rect clamped to the grid: left 120 and right 400 with 50
		// px cells give columns 2 to 8, capped by maxCol.
		int firstNeededRow = Math.max(0, (int) Math.floor(bounds.top / tileHeight));
		int firstNeededCol = Math.max(0, (int) Math.floor(bounds.left / tileWidth));
		int lastNeededRow = Math.min(maxRow, (int) Math.floor(bounds.bottom / tileHeight));
		int lastNeededCol = Math.min(maxCol, (int) Math.floor(bounds.right / tileWidth));

		for (int row = firstNeededRow; row <= lastNeededRow; row++) {
			for (int col = firstNeededCol; col <= lastNeededCol; col++) {
				// Cells inside the previous range are taken to still hold their tile and are
				// skipped.
				boolean tileIsAlreadyDisplayed = (firstVisibleRow <= row) && (firstVisibleCol <= col)
						&& (lastVisibleRow >= row) && (lastVisibleCol >= col);

				if (!tileIsAlreadyDisplayed) {
					View tile = getTileView(row, col);

					// The tile frame uses the unscaled tile size, while the layout params carry
					// the scaled size.
					int left = tileSize.width * col;
					int top = tileSize.height * row;
					int right = left + tileSize.width;
					int bottom = top + tileSize.height;

					tile.layout(left, top, right, bottom);

					AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
							left, top, (int) tileWidth, (int) tileHeight);
					// Added without a layout request; the container's onLayout only logs, so the
					// frame set above is what positions the tile.
					tileContainerView.addViewInLayout(tile, -1, layoutParams, true);

					Log.d(
							"MapView.layoutSubviews",
							String.format(
									"added tileView to %1$d, %2$d, %3$d, %4$d",
									layoutParams.x,
									layoutParams.y,
									layoutParams.width,
									layoutParams.height));
				}
			}
		}

		// Stored so the next layout adds only cells this range did not cover.
		firstVisibleRow = firstNeededRow;
		firstVisibleCol = firstNeededCol;
		lastVisibleRow = lastNeededRow;
		lastVisibleCol = lastNeededCol;

		refreshInfoPointLayer();
	}

	protected void refreshInfoPointLayer() {

		// The container size goes in as the scaled map size; the layer divides it by the full map
		// width to scale markers.
		AnyView.Size scaledMapSize = new AnyView.Size(tileContainerView.getWidth(),
				tileContainerView.getHeight());
		infoPointLayer.refresh(resolution, infoPointType, scaledMapSize, bounds);
	}

	private void updateResolution() {

		// First looks for a lower level, scanning up from minResolution so the deepest level the
		// scale allows wins: at resolution 0 with min -2, scale 0.4 fails 0.25 but meets 0.5,
		// giving delta -1.
		int delta = 0;
		for (int i = minResolution; i < resolution; i++) {
			int newResolution = i - resolution;

			float newLevel = (float) Math.pow(2, newResolution);

			if (zoomScale <= newLevel) {
				delta = newResolution;
				break;
			}
		}
		// Otherwise scans down from maxResolution for a higher level: at resolution -1 with max 1,
		// scale 1.2 fails 2 but exceeds 1, giving delta 1.
		if (delta == 0) {
			for (int i = maxResolution; i > resolution; i--) {
				int newResolution = i - resolution;

				float newLevel = (float) Math.pow(2, newResolution - 1);

				if (zoomScale > newLevel) {
					delta = newResolution;
					break;
				}
			}
		}
		// Scales are multiplied by 2^-delta so the picture keeps its size on screen: delta -1
		// turns 0.4 into 0.8; then all tiles are dropped for reload.
		if (delta != 0) {
			resolution += delta;
			float scaleChange = (float) Math.pow(2, delta * -1);
			maxZoomScale *= scaleChange;
			minZoomScale *= scaleChange;
			zoomScale *= scaleChange;
			reloadData();
		}
	}

	/**
	 * Takes a tile from the pool head or makes one. Resolution -1, row 2, col 3 loads
	 * "<map>_1_2_3.jpg". A failed load is logged and the tile is returned empty.
	 */
	private View getTileView(int row, int col) {

		// Pooled tiles are detached before reuse; new ones use MATRIX scaling.
		ImageView tileImageView = (ImageView) reusableTiles.poll();
		if (tileImageView == null) {
			tileImageView = new ImageView(context);

			tileImageView.setScaleType(ImageView.ScaleType.MATRIX);
		} else {
			tileContainerView.removeViewInLayout(tileImageView);
		}

		int res = -1 * resolution;

		String fileName = String.format("%s_%d_%d_%d.jpg", mapName, res, row, col);

		InputStream imageStream = null;
		Log.d("current file name:", fileName);
		try {

			// Tiles are read through the application context's assets; a missing file throws and
			// is handled below.
			AssetManager am = MapApplication.appContext.getAssets();
			imageStream = am.open(fileName);
			Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
			tileImageView.setImageBitmap(imageBitmap);

		} catch (Exception e) {

			e.printStackTrace();
			Log.d("current file name:", fileName);
			// A pooled tile must not keep the picture of the cell it showed before.
			tileImageView.setImageBitmap(null);
		} finally {

			try {
				imageStream.close();

			} catch (Exception e) {
			}
		}

		return tileImageView;
	}

	/**
	 * Holds the tile views; its onLayout only logs, so child positions come from the explicit
	 * layout calls in CityMapView.
	 */
	private class TileContainerView extends ViewGroup {

		public TileContainerView(Context context) {
			super(context);
		}

		public TileContainerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TileContainerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			Log.d(
					"MapView.onLayout",
					String.format(
							"tileContainerView onLayout: %1$d, %2$d, %3$d, %4$d",
							l, t, r, b));
		}

		/**
		 * Re-declared so CityMapView, in the same package, can call this protected ViewGroup
		 * method.
		 */
		@Override
		protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
				boolean preventRequestLayout) {
			return super.addViewInLayout(child, index, params, preventRequestLayout);
		}
	}

	/**
	 * Tapping the map background closes the marker prompt.
	 */
	private class mapClickListener implements View.OnClickListener {

		public void onClick(View v) {
			infoPointLayer.hidePrompt();
		}
	}

	/**
	 * Turns two-finger movement into single zoom steps: the first two-finger event sets a baseline
	 * distance, and once the distance changes by 20 px or more it zooms in or out once and resets.
	 * Any other finger count clears the baseline.
	 */
	private class MyPinchGesture implements View.OnTouchListener {
		private static final float minimumDistanceBetweenFingers = 20f;
		private float initialDistanceBetweenFingers = 0f;

		private static final String GESTURE = "MyGestureRecognizer";

		public MyPinchGesture(CityMapView view) {
			rootView = view;
		}

		private CityMapView rootView;

		private Finger initialLeftFinger;
		private Finger initialRightFinger;

		public boolean onTouch(View v, MotionEvent e) {

			final int numberOfFingers = e.getPointerCount();

			if (numberOfFingers != 2) {
				// not enough or too many fingers are touching
				Log.d(GESTURE, "not pinching - exactly 2 fingers are needed but have "
						+ numberOfFingers);
				clearPinch();
				return false;
			}

			// Fingers are ordered by x so left and right stay consistent whatever the pointer
			// index order.
			int leftFingerIndex = e.getX(0) < e.getX(1) ? 0 : 1;
			int rightFingerIndex = e.getX(0) < e.getX(1) ? 1 : 0;
			Finger currentLeftFinger = new Finger(e.getX(leftFingerIndex), e.getY(leftFingerIndex));
			Finger currentRightFinger = new Finger(e.getX(rightFingerIndex), e
					.getY(rightFingerIndex));

			// Returning false here leaves the first event to other handlers.
			if (initialLeftFinger == null) {
				// store first event as starting position of fingers
				this.initialLeftFinger = currentLeftFinger;
				this.initialRightFinger = currentRightFinger;
				this.initialDistanceBetweenFingers = getDistanceFinger(initialLeftFinger,
						initialRightFinger);
				Log.d(GESTURE, "not pinching, but might be starting a pinch...");
				return false;
			}

			// determine if the left and right-most fingers moved far enough to trigger the gesture
			float currentDistance = getDistanceFinger(currentLeftFinger, currentRightFinger);
			float diff = currentDistance - initialDistanceBetweenFingers;
			Log.d(GESTURE, "pinching diff =" + diff + ",initialDistanceBetweenFingers ="
					+ initialDistanceBetweenFingers + ",currentDistance " + currentDistance);

			// Example: baseline 100 and current 125 give diff 25, so the map zooms in; current 90
			// gives -10 and nothing happens yet.
			if (Math.abs(diff) < MyPinchGesture.minimumDistanceBetweenFingers) {
				Log.d(GESTURE, "pinching, but fingers are not far enough ");
				return true;
			} else {
				pinchCompleted(diff);
				return true;
			}
		}

		private void pinchCompleted(float diff) {
			Log.d(GESTURE, "pinch completed");
			if (diff > 0) {
				rootView.zoomIn();
			} else {
				rootView.zoomOut();
			}
			// The next two-finger event sets a new baseline, so one long pinch can step several
			// times.
			clearPinch();
		}

		private void clearPinch() {
			this.initialLeftFinger = null;
			this.initialRightFinger = null;
			this.initialDistanceBetweenFingers = 0f;
		}

		private float getDistanceFinger(Finger leftFinger, Finger rightFinger) {
			float aLength = Math.abs(leftFinger.getX() - rightFinger.getX());
			float bLength = Math.abs(leftFinger.getY() - rightFinger.getY());
			return (float) Math.sqrt(Math.pow(aLength, 2) + Math.pow(bLength, 2));
		}
	}

	private class Finger {
		private Finger(float x, float y) {
			this.x = x;
			this.y = y;
		}

		private float x;
		private float y;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}
}
