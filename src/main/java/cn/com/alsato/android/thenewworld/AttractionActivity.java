/*
 * Lists the attractions of one group and sends the pick to the map. onCreate reads the group
 * number from the starting intent, fetches that group's points and binds them to a list. A tap
 * builds a locate intent from the chosen point's index, starts it and closes this screen.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists one attraction group of InfoPointManager; picking an attraction locates it on the map.
 */
public class AttractionActivity extends SpecActivity {

	private List<InfoPointManager.InfoPoint> attractions;

	private AdapterView.OnItemClickListener attractionListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			startActivity(MapApplication.createLocateIntent(attractions.get(pos).index));
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attractions);

		// A missing group extra falls back to group 0.
		int group = getIntent().getIntExtra(MapApplication.EXTRA_ATTRACTION_GROUP, 0);
		attractions = InfoPointManager.getInstance().attractionGroup(group);

		ListView listView = (ListView) findViewById(R.id.list_attraction);
		listView.setAdapter(new ArrayAdapter<InfoPointManager.InfoPoint>(this,
				R.layout.expand_list, android.R.id.text1, attractions));
		listView.setOnItemClickListener(attractionListener);
	}
}
