package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Tiled map view. Only tiles that intersect the drawing rect stay as children of
 * tileContainerView; tiles that scroll out of view go into reusableTiles, and getTileView hands
 * them out again before it creates new ImageViews.
 */
public class MetroView extends AnyView {
	
	private static final int DEFAULT_TILE_SIZE = 100;
	
	private Context context;
	private TileContainerView tileContainerView;
	private LinkedList<View> reusableTiles;
	
	/**
	 * Name of the map. This is really just a prefix that precedes the tile numbers in the tile's filename.
	 */
	private String mapName;
	private boolean mapLoaded = false;
	
	private AnyView.Size tileSize;
	
	/**
	 * Index of the first column that is currently displayed.
	 */
	private int firstVisibleCol;
	
	/**
	 * Index of the first row that is currently displayed.
	 */
	private int firstVisibleRow;

	/**
	 * Index of the last column that is currently displayed.
	 */
	private int lastVisibleCol;
	
	/**
	 * Index of the last row that is currently displayed.
	 */
	private int lastVisibleRow;
	
	/**
	 * The current resolution level.
	 */
	private int resolution;
	
	/**
	 * The minimum resolution level.
	 */
	private int minResolution;	
	
	/**
	 * The maximum resolution level.
	 */
	private int maxResolution;
	private Rect bounds;
	//初始化接口点击事件
	private OnClickListener mapClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	public MetroView(Context context) {
		super(context, null);
		initMapView(context);
	}
	
