/*
 * Shows one list that starts as a fixed sub-menu and is swapped for info-point search results when
 * the activity is launched with a search intent. A view intent carrying a numeric index skips the
 * list and jumps straight to locating that info point on the map. Sub-menu taps open either the
 * exhibition web page or the attraction screen for a group. Result taps locate the point and close
 * this screen, while long presses open its web description. The options menu starts a new search,
 * and analytics sessions follow pause and resume.
 */
package cn.com.alsato.android.thenewworld;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;

import java.util.List;

/**
 * 搜索Acitivity.
 */
public class SearchActivity extends SpecActivity {
	
	/** 搜索. */
	private static final int MENU_SEARCH = Menu.FIRST;

	/** 列表. */
	private ListView listView;
	
	/** 入口列表视图监听器. */
	private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Intent intent;
			// Row 0 is the exhibition entry, so attraction groups are shifted by one: tapping row
			// 3 opens group 2.
			if (pos == 0) {
				intent = MapApplication.createWebIntent(getResources().getString(R.string.title_exhibition),
						getResources().getString(R.string.html_exhibition),
						getResources().getString(R.string.audio_exhibition), "0");
			} else {
				intent = MapApplication.createIntent("AttractionActivity");
				intent.putExtra(MapApplication.EXTRA_ATTRACTION_GROUP, pos - 1);
			}
			startActivity(intent);
		}
		
	};
	
	/** 列表点击监听器. */
	private AdapterView.OnItemClickListener attractionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The adapter holds InfoPoint objects only after showSearchResult, which is the only
			// place this listener is attached.
			InfoPointManager.InfoPoint p = (InfoPointManager.InfoPoint) parent.getAdapter().getItem(pos);
			locateInfoPoint(p.index);
		}
		
	};
	
	/** 列表长时间监听器. */
	private AdapterView.OnItemLongClickListener attractionLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			InfoPointManager.InfoPoint p = (InfoPointManager.InfoPoint) parent.getAdapter().getItem(pos);
			Intent intent = MapApplication.createWebIntent(p.name, p.desc, p.audio, "0");
			startActivity(intent);
			// Returning true consumes the long press, so the plain click listener does not also
			// fire.
			return true;
		}
		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attractions);
        // Key presses the activity does not handle start a local search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        
        Intent intent = getIntent();
        listView = (ListView) findViewById(R.id.list_attraction);
        // The sub-menu is bound first; a search intent then replaces it, and a view intent
        // finishes the activity.
        showSubMenu();
        
        // 获得预期行为，如果是搜索，显示结果
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showSearchResult(query);
        // 定位
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
        	// The data string must be a decimal integer such as "12", which locates point 12;
        	// anything else makes parseInt throw.
        	int index = Integer.parseInt(intent.getDataString());
        	locateInfoPoint(index);
        }
        
    }
	
	/**
	 * 定位一个景点.
	 * @param index 信息点索引
	 */
	private void locateInfoPoint(int index) {
		// 地图定位
		startActivity(MapApplication.createLocateIntent(index));
		// Finishing means Back from the map does not return to this list.
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, MENU_SEARCH, 0, R.string.menu_search)
	    	.setIcon(android.R.drawable.ic_search_category_default)
	    	.setAlphabeticShortcut(SearchManager.MENU_KEY);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// The search UI delivers the query back as an ACTION_SEARCH intent.
			onSearchRequested();
			break;
		default :
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * 设置菜单.
	 */
	private void showSubMenu() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				R.layout.expand_list, android.R.id.text1, 
				getResources().getStringArray(R.array.sub_menu_attraction));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(menuItemListener);
	}
	
	/**
	 * 显示搜索结果.
	 * @param query 搜索关键字
	 */
	private void showSearchResult(String query) {
		// Each row shows the InfoPoint's toString text, and a query with no matches gives an empty
		// list.
		List<InfoPointManager.InfoPoint> attractions = InfoPointManager.getInstance().search(query);
		ArrayAdapter<InfoPointManager.InfoPoint> adapter = new ArrayAdapter<InfoPointManager.InfoPoint>(this, R.layout.expand_list, 
				android.R.id.text1, attractions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(attractionListener);
		// The long-press handler exists only in search-result mode.
		listView.setOnItemLongClickListener(attractionLongListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This call and the one in onResume keep the analytics session paired with the activity
		// lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
