package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the map library's overlay: something MapView draws above its map.
 */
public abstract class Overlay {

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}
}
