/*
 * Edits the app settings stored in shared preferences: an info-point type bitmask, a trip mode, a
 * zoom-button flag and the user name. onCreate reads the stored values into fields and pre-checks
 * the list rows to match. The list listeners change only the fields. onPause writes the fields
 * back in one commit, and if the stored user name has changed since the screen opened, it clears
 * the saved friend data.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * 设置Activity.
 */
public class SettingActivity extends SpecActivity {
	
	/** 保存的地点类型. */
	private static int[] INFOPOINT_TYPES = {1, 2, 4};
	
	/** 保存的旅行模式. */
	private static int[] TRIP_MODES = {2, 4, 6};
	
	/** 偏好设置. */
	private SharedPreferences prefs;
	
	/** 信息点类型. */
	private int type;
	
	/** 行程模式. */
	private int mode;
	
	/** 放大缩小显示标志. */
	private static int zoomBtnFlag = 1; 
	
	/** 信息点类型列表. */
	private ListView typeList;
	
	/** 行程模式类列表. */
	private ListView modeList;
	
	/** 标志列表. */
	private ListView flagList;
	
	/** 微博配置项列表. */
	private ListView weiboCfgList;
	
	/** 用户名. */
	private String userName;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        
        // 获得值，默认选中based on 类型
        prefs = MapApplication.getSharedPreferences();
        type = prefs.getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);
        // The default 2 is the first TRIP_MODES entry, so row 0 is checked when nothing is stored.
        mode = prefs.getInt(MapApplication.PREF_TRIP_MODE, 2);
        // The field is static, so the value is shared by every instance of this activity.
        zoomBtnFlag = prefs.getInt(MapApplication.PREF_ZOOM_BTN_FLAG, 1);
        
        // This snapshot lets onPause tell whether the name changed while the screen was shown.
        userName = prefs.getString(MapApplication.PREF_USER_NAME, "");
        
        typeList = (ListView) findViewById(R.id.list_infopoint_type);
        typeList.setAdapter(new ArrayAdapter<String>(this, 
        		R.layout.setting_item_multiple,
        		getResources().getStringArray(R.array.setting_infopoints)));
        
        // 可以选择多项
        typeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        typeList.setOnItemClickListener(typeListener);
        // 默认选中
        for (int i = 0; i < INFOPOINT_TYPES.length; i++) {
        	// Row i stands for bit INFOPOINT_TYPES[i]; a stored type of 5 (1|4) checks rows 0 and
        	// 2 and unchecks row 1.
        	if (0 != (type & INFOPOINT_TYPES[i])) {
        		typeList.setItemChecked(i, true);
        	} else {
        		typeList.setItemChecked(i, false);
        	}
        }

        modeList = (ListView) findViewById(R.id.list_mode);
        modeList.setAdapter(new ArrayAdapter<String>(this, 
        		R.layout.setting_item_single,
        		getResources().getStringArray(R.array.setting_modes)));
        // 只能选择一项
        modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        modeList.setOnItemClickListener(modeListener);
        // 默认选中
        for (int i = 0; i < TRIP_MODES.length; i++) {
        	// If the stored mode matches no entry, no row is checked and the mode is saved back
        	// unchanged.
        	if (mode == TRIP_MODES[i]) {
        		modeList.setItemChecked(i, true);
        	}
        }
        
        weiboCfgList = (ListView) findViewById(R.id.list_weibo_cfg);
        weiboCfgList.setAdapter(new WeiboConfigAdapter(this));
        weiboCfgList.setOnItemClickListener(cfgListener);
    }
	
	/**
	 * 绑定列表点击监听器.
	 */
	private AdapterView.OnItemClickListener typeListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Only the bit for the tapped row changes; the other types' bits are kept. The row
			// already shows its new state here.
			if (!((Checkable) view).isChecked()) {
				// 取消此项
				type &= ~INFOPOINT_TYPES[pos];
			} else {
				// 选中此项
				type |= INFOPOINT_TYPES[pos];
			}
		}
		
	};
	
	/** 行程模式选择监听器.*/
	private AdapterView.OnItemClickListener modeListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The row position indexes TRIP_MODES, so tapping row 1 sets mode 4.
			mode = TRIP_MODES[pos];
		}
		
	};
	
	/** 放大缩小按钮显示标志. */
	private AdapterView.OnItemClickListener flagListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The flag is inverted: a checked row stores 0 and an unchecked row stores 1.
			if (((Checkable) view).isChecked()) {
				zoomBtnFlag=0;
			}else{
				zoomBtnFlag=1;
			}
		}
		
	};
	
	/** 微博配置监听器. */
	private AdapterView.OnItemClickListener cfgListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Only the fourth configuration row reacts to a tap; it opens the Weibo help screen.
			if (pos == 3) {
				Intent intent = MapApplication.createIntent("WeiboHelpActivity");
				startActivity(intent);
			}
		}
		
	};

	@Override
	protected void onPause() {
		super.onPause();
		
		// The name is read again from preferences and compared ignoring case, so changing "Bob" to
		// "bob" does not count as a change.
		String modifyUserName = prefs.getString(MapApplication.PREF_USER_NAME, "");
		if (!modifyUserName.equalsIgnoreCase(userName)) {
			//用户名修改，原有的好友信息删除
			ArrayList<CharSequence> friends = new ArrayList<CharSequence>();
			// Saving an empty list replaces the stored friends of the previous user.
			MapApplication.saveFriendDataToFile(friends);
			// Updating the snapshot stops a later pause from clearing the friend data again.
			userName = modifyUserName;
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(MapApplication.PREF_INFOPOINT_TYPE, type);
		edit.putInt(MapApplication.PREF_TRIP_MODE, mode);
		edit.putInt(MapApplication.PREF_ZOOM_BTN_FLAG, zoomBtnFlag);
		
		// commit writes all three values together and returns only after they are stored.
		edit.commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
