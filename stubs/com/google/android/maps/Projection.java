package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the map library's projection: turns a GeoPoint into view pixels.
 */
public interface Projection {

	Point toPixels(GeoPoint in, Point out);
}
