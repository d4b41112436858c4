package com.google.android.maps;

/**
 * Stand-in for the map library's controller: moves and zooms its MapView at once, without
 * animation.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	/** Zooms to the closest level at which both spans, in microdegrees, fit the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (latSpanE6 * mapView.pixelsPerMicroDegree(zoom) > mapView.getHeight()
						|| lonSpanE6 * mapView.pixelsPerMicroDegree(zoom) > mapView.getWidth())) {
			zoom--;
		}
		mapView.setZoom(zoom);
	}
}
