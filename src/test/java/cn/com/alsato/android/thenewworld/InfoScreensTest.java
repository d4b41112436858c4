/*
 * Robolectric tests of the information screens, each reached from the start screen or from the
 * map's sliding menu on a two-hour trip, using CityMapTest's helpers. Web pages are checked by the
 * last URL their WebView loaded. Text screens are checked through shownText, which walks the
 * content view tree and joins the text of each TextView with newlines. The metro test writes its
 * own tile bitmaps to external storage before the screen opens.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	/** All text shown in the activity's content. */
	static String shownText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.findViewById(android.R.id.content), text);
		return text.toString();
	}

	/**
	 * Depth-first: a TextView is taken whole and not searched further, other groups are walked
	 * child by child, and leaf views of other kinds add nothing.
	 */
	private static void collectText(View view, StringBuilder text) {
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static String loadedUrl(Activity activity, int webViewId) {
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
	}

	/**
	 * Each call opens a fresh map, so every screen starts from the same state.
	 */
	private static <T extends Activity> ActivityController<T> fromMenu(int item, Class<T> screen) {
		return CityMapTest.fromMenu(CityMapTest.openMap(R.id.twoHours).get(), item, screen);
	}

	@Test
	public void infoButtonAndGuideItemOpenTheAboutPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.infoButton).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/about.html", loadedUrl(about, R.id.about_webview));

		// Guide in the map menu opens the same about page as the start screen's info button.
		about = fromMenu(R.id.menuGuideItem, AboutActivity.class).get();
		assertEquals("file:///android_asset/about.html", loadedUrl(about, R.id.about_webview));
	}

	@Test
	public void aboutUsOpensInfoCenterWhoseMenuSwitchesToOtherTabsOnly() {
		InfoCenterActivity info = fromMenu(R.id.menuAboutItem, InfoCenterActivity.class).get();
		assertEquals("file:///android_asset/about.html", loadedUrl(info, R.id.infocenter_webview));

		// Picking the tab already shown starts nothing and keeps this screen open. Picking another
		// tab finishes this one and starts that tab.
		shadowOf(info).clickMenuItem(R.layout.info_center);
		assertNull(shadowOf(info).getNextStartedActivity());
		assertFalse(info.isFinishing());

		shadowOf(info).clickMenuItem(R.layout.taxicard);
		assertTrue(info.isFinishing());
		TaxiInfoActivity taxi = Robolectric.buildActivity(TaxiInfoActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		// The taxi screen's content is the card image, the first child of the content frame.
		ImageView card = (ImageView) ((ViewGroup) taxi.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.taxicard, shadowOf(card.getDrawable()).getCreatedFromResId());

		shadowOf(taxi).clickMenuItem(R.layout.metro_info);
		assertEquals(MetroInfoActivity.class.getName(),
				shadowOf(taxi).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void transportItemShowsMetroTilesFromExternalStorageAndZooms() throws Exception {
		File dir = new File(MapApplication.getResourceDirectoryNameOnExternalStorage());
		// mkdirs returns true only when it creates the directory, so this asserts that no tiles
		// from an earlier run are present.
		assertTrue(dir.mkdirs());
		// Writes a grid of 4 rows by 6 columns of blank 256-pixel PNG tiles, named by the metro_1
		// prefix, the row and the column.
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 6; col++) {
				try (FileOutputStream out = new FileOutputStream(new File(dir, "metro_1_" + row + "_" + col + ".png"))) {
					Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
		ActivityController<MetroInfoActivity> controller = fromMenu(R.id.menuTransportItem, MetroInfoActivity.class);
		controller.windowFocusChanged(true);
		MetroInfoActivity metro = controller.get();
		ViewGroup tiles = (ViewGroup) metro.metroView.getChildAt(0);
		assertTrue(tiles.getChildCount() > 0);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			assertNotNull(((ImageView) tiles.getChildAt(i)).getDrawable());
		}
		// Each tile file is closed once it is read.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			// Each open file descriptor of this process is a symbolic link under /proc/self/fd.
			// Any link that resolves inside the tile directory means a tile stream was left open;
			// links that cannot be read count as no match.
			Path tileDir = dir.getCanonicalFile().toPath();
			assertFalse(open.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(tileDir);
				} catch (IOException e) {
					return false;
				}
			}));
		}

		float scale = metro.metroView.getZoomScale();
		metro.findViewById(R.id.zoomIn).performClick();
		// Unlike the city map, a metro zoom step is a plain factor of 1.5 with no halving.
		assertEquals(scale * 1.5f, metro.metroView.getZoomScale(), 0.001f);
		metro.findViewById(R.id.zoomOut).performClick();
		assertEquals(scale, metro.metroView.getZoomScale(), 0.001f);
	}

	@Test
	public void helpAndMoreItemsShowTheirPages() {
		HelpInfoActivity help = fromMenu(R.id.menuHelpItem, HelpInfoActivity.class).get();
		assertTrue(shownText(help).contains("Pick a trip on the start screen"));

		MoreInfoActivity more = fromMenu(R.id.menuMoreItem, MoreInfoActivity.class).get();
		assertEquals("file:///android_asset/more.html", loadedUrl(more, R.id.more_info_web));
	}
}
