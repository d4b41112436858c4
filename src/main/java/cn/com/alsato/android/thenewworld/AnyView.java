package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

/**
 * AbsoluteLayout that draws its children scaled by zoomScale and scrolls them by single-finger
 * drag. Zooming and touch scrolling read contentSize, so setContentSize must be called first.
 */
public class AnyView extends AbsoluteLayout {

	protected float minZoomScale = 1.0f;
	protected float maxZoomScale = 1.0f;
	protected float zoomScale = 1.0f;
	
	private int touchSlop;
	private float lastX;
	private float lastY;
	
	private boolean dragging = false;
	protected Size contentSize = null;
	
	protected Rect zoomRect;
	protected Point center;

	protected final static float ZOOM_STEP = 1.5f;
	
	static public class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
		
		public Size() {}
		
		public Size(Size size) {
			this.width = size.width;
			this.height = size.height;
		}
	}
	
	public AnyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initAnyView(context);
	}
	
	public AnyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AnyView(Context context) {
		this(context, null);
	}
	
	private void initAnyView(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		center = new Point();
		zoomRect = new Rect();
	}

	/**
	 * The object is kept, not copied, and adjustContent later overwrites its width and height, so
	 * the caller's Size changes too.
	 */
	public void setContentSize(Size size) {
		this.contentSize = size;
	}
	
	public Size getContentSize() {
		return this.contentSize;
	}
	
	public void setMinZoomScale(float scale) {
		this.minZoomScale =  scale;
	}
	
	public void setMaxZoomScale(float scale) {
		this.maxZoomScale = scale;
	}
	
	public float getZoomScale() {
		return this.zoomScale;
	}
	
	/**
	 * A scale outside [min, max] is ignored. With the default range of 1 to 1, zoomIn and zoomOut
	 * do nothing. Example: range 1 to 2, zoomIn from 1.0 gives 1.5, but the next step (2.25) is
	 * rejected, so 2.0 is never reached. A step back to a limit can miss it by float rounding, so
	 * a scale within a ten-thousandth of a limit is taken as that limit.
	 */
	public void setZoomScale(float scale) {
		if (Math.abs(scale - this.minZoomScale) < this.minZoomScale * 1e-4f)
			scale = this.minZoomScale;
		if (Math.abs(scale - this.maxZoomScale) < this.maxZoomScale * 1e-4f)
			scale = this.maxZoomScale;
		if (scale < this.minZoomScale
		    || scale > this.maxZoomScale)
			return;
		this.performZoom(scale);
		super.scrollTo(this.zoomRect.left, this.zoomRect.top);
	}
	
	public void zoomIn() {
		setZoomScale(this.zoomScale * ZOOM_STEP);
	}
	
	public void zoomOut() {
		setZoomScale(this.zoomScale / ZOOM_STEP);
	}
	
	/**
	 * Order matters: computeCenter and adjustContent both read the old zoomScale, and
	 * computeBounds is the step that replaces it.
	 */
	protected void performZoom(float newScale) {
		/*
		 * 1. Determine the center point of the current view
		 * 2. Resize the content view to the new scale
		 * 3. Determine the bounds of the view at new scale and update the scale
		 */
		computeCenter();
		adjustContent(newScale);
		computeBounds(newScale, this.center);
	}
	
	private void computeCenter() {
		// View centre plus scroll, divided by the old scale. Example: width 480, scrollX 260,
		// scale 1.5 gives (240 + 260) / 1.5 = 333.
		this.center.x = this.viewToContentX((int) (this.getWidth() * 0.5f + this.getScrollX()));
		this.center.y = this.viewToContentY((int) (this.getHeight() * 0.5f + this.getScrollY()));
	}
	
	private void adjustContent(float newScale) {
		// The ratio is relative to the child's current size, so rounding errors build up over
		// repeated zooms.
		float factor = newScale / this.zoomScale;
		// Needs a first child whose layout params are AbsoluteLayout.LayoutParams, or the cast
		// below fails.
		View contentView = this.getChildAt(0);
		int contentViewWidthNew = Math.round(contentView.getWidth() * factor);
		int contentViewHeightNew = Math.round(contentView.getHeight() * factor);
		Log.d("AnyView.adjustContent", String.format("contentView set to %1$d, %2$d", contentViewWidthNew, contentViewHeightNew));
		LayoutParams params = (LayoutParams) contentView.getLayoutParams();
		params.width = contentViewWidthNew;
		params.height = contentViewHeightNew;
		contentView.setLayoutParams(params);
		contentView.layout(0, 0, contentViewWidthNew, contentViewHeightNew);
		// Keeps the content size at least as large as this view, so the scroll limits and
		// pinRectToView never go below zero.
		this.contentSize.width = Math.max(this.getWidth(), contentViewWidthNew);
		this.contentSize.height = Math.max(this.getHeight(), contentViewHeightNew);
	}
	
	private void computeBounds(float newScale, Point center) {
		// Example: center.x 333, new scale 2.25, width 480 gives 749 - 240 = 509.
		this.zoomRect.left = (int) ((center.x * newScale)
				                    - (this.getWidth() * 0.5f));
		this.zoomRect.top = (int) ((center.y * newScale)
				                   - (this.getHeight() * 0.5f));
		this.zoomRect.right = this.zoomRect.left + this.getWidth();
		this.zoomRect.bottom = this.zoomRect.top + this.getHeight();
		// Changes the passed rectangle in place and returns it.
		this.zoomRect = this.pinRectToView(zoomRect);
		this.zoomScale = newScale;
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Draw the child itself
		child.draw(canvas);
		// Draws the child at the canvas origin, ignoring its left and top, with no clip. Returning
		// false requests no further redraw.
		return false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		// Applied after the View's scroll translation, so scroll offsets stay in unscaled view
		// pixels.
		canvas.scale(this.zoomScale, this.zoomScale);
		this.setClipChildren(false);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	// Convert a dimension from view coordinates to content coordinates
	int viewToContentDimension(int d) {
		return Math.round(d / this.zoomScale);
	}

	// Convert an x-coordinate from view coordinates to content coordinates
	int viewToContentX(int x) {
		return this.viewToContentDimension(x);
	}

	// Convert a y-coordinate from view coordinates to content coordinates
	int viewToContentY(int y) {
		return this.viewToContentDimension(y);
	}

	// Convert a dimension from content coordinates to view coordinates
	int contentToViewDimension(int d) {
		return Math.round(d * this.zoomScale);
	}

	// Convert an x-coordinate from content coordinates to view coordinates
	int contentToViewX(int x) {
		return this.contentToViewDimension(x);
	}

	// Convert a y-coordinate from content coordinates to view coordinates
	int contentToViewY(int y) {
		return this.contentToViewDimension(y);
	}

	// Convert a rectangle from content coordinates to view coordinates
	Rect contentToViewRect(Rect r) {
		return new Rect(
				contentToViewX(r.left),
				contentToViewY(r.top),
				contentToViewX(r.right),
				contentToViewY(r.bottom));
	}

	/**
	 * Clamps left and top to zero first. It then shifts the rectangle back when it overruns the
	 * content. Example: content 1000, view 480, left 600 gives right 1080, so left becomes 520.
	 */
	Rect pinRectToView(Rect rect) {
		final int width = this.contentSize.width;
		final int height = this.contentSize.height;
		if (rect.left < 0)
			rect.left = 0;
		if (rect.top < 0)
			rect.top = 0;
		if (rect.right > width)
			rect.left = width - this.getWidth();
		if (rect.bottom > height)
			rect.top = height - this.getHeight();
		rect.right = rect.left + this.getWidth();
		rect.bottom = rect.top + this.getHeight();
		return rect;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * Intercept the touch stream once the pointer has moved beyond the touch slop,
		 * so that the drag scrolls this view instead of its children.
		 */
		final int action = ev.getAction();
		// Once a drag has started, every move is taken without checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE) && (this.dragging)) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.lastX = x;
			this.lastY = y;
			this.dragging = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance is measured from the down point, because lastX and lastY are not updated on
			// move here.
			final int xDiff = (int) Math.abs(x - this.lastX);
			final int yDiff = (int) Math.abs(y - this.lastY);
			if (xDiff > this.touchSlop || yDiff > this.touchSlop) {
				this.dragging = true;
			}
			break;
		}
		return this.dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		final float x = ev.getX();
		final float y = ev.getY();
		boolean edgeFlags = false;
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// A down event that touches a screen edge returns false, so this view gets nothing
			// more from that gesture.
			edgeFlags = ev.getEdgeFlags() != 0;
		}
		if (edgeFlags)
			return result;
		if (ev.getPointerCount() > 1) {
			return result;
		}
		result = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.lastX = x;
			this.lastY = y;
			break;
		case MotionEvent.ACTION_MOVE: {
			// Moving the finger left gives a positive value, which scrolls the content right.
			int xDiff = (int) (this.lastX - x);
			int yDiff = (int) (this.lastY - y);
			this.lastX = x;
			this.lastY = y;
			// Example: a 10 px drag at scale 2 scrolls 20 px.
			xDiff = this.contentToViewX(xDiff);
			yDiff = this.contentToViewY(yDiff);
			// Keeps scrollX within 0 and contentSize.width minus the view width. Example: content
			// 1200, view 480, scrollX 700, step 50 gives a limit of 20.
			if (xDiff < 0) {
				if (this.getScrollX() <= 0) {
					xDiff = 0;
				}
				else if (this.getScrollX() + xDiff < 0) {
					xDiff = -this.getScrollX();
				}
			}
			else if (xDiff > 0) {
				int width = this.getWidth();
				int delta = this.contentSize.width - width - this.getScrollX();
				if (delta >=0)
					xDiff = Math.min(delta, xDiff);
				else
					xDiff = 0;
			}
			if (yDiff < 0) {
				if (this.getScrollY() <= 0) {
					yDiff = 0;
				}
				else if (this.getScrollY() + yDiff <= 0) {
					yDiff = -this.getScrollY();
				}
			}
			else if (yDiff > 0) {
				int height = this.getHeight();
				int delta = this.contentSize.height - this.getScrollY() - height;
				if (delta >= 0)
					yDiff = Math.min(delta, yDiff);
				else
					yDiff = 0;
			}
			this.scrollBy(xDiff, yDiff);
			break;
		}
		}
		return result;
	}

}
