/*
 * Robolectric tests of the position map screen, opened through child 4 of the city map's root
 * frame on a two-hour trip. The screen starts with a single overlay that keeps a fixed pin in
 * view. The location button adds the device position as a second overlay and fits both pins on
 * screen. With every provider off, it instead shows a toast and opens the location settings.
 * onScreen projects a point to pixels and checks it against the map view's bounds.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PositionMapTest {

	/**
	 * GeoPoint takes microdegrees, latitude first.
	 */
	private static final GeoPoint FIXED_PIN = new GeoPoint(31222000, 121474000);

	private static ActivityController<PositionMapActivity> openPositionMap() {
		CityMapActivity map = CityMapTest.openMap(R.id.twoHours).get();
		CityMapTest.root(map).getChildAt(4).performClick();
		return Robolectric.buildActivity(PositionMapActivity.class,
				shadowOf(map).getNextStartedActivity()).setup();
	}

	private static boolean onScreen(MapView mapView, GeoPoint point) {
		Point pixel = mapView.getProjection().toPixels(point, null);
		return new Rect(0, 0, mapView.getWidth(), mapView.getHeight()).contains(pixel.x, pixel.y);
	}

	@Test
	public void locationButtonAddsMyPositionAndFitsBothPins() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix at 31.0, 121.0 degrees is simulated before the screen opens; in microdegrees
		// that is the mine point below, 31000000 and 121000000.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.0);
		here.setLongitude(121.0);
		shadowOf(lm).simulateLocation(here);
		ActivityController<PositionMapActivity> controller = openPositionMap();
		PositionMapActivity activity = controller.get();
		MapView mapView = (MapView) activity.findViewById(R.id.google_map_view);
		assertEquals(1, mapView.getOverlays().size());
		GeoPoint mine = new GeoPoint(31000000, 121000000);
		// Before the button is pressed, only the fixed pin is in view.
		assertTrue(onScreen(mapView, FIXED_PIN) && !onScreen(mapView, mine));

		activity.findViewById(R.id.location_btn).performClick();
		assertEquals(2, mapView.getOverlays().size());
		assertTrue(onScreen(mapView, FIXED_PIN) && onScreen(mapView, mine));
		// The waiting indicator is visible after the button press.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.locate_waiting).getVisibility());
		controller.pause().stop().destroy();
		// Tearing the activity down must leave no location update listener registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withoutProviderLocationButtonToastsAndOpensLocationSettings() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled, so the button finds none to use.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		PositionMapActivity activity = openPositionMap().get();
		activity.findViewById(R.id.location_btn).performClick();

		assertEquals(activity.getString(R.string.google_map_loc_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
		// In this case no position overlay is added.
		assertEquals(1, ((MapView) activity.findViewById(R.id.google_map_view)).getOverlays().size());
	}
}
