/*
 * Robolectric tests of the settings screen, opened from the map menu. Choices in its lists are
 * written to shared preferences when the activity pauses, and the map shows them after it loses
 * and regains focus. The Weibo list has rows for a user name and a password, each with a title and
 * an input, and a row that opens help. Saving a new user name empties the cached friend list.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private static ActivityController<SettingActivity> openSettings(CityMapActivity map) {
		return CityMapTest.fromMenu(map, R.id.menuSettingItem, SettingActivity.class);
	}

	@Test
	public void typesAndTripAreStoredOnPauseAndShownWhenTheMapHasFocusAgain() {
		ActivityController<CityMapActivity> map = CityMapTest.openMap(R.id.fourHours);
		ActivityController<SettingActivity> controller = openSettings(map.get());
		SettingActivity settings = controller.get();
		ListView types = (ListView) settings.findViewById(R.id.list_infopoint_type);
		ListView modes = (ListView) settings.findViewById(R.id.list_mode);
		// With nothing chosen yet, only the first point type is checked. The mode list selects row
		// 1, the four-hour trip picked on the start screen.
		assertTrue(types.isItemChecked(0) && !types.isItemChecked(1) && !types.isItemChecked(2));
		assertEquals(1, modes.getCheckedItemPosition());

		// Type row 1 is checked, type row 2 is checked and unchecked again, and mode row 2 is
		// picked.
		shadowOf(types).performItemClick(1);
		shadowOf(types).performItemClick(2);
		shadowOf(types).performItemClick(2);
		shadowOf(modes).performItemClick(2);
		controller.pause();
		SharedPreferences prefs = MapApplication.getSharedPreferences();
		// Type flags form a bit mask: row 0 is bit 1 and row 1 is bit 2, so these two checked rows
		// store 1 | 2 = 3, with row 2's bit clear.
		assertEquals(1 | 2, prefs.getInt(MapApplication.PREF_INFOPOINT_TYPE, 0));
		// Mode row 2 stores 6, the six-hour trip.
		assertEquals(6, prefs.getInt(MapApplication.PREF_TRIP_MODE, 0));

		map.windowFocusChanged(false).windowFocusChanged(true);
		List<String> shown = CityMapTest.shownTitles(map.get());
		// The map now shows the six-hour trip's points, and Restroom is expected to be hidden
		// under the new type selection.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Tea House", "Museum")));
		assertFalse(shown.toString(), shown.contains("Restroom"));
	}

	@Test
	public void weiboRowsAreTitledAndHelpRowOpensWeiboHelp() {
		SettingActivity settings = openSettings(CityMapTest.openMap(R.id.twoHours).get()).get();
		ListView rows = (ListView) settings.findViewById(R.id.list_weibo_cfg);
		// Rows 1 and 2 carry the user name and password titles; row 3 is the help entry.
		assertEquals(settings.getString(R.string.setting_user_name),
				((TextView) rows.getChildAt(1).findViewById(R.id.cfg_title)).getText().toString());
		assertEquals(settings.getString(R.string.setting_passwd),
				((TextView) rows.getChildAt(2).findViewById(R.id.cfg_title)).getText().toString());
		// The list is tall enough for every row and the dividers between them.
		assertTrue(rows.getChildAt(3).getBottom() <= rows.getHeight());
		// A row made for the user name is not handed back for the password.
		View reused = rows.getAdapter().getView(2, rows.getChildAt(1), rows);
		assertEquals(settings.getString(R.string.setting_passwd),
				((TextView) reused.findViewById(R.id.cfg_title)).getText().toString());

		// The help row at index 3 starts the Weibo help screen.
		shadowOf(rows).performItemClick(3);
		WeiboHelpActivity help = Robolectric.buildActivity(WeiboHelpActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertTrue(InfoScreensTest.shownText(help).contains("Weibo user name and password"));
	}

	@Test
	public void newUserNameEmptiesTheCachedFriendListOnPause() {
		ActivityController<SettingActivity> controller = openSettings(CityMapTest.openMap(R.id.twoHours).get());
		// A friend list is saved first so that its emptying can be seen.
		MapApplication.saveFriendDataToFile(new ArrayList<CharSequence>(Arrays.asList("friend")));
		ListView rows = (ListView) controller.get().findViewById(R.id.list_weibo_cfg);
		((EditText) rows.getChildAt(1).findViewById(R.id.cfg_input)).setText("someone");
		((EditText) rows.getChildAt(2).findViewById(R.id.cfg_input)).setText("secret");
		// Pausing stores both inputs and, since the user name differs from the stored one, empties
		// the friend file.
		controller.pause();

		SharedPreferences prefs = MapApplication.getSharedPreferences();
		assertEquals("someone", prefs.getString(MapApplication.PREF_USER_NAME, ""));
		assertEquals("secret", prefs.getString(MapApplication.PREF_PASSWD, ""));
		assertTrue(MapApplication.readFriendsDataFromFile().isEmpty());
	}
}
