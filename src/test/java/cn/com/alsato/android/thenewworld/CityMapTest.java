/*
 * Robolectric tests of the city map screen, opened from the start screen. openMap clicks a trip
 * and Go on the main activity, builds the map activity from the intent that click started, gives
 * it window focus and runs queued main-looper work. The other helpers reach the map's parts by
 * child position in the mapRoot frame: 0 is the map view, 1 the point layer, 2 the zoom buttons, 3
 * the camera button, 4 the position button and 5 the menu button. Markers are found through the
 * PointInfoDTO kept in each layer child's tag. The other test classes reuse these helpers.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CityMapTest {

	/** Starts the app, picks the trip whose radio button is given, presses Go and shows the map. */
	static ActivityController<CityMapActivity> openMap(int tripButton) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(tripButton).performClick();
		main.findViewById(R.id.goon).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<CityMapActivity> map = Robolectric.buildActivity(CityMapActivity.class, intent).setup();
		// Focus is given and pending main-looper tasks run, so the map is in its on-screen state
		// before any test inspects it.
		map.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** Opens the map's sliding menu, taps the item and builds the screen it starts. */
	static <T extends Activity> ActivityController<T> fromMenu(CityMapActivity map, int item, Class<T> screen) {
		// Child 5 is the menu button, so the sliding menu is open before its item is tapped.
		root(map).getChildAt(5).performClick();
		map.findViewById(item).performClick();
		return Robolectric.buildActivity(screen, shadowOf(map).getNextStartedActivity()).setup();
	}

	static FrameLayout root(CityMapActivity map) {
		return (FrameLayout) map.findViewById(R.id.mapRoot);
	}

	static CityMapView mapView(CityMapActivity map) {
		// The map view's own first child is the container of tile images that the tests count and
		// click.
		return (CityMapView) root(map).getChildAt(0);
	}

	static InfoPointLayer layer(CityMapActivity map) {
		return (InfoPointLayer) root(map).getChildAt(1);
	}

	/** The marker of the point with this title in the layer, or null. */
	static TextView marker(CityMapActivity map, String title) {
		// Scans the layer's children in order and returns the first whose tag is a point with an
		// equal title. The prompt and any other child without such a tag is skipped.
		InfoPointLayer layer = layer(map);
		for (int i = 0; i < layer.getChildCount(); i++) {
			Object tag = layer.getChildAt(i).getTag();
			if (tag instanceof PointInfoDTO && title.equals(((PointInfoDTO) tag).title)) {
				return (TextView) layer.getChildAt(i);
			}
		}
		return null;
	}

	static List<String> shownTitles(CityMapActivity map) {
		// Titles come in child order and hold only what the layer shows now, not the trip's full
		// route.
		List<String> titles = new ArrayList<String>();
		InfoPointLayer layer = layer(map);
		for (int i = 0; i < layer.getChildCount(); i++) {
			Object tag = layer.getChildAt(i).getTag();
			if (tag instanceof PointInfoDTO) {
				titles.add(((PointInfoDTO) tag).title);
			}
		}
		return titles;
	}

	static TextView promptName(CityMapActivity map) {
		View name = layer(map).findViewById(R.id.prompt_name);
		// Gives null both when there is no prompt view and when it is hidden, so one null check
		// covers both.
		return name != null && name.isShown() ? (TextView) name : null;
	}

	@Test
	public void mapShowsTilesAndTripMarkersZoomsDragsAndPromptsOnTap() {
		// The four-hour trip is picked, so only that trip's markers are expected.
		CityMapActivity map = openMap(R.id.fourHours).get();
		CityMapView mapView = mapView(map);
		ViewGroup tiles = (ViewGroup) mapView.getChildAt(0);
		assertTrue(tiles.getChildCount() > 0);

		List<String> shown = shownTitles(map);
		assertTrue(shown.toString(), shown.contains("Old Library") && shown.contains("Visitor Center"));
		// The trip's first attraction is its start, the last its end, the others are numbered.
		assertEquals(R.drawable.poistartbg, shadowOf(marker(map, "South Gate").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.poiendbg, shadowOf(marker(map, "Garden Court").getBackground()).getCreatedFromResId());
		// Markers between the start and the end carry their place on the route as text; Old
		// Library shows 4.
		assertEquals("4", marker(map, "Old Library").getText().toString());
		// Points of other trips, such as these two of the six-hour trip, are not drawn.
		assertTrue(shown.toString(), !shown.contains("Lake Pavilion") && !shown.contains("Tea House"));

		// Tapping a marker shows the prompt with the point's name and, since this point has a
		// page, a visible detail button.
		marker(map, "Old Library").performClick();
		assertEquals("Old Library", promptName(map).getText().toString());
		assertEquals(View.VISIBLE, layer(map).findViewById(R.id.prompt_detail).getVisibility());

		// Each step is 1.5; crossing a power of two switches to the next tile level and halves the
		// scale.
		float scale = mapView.getZoomScale();
		int overviewTiles = tiles.getChildCount();
		ZoomButtons zoom = (ZoomButtons) root(map).getChildAt(2);
		zoom.findViewById(R.id.zoomIn).performClick();
		float zoomedIn = mapView.getZoomScale();
		// Worked numbers: with s the overview scale, one step gives 1.5s, which the next tile
		// level halves to 0.75s.
		assertEquals(scale * 1.5f / 2, zoomedIn, 0.001f);
		// Zooming back out reaches the overview's scale and tile level despite float rounding.
		zoom.findViewById(R.id.zoomOut).performClick();
		// The tolerance is zero: the scale has to equal the overview's exactly, not just
		// approximately.
		assertEquals(scale, mapView.getZoomScale(), 0f);
		assertEquals(overviewTiles, tiles.getChildCount());
		// In, in, out has to land on the same scale as a single step in, within rounding.
		zoom.findViewById(R.id.zoomIn).performClick();
		zoom.findViewById(R.id.zoomIn).performClick();
		zoom.findViewById(R.id.zoomOut).performClick();
		assertEquals(zoomedIn, mapView.getZoomScale(), 0.001f);
		// Every tile image on the new level has a drawable loaded.
		for (int i = 0; i < tiles.getChildCount(); i++) {
			assertNotNull(((android.widget.ImageView) tiles.getChildAt(i)).getDrawable());
		}

		// Widening the finger gap from 60 to 100 pixels counts as one more zoom-in step:
		// multiplied by 1.5 and halved again.
		pinch(tiles, 60, 100);
		assertEquals(zoomedIn * 1.5f / 2, mapView.getZoomScale(), 0.001f);

		int scrollX = mapView.getScrollX();
		drag(mapView, 200, 200, 150, 200);
		// Dragging 50 pixels left raises scrollX by 50 times the zoom scale, rounded; at scale 0.5
		// that is 25.
		assertEquals(scrollX + Math.round(50 * mapView.getZoomScale()), mapView.getScrollX());
	}

	/** Down, a move past the touch slop (taken by the map), then the move that scrolls. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// All four events share down time t and step the event time by 10 ms, so they form one
		// gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX + 20, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Two fingers on the map, first apart by one gap, then by the other. */
	private static void pinch(View view, float fromGap, float toGap) {
		// Only two-pointer ACTION_MOVE events are sent, with no pointer-down events, and the test
		// expects that to be enough for a zoom.
		view.dispatchTouchEvent(twoFingers(100, 100 + fromGap));
		view.dispatchTouchEvent(twoFingers(100, 100 + toGap));
	}

	private static MotionEvent twoFingers(float x0, float x1) {
		// Pointers 0 and 1 sit on the row y=100 at x0 and x1. After the coordinates, the obtain
		// call passes zero meta state, zero button state, precision 1 on both axes, and zero for
		// device id, edge flags, source and flags.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 100;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void detailButtonOpensPointPageWhoseSwitchMarksItVisited() {
		// The detail button of a point with a page starts WebActivity with the point's title and
		// its asset page. The visited switch there turns its image from off to on.
		CityMapActivity map = openMap(R.id.sixHours).get();
		marker(map, "Lake Pavilion").performClick();
		layer(map).findViewById(R.id.prompt_detail).performClick();

		Intent intent = shadowOf(map).getNextStartedActivity();
		WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("Lake Pavilion", ((TextView) page.findViewById(R.id.htmlTitle)).getText().toString());
		assertEquals("file:///android_asset/lake_pavilion.html",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		View visited = page.findViewById(R.id.visited_switch);
		assertEquals(R.drawable.visitedswitchoff,
				shadowOf(((android.widget.ImageView) visited).getDrawable()).getCreatedFromResId());
		visited.performClick();
		assertEquals(R.drawable.visitedswitchon,
				shadowOf(((android.widget.ImageView) visited).getDrawable()).getCreatedFromResId());

		// After a refresh, the point is expected to have its visited flag set and the visited
		// background on its marker view.
		mapView(map).refresh();
		PointInfoDTO pavilion = (PointInfoDTO) marker(map, "Lake Pavilion").getTag();
		assertTrue(pavilion.visitedFlag);
		assertEquals(R.drawable.poivisitedbg, shadowOf(pavilion.view.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pointWithoutPageHasNoDetailButtonAndTappingTheMapHidesThePrompt() {
		// Ticket Office, on the two-hour trip, has no page, so its prompt hides the detail button.
		CityMapActivity map = openMap(R.id.twoHours).get();
		marker(map, "Ticket Office").performClick();
		assertEquals("Ticket Office", promptName(map).getText().toString());
		assertEquals(View.GONE, layer(map).findViewById(R.id.prompt_detail).getVisibility());
		// The prompt sits above the arrow, which sits on top of the marker.
		View prompt = (View) promptName(map).getParent();
		int markerTop = ((AbsoluteLayout.LayoutParams) marker(map, "Ticket Office").getLayoutParams()).y;
		int promptTop = ((AbsoluteLayout.LayoutParams) prompt.getLayoutParams()).y;
		// Worked layout: the prompt's bottom, its top y plus its measured height, equals the
		// marker's top minus PROMPT_DOWN_HEIGHT, the room kept for the arrow.
		assertEquals(markerTop - InfoPointLayer.PROMPT_DOWN_HEIGHT, promptTop + prompt.getMeasuredHeight());

		// Clicking the tile container, the map view's first child, is expected to hide the prompt.
		mapView(map).getChildAt(0).performClick();
		assertNull(promptName(map));
	}

	@Test
	public void cameraButtonFiresStillImageCamera() {
		CityMapActivity map = openMap(R.id.twoHours).get();
		// Child 3 of the map root is the camera button.
		root(map).getChildAt(3).performClick();
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
				shadowOf(map).getNextStartedActivity().getAction());
	}

	@Test
	public void menuButtonOpensMenuWhoseItemsStartTheirScreensAndCloseCloses() {
		CityMapActivity map = openMap(R.id.twoHours).get();
		View menuButton = root(map).getChildAt(5);
		View content = map.findViewById(R.id.menuContent);
		// Items and screens are parallel arrays: the item at each index has to start the screen
		// class at the same index. Guide leads to AboutActivity and About us to
		// InfoCenterActivity.
		int[] items = { R.id.menuSettingItem, R.id.menuGuideItem, R.id.menuPoiItem, R.id.menuHelpItem,
				R.id.weiboItem, R.id.menuAboutItem, R.id.menuMoreItem, R.id.menuTransportItem };
		Class<?>[] screens = { SettingActivity.class, AboutActivity.class, PointListActivity.class,
				HelpInfoActivity.class, WeiboActivity.class, InfoCenterActivity.class,
				MoreInfoActivity.class, MetroInfoActivity.class };
		for (int i = 0; i < items.length; i++) {
			// Every item but About us closes the menu first.
			if (content.getVisibility() == View.GONE) {
				menuButton.performClick();
			}
			assertEquals(View.VISIBLE, content.getVisibility());
			map.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
		menuButton.performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		// The close icon hides the menu content again.
		map.findViewById(R.id.close_icon).performClick();
		assertEquals(View.GONE, content.getVisibility());

		// Declared in a layout, the menu is built as the inflater does it, without a button.
		SlidingMenu declared = new SlidingMenu(map, Robolectric.buildAttributeSet().build());
		LayoutInflater.from(map).inflate(R.layout.menu, declared, true);
		// Inflating into an existing root does not run that root's onFinishInflate, so the test
		// calls it itself, as an inflater would after building a declared view.
		declared.onFinishInflate();
		declared.findViewById(R.id.menuSettingItem).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pointListFiltersTripAttractionsAndPickCentresMapOnIt() {
		// The four-hour trip's point list holds six rows. Typing Old filters it to one, and
		// picking that row finishes the list.
		ActivityController<CityMapActivity> controller = openMap(R.id.fourHours);
		CityMapActivity map = controller.get();
		PointListActivity list = fromMenu(map, R.id.menuPoiItem, PointListActivity.class).get();
		ListView points = (ListView) list.findViewById(R.id.point_list);
		assertEquals(6, points.getAdapter().getCount());

		((EditText) list.findViewById(R.id.search_text)).setText("Old");
		assertEquals(1, points.getAdapter().getCount());
		shadowOf(points).performItemClick(0);
		assertTrue(list.isFinishing());

		// After losing and regaining focus, the map is expected to prompt the picked point and
		// scroll so that its current location lies inside the visible drawing rect.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals("Old Library", promptName(map).getText().toString());
		PointInfoDTO library = (PointInfoDTO) marker(map, "Old Library").getTag();
		Rect shown = new Rect();
		mapView(map).getDrawingRect(shown);
		assertTrue(shown.contains(library.curLoc.x, library.curLoc.y));
	}
}
