/*
 * Application subclass that holds app-wide state and helpers, reached through static members.
 * onCreate keeps a reference to itself, sets up the Weibo client and creates the PointInfoManager
 * and InfoPointManager singletons. The static helpers that go through SELF or appContext therefore
 * work only after onCreate has run. The rest are shared constants for intent extras and preference
 * keys, intent builders that target classes in this package by name, weibo login from saved
 * credentials, and reading and writing a serialized friends list in private storage.
 */
package cn.com.alsato.android.thenewworld;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import weibo4andriod.Weibo;

public class MapApplication extends Application {

	public static Context appContext;
	static String RES_DIRECTORY_ON_EXTERNAL_STORAGE = "/forbiddenres-en/";

	/**
	 * Shared between activities; MainActivity clears it when it regains focus.
	 */
	public static CityMapView currentMapView = null;
	public static String currentPoint = "0";

	private static Application SELF;

	public static PointInfoManager pointInfoManager;
	static final String ACTION_LOCATE = "cn.com.alsato.action_locate";
	static final String ACTION_REFRESH = "cn.com.alsato.action_refresh";
	static final String EXTRA_POINTKEY = "cn.com.alsato.point_key";

	/** WebActivity 中所需要显示信息的 extra key */
	static final String EXTRA_HTML = "cn.com.alsato.extra_html";
	static final String EXTRA_AUDIO = "cn.com.alsato.extra_audio";
	static final String EXTRA_TITLE = "cn.com.alsato.extra_title";

	static final String EXTRA_SELECTED_POINTKEY = "cn.com.alsato.selected_point_key";
	static final String EXTRA_DESTINATION_INDEX = "cn.com.alsato.extra_destination_index";
	static final String EXTRA_ATTRACTION_GROUP = "cn.com.alsato.extra_attraction_group";

	/** 微博所需要显示信息的 extra key */
	static final String EXTRA_WEIBO_LOCATION = "cn.com.alsato.extra_weibo_location";
	static final String EXTRA_WEIBO_MSG = "cn.com.alsato.extra_weibo_msg";
	static final String EXTRA_WEIBO_Longitude = "cn.com.alsato.extra_weibo_longitude";
	static final String EXTRA_WEIBO_Latitude = "cn.com.alsato.extra_weibo_latitude";
	static final String EXTRA_WEIBO_IMG = "cn.com.alsato.extra_weibo_img";

	// profile keys
	static final String PREF_FILE = "map_prefs";
	static final String PREF_ZOOM_BTN_FLAG = "zoom_btn";

	static final String PREF_PASSWD = "password";
	static final String PREF_USER_NAME = "user_name";
	static final String PREF_CARE_WEIBO = "care_weibo";
	static final String PREF_TRIP_MODE = "trip_mode";
	static final String PREF_INFOPOINT_TYPE = "infopoint_type";

	// 兴趣点种类的默认值
	static final int DEFAULT_INFOPOINT_TYPE = 1;

	static final String XML_FILE = "ForbiddenCity.xml";

	public static final String UM_MAP_LOCATION = "MapLocation";
	public static final String UM_GOOGLE_MAP = "GooleMap";
	public static final String UM_WEIBO = "SinaWeibo";
	public static final String UM_CAMERA = "TakePhoto";
	public static final String UM_POINTLIST = "POI";

	public static final String FRIENDS_LIST = "friendlist.dat";

	public static Weibo weibo;
	/**
	 * Reads the saved user name and password, empty when absent, and requests an access token. Any
	 * exception, including a failed login, is swallowed and yields false.
	 */
	public static boolean weiboLogin() {
		boolean loginStatus = false;
		SharedPreferences prefs = getSharedPreferences();
		String userName = prefs.getString(PREF_USER_NAME, "");
		String passwd = prefs.getString(PREF_PASSWD, "");

		try {
			weibo.getXAuthAccessToken(userName, passwd, "client_auth");
			Log.d("weibo", "Got access token.");
			loginStatus = true;
		} catch (Exception e) {
		}
		return loginStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before the managers are created, so the static helpers that use SELF and appContext
		// are ready by then.
		SELF = this;
		appContext = getApplicationContext();
		// weibo
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);
		weibo = new Weibo();

		// Init PointInfoManager
		pointInfoManager = PointInfoManager.createInstance(this);
		InfoPointManager.createInstance(this, XML_FILE);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static Intent createIntent(String className) {
		Intent intent = new Intent();
		// Builds an explicit target from the package name; for example, CityMapActivity resolves
		// to <package>.CityMapActivity, so the class must sit directly in this package.
		intent.setClassName(SELF.getPackageName(), SELF.getPackageName() + "."
				+ className);
		return intent;
	}

	/**
	 * Bundles the title, HTML, audio and point key under the extra keys declared above for
	 * WebActivity.
	 */
	public static Intent createWebIntent(String title, String html,
			String audio, String key) {
		Intent intent = new Intent();
		intent.setClassName(SELF.getPackageName(), SELF.getPackageName()
				+ ".WebActivity");
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_HTML, html);
		intent.putExtra(EXTRA_AUDIO, audio);
		intent.putExtra(EXTRA_POINTKEY, key);
		return intent;
	}

	/**
	 * This targets <package>.CityMapActivity with the locate action and the InfoPointManager index
	 * of the point to show.
	 */
	static Intent createLocateIntent(int index) {
		Intent intent = createIntent("CityMapActivity");
		intent.setAction(ACTION_LOCATE);
		intent.putExtra(EXTRA_DESTINATION_INDEX, index);
		return intent;
	}

	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY limits the check to activities that accept the default category,
		// which is what an implicit startActivity resolves against.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static SharedPreferences getSharedPreferences() {
		// Every caller gets the same private map_prefs file.
		return SELF.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	public static String getResourceDirectoryNameOnExternalStorage() {
		// The directory name starts with a slash, so the result is the external storage path
		// followed by /forbiddenres-en/.
		return Environment.getExternalStorageDirectory()
				+ RES_DIRECTORY_ON_EXTERNAL_STORAGE;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 从文件中读取Friends List
	 * 
	 * @return 读取到的列表，失败时为 null
	 */
	public static ArrayList<CharSequence> readFriendsDataFromFile() {
		// Stays null when the file is missing, cannot be deserialized or is not a list; callers
		// must check for null.
		ArrayList<CharSequence> friends = null;
		try (FileInputStream fis = appContext.openFileInput(FRIENDS_LIST);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			friends = (ArrayList<CharSequence>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return friends;
	}

	/**
	 * 保存Friends List到文件
	 * 
	 * @param friends
	 */
	public static void saveFriendDataToFile(ArrayList<CharSequence> friends) {
		// MODE_PRIVATE replaces any previous file. Failures are only printed, so callers cannot
		// tell whether the save worked.
		try (FileOutputStream fos = appContext.openFileOutput(FRIENDS_LIST,
					Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(friends);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