	public MetroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMapView(context);
	}

	/**
	 * Initialize the MetroView
	 * 
	 * @param context The application context
	 */
	private void initMapView(Context context) {
		this.context = context;
		bounds = new Rect();
		reusableTiles = new LinkedList<View>();
		
		// Setup a root container view for the tiles
		// The map is broken into tiles and only those tiles that are visible at any given time are laid out.
		tileContainerView = new TileContainerView( context );
		// We will position and size the view when we know how big the map is.
		addView( tileContainerView, new AbsoluteLayout.LayoutParams(0, 0, 0, 0) );
		
		// Initialize the tile size to the default
		tileSize = new AnyView.Size( DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE );
		
		// Initialize some internal variables
		firstVisibleCol = Integer.MAX_VALUE;
		// An empty range (first > last) makes the already-displayed test in layoutSubViews fail
		// for every tile, so the first layout adds every visible tile.
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;
		
		// Setup the click listener
		tileContainerView.setOnClickListener(mapClickListener);
	}
	/**
	 * Set the minimum resolution level for the map.
	 * 
	 * @param res The minimum resolution
	 */
	public void setMinResolution(int res) {
		// The minimum level is never above 0; negative levels are the zoomed-out ones.
		this.minResolution = Math.min(res, 0);
	}
	
	/**
	 * Set the maximum resolution level for the map.
	 * 
	 * @param res The maximum resolution
	 */
	public void setMaxResolution(int res) {
		// The maximum level is never below 0.
		this.maxResolution = Math.max(res, 0);
	}
	
	/**
	 * Set the tile size. All tiles should be the same size, except those at edges of the map.
	 * 
	 * @param size The size of one tile
	 */
	public void setTileSize(AnyView.Size size) {
		this.tileSize = size;		
	}
	
	/* (non-Javadoc)
	 * @see AnyView#setZoomScale(float)
	 */
	@Override
	public void setZoomScale(float scale) {
		super.setZoomScale(scale);

		updateResolution();
		layoutSubViews();
	}
	
	/**
	 * Reload the current view without moving to a new scroll position.
	 */
	public void refresh() {
		// Only reload when we're zoomed all the way out to our minimum resolution
		if( resolution == minResolution ) {
			reloadData();
			layoutSubViews();
		}		
	}
	public void centerOn(InfoPointManager.InfoPoint infoPoint) {
		
		// A rect the size of this view, centred on the point's scaled location. For example, a
		// point at (500,400) in a 300x200 view gives left 350 and top 300.
		zoomRect.left = (int)(infoPoint.curLoc.x - this.getWidth() * 0.5f);
		zoomRect.top = (int)(infoPoint.curLoc.y - this.getHeight() * 0.5f);
		zoomRect.right = zoomRect.left + this.getWidth();
		zoomRect.bottom = zoomRect.top + this.getHeight();
		
		zoomRect = pinRectToView( zoomRect );
		this.scrollTo(zoomRect.left, zoomRect.top);
		
	}
	public void reloadData() {

		// Remove the existing tile views and keep them in our reusableTiles list
		int numChildren = tileContainerView.getChildCount();
		// Tiles are queued for reuse before they are detached. removeAllViewsInLayout detaches
		// them without requesting a new layout pass.
		for( int i = 0; i < numChildren; i++ ) {
			View tile = tileContainerView.getChildAt( i );
			reusableTiles.add(tile);
		}
		
		tileContainerView.removeAllViewsInLayout();

		// Reset some internal variables
		firstVisibleCol = Integer.MAX_VALUE;
		firstVisibleRow = Integer.MAX_VALUE;
		lastVisibleCol = Integer.MIN_VALUE;
		lastVisibleRow = Integer.MIN_VALUE;		
	}
	
	public void loadMap( String mapName, AnyView.Size contentSize ) {
		// Only the first call has any effect; later calls are ignored even when they pass a
		// different map name.
		if( !mapLoaded ) {
			this.mapName = mapName;
			
			// Set initial values for body size, zoom scale, etc.
			zoomScale = 1.0f;
			minZoomScale = 1.0f;
			maxZoomScale = 1.0f;
			resolution = 0;
			setContentSize( new AnyView.Size(contentSize) );
			
			// Size the tile container view
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)tileContainerView.getLayoutParams();
			lp.width = contentSize.width;
			lp.height = contentSize.height;
			tileContainerView.setLayoutParams(lp);
			// Laid out by hand so that getWidth and getHeight hold the content size when
			// layoutSubViews runs.
			tileContainerView.layout(0, 0, contentSize.width, contentSize.height);
			reloadData();
			mapLoaded = true;
			
			// Setup reasonable zoom values
			float heightZoom = (float)getHeight() / contentSize.height;
			setMinZoomScale(heightZoom);
			setZoomScale(heightZoom);
		}				
	}	
	
	@Override
	public void scrollTo(int x, int y) {
		// Every scroll recomputes which tiles are visible.
		super.scrollTo(x, y);
		layoutSubViews();
	}

	private void layoutSubViews() {
		// First check for any tiles that are no longer visible and remove them
		int numTiles = tileContainerView.getChildCount();
		Rect viewFrame = new Rect();
		getDrawingRect(bounds);
		// Hidden tiles are collected first and removed in the second loop, so child indices don't
		// shift while this loop is still walking them.
		for( int i = 0; i < numTiles; i++ ) {
			View tileView = tileContainerView.getChildAt( i );
			tileView.getHitRect(viewFrame);
			viewFrame = contentToViewRect(viewFrame);
			if( !Rect.intersects(viewFrame,bounds) ) {
				reusableTiles.add(tileView);
			}
		}
		for( View tileView : reusableTiles ) {
			tileContainerView.removeViewInLayout(tileView);
		}
		
		// Next, check for any new tiles that need to be added to the drawing
		// First, calculate the actual tile width/height taking into account the zoom scale
		float actualTileWidth = tileSize.width * getZoomScale();
		float actualTileHeight = tileSize.height * getZoomScale();
		
		// Figure out the tile row and column at the extents of our tile container
		int lastRow = (int)Math.floor(tileContainerView.getHeight() / actualTileHeight);
		int lastCol = (int)Math.floor(tileContainerView.getWidth() / actualTileWidth);
		
		int minVisibleRow = Math.max( 0, (int)Math.floor(bounds.top / actualTileHeight) );
		int minVisibleCol = Math.max( 0, (int)Math.floor(bounds.left / actualTileWidth) );
		int maxVisibleRow = Math.min( lastRow, (int)Math.floor(bounds.bottom / actualTileHeight) );
		int maxVisibleCol = Math.min( lastCol, (int)Math.floor(bounds.right / actualTileWidth) );
		for( int row = minVisibleRow; row <= maxVisibleRow; row++ ) {
			for( int col = minVisibleCol; col <= maxVisibleCol; col++ ) {

				// If we already have this tile, skip it.
				boolean tileIsAlreadyDisplayed = (firstVisibleRow <= row && firstVisibleCol <= col && lastVisibleRow >= row && lastVisibleCol >= col);
				if( !tileIsAlreadyDisplayed ) {					
					View tileView = getTileView(row, col);
					// Placement uses the unscaled tile size. Row 2, column 3 with 100 px tiles
					// occupies (300,200)-(400,300).
					int left = tileSize.width * col;
					int top = tileSize.height * row;
					int right = left + tileSize.width;
					int bottom = top + tileSize.height;
					tileView.layout(left, top, right, bottom);
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(left,top,tileSize.width,tileSize.height);
					// -1 appends the tile. Passing true keeps each addition from requesting
					// another layout pass.
					tileContainerView.addViewInLayout(tileView, -1, lp, true);
				}

			}
		}
		// Saved for the already-displayed test on the next call.
		firstVisibleRow = minVisibleRow;
		firstVisibleCol = minVisibleCol;
		lastVisibleRow = maxVisibleRow;
		lastVisibleCol = maxVisibleCol;
	}
	
	/**
	 * Update our current resolution based on our current scale factor.
	 */
	private void updateResolution() {
		// Chooses a level from zoomScale. With minResolution -2 at level 0, a zoom of 0.25 or less
		// moves to -2, and up to 0.5 moves to -1. Going up a level needs a zoom above 2^(delta-1),
		// for example above 1 to step from -1 to 0.
		int resChange = 0;
		
		// Check next resolution level
		for( int nextRes = minResolution; nextRes < resolution; nextRes++ ) {
			int resDelta = nextRes - resolution;
			float cutoff = (float)Math.pow( 2.0, resDelta );
			if( zoomScale <= cutoff ) {
				resChange = resDelta;
				break;
			}
		}
		
		// Check less resolution level
		if( resChange == 0 ) {
			for( int nextRes = maxResolution; nextRes > resolution; nextRes-- ) {
				int resDelta = nextRes - resolution;
				float cutoff = (float)Math.pow( 2.0, resDelta - 1 );
				if( zoomScale > cutoff ) {
					resChange = resDelta;
					break;
				}
			}
		}
		
		// Adjust our zoom scales if we need to change resolutions
		if( resChange != 0 ) {
			resolution = resolution + resChange;
			// All zoom values are rescaled by 2^-resChange, so the size on screen is unchanged. A
			// zoom of 0.3 at level 0 becomes 0.6 at level -1.
			float mul = (float)Math.pow( 2.0, resChange * -1 );
			maxZoomScale = maxZoomScale * mul;			
			minZoomScale = minZoomScale * mul;
			zoomScale = zoomScale * mul;
			// Tiles of the old level are released so that tiles of the new level load in their
			// place.
			reloadData();
		}		
	}
	
	private View getTileView( int row, int col ) {
		// poll returns null when nothing is queued. MATRIX draws the bitmap at its own size from
		// the top-left corner.
		ImageView imageView = (ImageView)reusableTiles.poll();
		if(imageView == null)
		{
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		}

		// The file name uses the negated level. Map "m" at level -1, row 2, column 3 gives
		// "m_1_2_3.png" in the external resource directory.
		int res = resolution * -1;
		String resourceName = String.format( "%s_%d_%d_%d.png", mapName, res, row, col ); 
		resourceName = MapApplication.getResourceDirectoryNameOnExternalStorage() + resourceName;
		InputStream inStream = null;
		
		// If the open fails, the exception is printed and decoding still runs with a null stream.
		try {
			File f = new File(resourceName);
			inStream = new FileInputStream(f);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		imageView.setImageBitmap(BitmapFactory.decodeStream(inStream));
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		return imageView;
	}
	
	/**
	 * Container view for the tiles that make up the map.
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
		
	    /**
	     * Children are not positioned here; each tile gets its bounds from the explicit layout
	     * call in layoutSubViews.
	     */
	    @Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    	Log.d( "MapView.onLayout", String.format("tileContainerView onLayout: %1$d, %2$d, %3$d, %4$d", l,t,r,b) );
		}
	    
	    @Override
	    protected boolean addViewInLayout(View child, int index, LayoutParams params, boolean preventRequestLayout) {
	    	return super.addViewInLayout(child, index, params, preventRequestLayout);
	    }
	}
}
