package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map library's MapView; the map renderer and its tile server can't be had here.
 * It keeps a centre and a zoom level, projects GeoPoints linearly around the centre (the world's
 * 360 degrees span 256 * 2^zoom pixels) and draws a plain background with its overlays on top.
 */
public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = pixelsPerMicroDegree(zoomLevel);
			out.x = getWidth() / 2
					+ (int) Math.round((in.getLongitudeE6() - mapCenter.getLongitudeE6()) * scale);
			out.y = getHeight() / 2
					- (int) Math.round((in.getLatitudeE6() - mapCenter.getLatitudeE6()) * scale);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	static double pixelsPerMicroDegree(int zoom) {
		return 256.0 * (1 << zoom) / 360000000.0;
	}

	int setZoom(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		mapCenter = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}
}
