/*
 * Robolectric tests of the search screen for its three entry actions. ACTION_SEARCH with a query
 * lists matching attractions, ACTION_VIEW with a point index as data locates that point, and
 * ACTION_MAIN shows the group menu. A pick leads to a locate intent for CityMapActivity. deliver
 * hands it to an already running map through newIntent and refocuses the map, which then prompts
 * the point. Rows that are not map points open WebActivity pages.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private static Intent intent(String action) {
		// createIntent with the screen's simple class name addresses SearchActivity; only the
		// action differs between tests.
		Intent intent = MapApplication.createIntent("SearchActivity");
		intent.setAction(action);
		return intent;
	}

	private static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Hands the locate intent to the running map, as singleTask does, and gives it focus again. */
	private static void deliver(ActivityController<CityMapActivity> map, Intent locate) {
		assertEquals(CityMapActivity.class.getName(), locate.getComponent().getClassName());
		map.newIntent(locate).windowFocusChanged(false).windowFocusChanged(true);
	}

	@Test
	public void keywordListsItsAttractionsAndTapLocatesOneOnTheMap() {
		ActivityController<CityMapActivity> map = CityMapTest.openMap(R.id.twoHours);
		// The query HALL in capitals still matches Great Hall, so matching ignores case here; two
		// attractions match.
		Intent search = intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HALL");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		ListView results = list(activity, R.id.list_attraction);
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Great Hall", results.getAdapter().getItem(0).toString());

		shadowOf(results).performItemClick(0);
		// Picking a result finishes the search screen and starts the locate intent.
		assertTrue(activity.isFinishing());
		deliver(map, shadowOf(activity).getNextStartedActivity());
		assertEquals("Great Hall", CityMapTest.promptName(map.get()).getText().toString());
		// Pins are looked up by the type constants.
		assertEquals(R.drawable.infor_store, InfoPointManager.getImageResource(InfoPointManager.INFOPOINT_TYPE_STORE));
		assertEquals(R.drawable.infor_restroom, InfoPointManager.getImageResource(InfoPointManager.INFOPOINT_TYPE_RESTROOM));
	}

	@Test
	public void viewIntentWithIndexLocatesThatPoint() {
		ActivityController<CityMapActivity> map = CityMapTest.openMap(R.id.sixHours);
		// The data URI is the bare index 7, which on the six-hour trip is the Museum.
		Intent view = intent(Intent.ACTION_VIEW).setData(Uri.parse("7"));
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, view).setup().get();
		deliver(map, shadowOf(activity).getNextStartedActivity());
		assertEquals("Museum", CityMapTest.promptName(map.get()).getText().toString());
	}

	@Test
	public void groupRowListsItsAttractionsAndTapLocatesOne() {
		ActivityController<CityMapActivity> map = CityMapTest.openMap(R.id.fourHours);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				intent(Intent.ACTION_MAIN)).setup().get();
		// Row 2 of the main list is a group row. It starts AttractionActivity for that group,
		// whose four rows include Old Library at position 2.
		shadowOf(list(activity, R.id.list_attraction)).performItemClick(2);
		Intent group = shadowOf(activity).getNextStartedActivity();
		AttractionActivity attractions = Robolectric.buildActivity(AttractionActivity.class, group).setup().get();
		ListView rows = list(attractions, R.id.list_attraction);
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("Old Library", rows.getAdapter().getItem(2).toString());

		shadowOf(rows).performItemClick(2);
		deliver(map, shadowOf(attractions).getNextStartedActivity());
		assertEquals("Old Library", CityMapTest.promptName(map.get()).getText().toString());
	}

	@Test
	public void exhibitionRowAndLongPressOpenPagesWithoutAPointOfTheMap() {
		SearchActivity menu = Robolectric.buildActivity(SearchActivity.class,
				intent(Intent.ACTION_MAIN)).setup().get();
		// No map is opened in this test: row 0 and the long press lead to web pages, not to a
		// locate intent.
		shadowOf(list(menu, R.id.list_attraction)).performItemClick(0);
		WebActivity exhibition = Robolectric.buildActivity(WebActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/exhibition.html",
				shadowOf((WebView) exhibition.findViewById(R.id.webView)).getLastLoadedUrl());

		Intent search = intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lake");
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		ListView list = list(results, R.id.list_attraction);
		// The long-click listener is called directly with a null view; on the first result it
		// opens that point's page instead of locating it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		WebActivity page = Robolectric.buildActivity(WebActivity.class,
				shadowOf(results).getNextStartedActivity()).setup().get();
		assertEquals("Lake Pavilion", ((TextView) page.findViewById(R.id.htmlTitle)).getText().toString());
		assertEquals("file:///android_asset/lake_pavilion.html",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
