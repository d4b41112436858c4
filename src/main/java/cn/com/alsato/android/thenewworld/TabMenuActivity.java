package cn.com.alsato.android.thenewworld;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the three info tabs. Each tab sets currentId to its layout; the options menu switches to
 * another tab and leaves the current one alone.
 */
public class TabMenuActivity extends SpecActivity {

	/** Layout of the tab on screen; also the id of its menu item. */
	protected int currentId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.layout.info_center, 0, R.string.menu_info).setIcon(R.drawable.tabinfoicon);
		menu.add(0, R.layout.metro_info, 1, R.string.menu_metro).setIcon(R.drawable.tabmetroicon);
		menu.add(0, R.layout.taxicard, 2, R.string.menu_taxi).setIcon(R.drawable.tabtaxiicon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == currentId) {
			return true;
		}
		String screen;
		if (id == R.layout.info_center) {
			screen = "InfoCenterActivity";
		} else if (id == R.layout.metro_info) {
			screen = "MetroInfoActivity";
		} else if (id == R.layout.taxicard) {
			screen = "TaxiInfoActivity";
		} else {
			return super.onOptionsItemSelected(item);
		}
		startActivity(MapApplication.createIntent(screen));
		finish();
		return true;
	}
}
