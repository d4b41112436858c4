/*
 * Robolectric test of the start screen: choosing the four-hour trip swaps the prompt text and the
 * route image, and Go stores trip mode 4 in the shared preferences and starts the city map.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void fourHoursSwapsRouteAndGoStoresModeAndOpensMap() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		((RadioButton) activity.findViewById(R.id.fourHours)).performClick();
		assertEquals(activity.getString(R.string.four_trip_desc),
				((TextView) activity.findViewById(R.id.start_prompt_text)).getText().toString());
		ImageView route = (ImageView) activity.findViewById(R.id.routemapImageView);
		assertEquals(R.drawable.routemap1, shadowOf(route.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.goon).performClick();
		// The four-hour trip stores mode 4. Reading with a default of 0 makes a missing write fail
		// the check.
		assertEquals(4, MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE, 0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CityMapActivity.class.getName(), next.getComponent().getClassName());
	}
}
