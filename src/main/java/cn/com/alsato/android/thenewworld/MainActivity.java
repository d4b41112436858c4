/*
 * Start screen where the user picks a two, four or six hour route. Choosing a radio button swaps
 * the route map image and the description text. The continue button stores the chosen hour count
 * in shared preferences and opens CityMapActivity, and the info button opens AboutActivity.
 * currentMode is the state shared between the radio listener and the continue button.
 */
package cn.com.alsato.android.thenewworld;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

public class MainActivity extends Activity {

	private RadioGroup selectRoadmap;
	private RadioButton twoHoursSelection;
	private RadioButton fourHoursSelection;
	private RadioButton sixHoursSelection;
	private ImageView goonButton;
	private ImageView infoButton;
	private ImageView routemapImageView;
	private TextView infoText;

	/**
	 * Hour count of the selected route, kept in step with the radio group; 2 matches the button
	 * checked in onCreate.
	 */
	private int currentMode = 2;

	private RadioGroup.OnCheckedChangeListener changedRoadMap = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int mode;
			if (checkedId == twoHoursSelection.getId()) {
				mode = 2;
			} else if (checkedId == fourHoursSelection.getId()) {
				mode = 4;
			} else {
				mode = 6;
			}

			// Re-selecting the current route does nothing, so the image and text are not reloaded.
			if (mode == currentMode) {
				return;
			}

			currentMode = mode;
			int resId = 0;
			switch (currentMode) {
			case 2:
				resId = R.drawable.routemap0;
				infoText.setText(R.string.two_trip_desc);
				break;
			case 4:
				resId = R.drawable.routemap1;
				infoText.setText(R.string.four_trip_desc);
				break;
			case 6:
				resId = R.drawable.routemap2;
				infoText.setText(R.string.six_trip_desc);
				break;
			default:
				break;
			}

			if (resId != 0) {
				routemapImageView.setImageDrawable(null);
				routemapImageView.setImageDrawable(getResources().getDrawable(resId));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mode);

		selectRoadmap = (RadioGroup) findViewById(R.id.selectRoadmap);
		twoHoursSelection = (RadioButton) findViewById(R.id.twoHours);
		fourHoursSelection = (RadioButton) findViewById(R.id.fourHours);
		sixHoursSelection = (RadioButton) findViewById(R.id.sixHours);
		routemapImageView = (ImageView) findViewById(R.id.routemapImageView);

		// Checked before the listener is attached, so the listener does not fire and currentMode
		// keeps 2; the initial image and text come from the layout.
		this.twoHoursSelection.setChecked(true);

		this.selectRoadmap.setOnCheckedChangeListener(this.changedRoadMap);
		goonButton = (ImageView) findViewById(R.id.goon);
		goonButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 确定进入对应模式的城市地图页面
				launchMapActivity(currentMode);
			}
		});

		infoButton = (ImageView) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// open the about page
				Intent intent = MapApplication.createIntent("AboutActivity");
				startActivity(intent);
			}
		});

		// Found after the listeners are set. The radio listener only uses it once the user changes
		// the selection, which happens after onCreate has finished.
		infoText = (TextView) findViewById(R.id.start_prompt_text);
	}

	private void launchMapActivity(int mode) {
		// Save selected mode into preference
		SharedPreferences prefs = MapApplication.getSharedPreferences();
		SharedPreferences.Editor edt = prefs.edit();
		// commit writes synchronously, so the mode is stored before CityMapActivity is started.
		edt.putInt(MapApplication.PREF_TRIP_MODE, mode);
		edt.commit();

		Intent intent = MapApplication.createIntent("CityMapActivity");
		startActivity(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When this screen regains focus, for example after returning from the map, the map view
		// kept in the shared static field is cleared.
		if (hasFocus && MapApplication.currentMapView != null) {
			MapApplication.currentMapView.clearMapView();
		}
	}

	@Override
	protected void onPause() {
		// Umeng callback
		super.onPause();
		// Pause and resume are each reported to the analytics agent after the framework call.
		MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
}
