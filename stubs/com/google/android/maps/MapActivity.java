package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the map library's activity base; the map renderer and map server can't be had
 * here. It is a plain Activity that asks its subclass whether a route is shown.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
