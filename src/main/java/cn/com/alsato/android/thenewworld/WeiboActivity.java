/*
 * Lets the user compose a short post of at most 140 characters, optionally with one scaled image,
 * the device location and @-mentions of followed users, and then hands it to a separate sending
 * screen. Login, fetching followed users and following an account each run on a worker thread and
 * post a message code to one Handler on the UI thread. The Handler updates the UI and carries on
 * whatever action was pending, as recorded in sendFlag or getFriendsFlag. Dialogs are built by id
 * in onCreateDialog and shown or dropped with showDialog and removeDialog. Images and the send
 * result come back through onActivityResult, keyed by request code.
 */
package cn.com.alsato.android.thenewworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import weibo4andriod.Paging;
import weibo4andriod.User;
import weibo4andriod.Weibo;

public class WeiboActivity extends Activity{
	/**
	 * Codes posted by worker threads to handler. They reuse the numbers of the dialog ids below,
	 * but the two sets never mix: these are only compared in handleMessage.
	 */
	private final int MSG_LOGIN_SUCCESS = 1;
	private final int MSG_LOGIN_FAILED  = 2;
	private final int MSG_FRIENDS_SUCCESS = 3;
	private final int MSG_FRIENDS_FAILED = 4;
	private final int MSG_SEND_SUCCESS = 5;
	private final int MSG_SEND_FAILED  = 6;
	private final int MSG_CREATE_FRIEND_SUCCESS = 7;
	private final int MSG_CREATE_FRIEND_FAILED = 8;
	private Context ctx;
	private EditText weiboEdit;
	private ImageView locationBtn;
	private ImageView takeCameraBtn;
	private ImageView takePhotoBtn;
	private ImageView contactBtn;
	private ImageView weiboSendBtn;
	private TextView statusLabel;
	private TextView countLabel;
	private ImageView photoPreview;
	/**
	 * One fixed file on external storage that receives both the camera output and every scaled
	 * image, so each new picture overwrites the last one.
	 */
	private String imgFilePath; 
	/**
	 * Set by the send button just after it starts a login check. The login-success message then
	 * opens the send screen and clears this flag.
	 */
	private boolean sendFlag = false;
	/**
	 * An empty value means no image is attached. It becomes imgFilePath once an image has been
	 * scaled and saved, and is emptied again after a successful send.
	 */
	private String currentImgFilePath = "";
	/**
	 * Names of followed users offered for @-mentions. It is loaded from file at creation and
	 * replaced by getFriendsList on a worker thread; it is left null when that fetch throws.
	 */
	private ArrayList<CharSequence> friends = null;
	/**
	 * Set by the contact button so that the next login success fetches the list of followed users.
	 */
	private boolean getFriendsFlag = false;
	/**
	 * One shared progress dialog, which onCreateDialog returns for MSG_FRIENDS_LIST_DIALOG instead
	 * of building a new one.
	 */
	private ProgressDialog getFriendsDialog = null;
	/**
	 * True while the location button is on and updates are requested. It goes to the send screen
	 * with the coordinates, which keep the field default 0.0 until a fix arrives.
	 */
	private boolean locationFlag = false;
	private double latitude;
	private double longitude;
	private LocationManager lm = null;
	/**
	 * Text of the last post that was sent successfully. The send button refuses identical text,
	 * ignoring case.
	 */
	private String lastInputText = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		
		setContentView(R.layout.weibo);
		
		imgFilePath = Environment.getExternalStorageDirectory() + "/weibocamera.png";
		
		weiboEdit = (EditText)findViewById(R.id.weibo_edit);
		locationBtn = (ImageView)findViewById(R.id.blog_btn);
		takeCameraBtn = (ImageView)findViewById(R.id.camera_btn);
		takePhotoBtn = (ImageView)findViewById(R.id.photo_btn);
		contactBtn = (ImageView)findViewById(R.id.contact_btn);
		statusLabel = (TextView)findViewById(R.id.status_label);
		countLabel = (TextView)findViewById(R.id.count_label);
		photoPreview = (ImageView)findViewById(R.id.photo_preview);
		weiboSendBtn = (ImageView)findViewById(R.id.weibo_send);
		
		weiboEdit.requestFocus();
		weiboEdit.setFocusableInTouchMode(true);
		weiboEdit.addTextChangedListener(weiboEditWatcher);
		takeCameraBtn.setOnClickListener(takeCameraListener);
		takePhotoBtn.setOnClickListener(takePhotoListener);
		contactBtn.setOnClickListener(contactListener);
		locationBtn.setOnClickListener(locationListener);
		weiboSendBtn.setOnClickListener(weiboSendListener);
		
		// The label shows that a login is in progress, and a check always runs at startup, so a
		// failed login opens the login dialog through the handler.
		statusLabel.setText(R.string.weibo_login);
		checkLoginStatus();
		
		getFriendsDialog = new ProgressDialog(this);
		getFriendsDialog.setTitle(R.string.weibo_get_list);
		
		friends = MapApplication.readFriendsDataFromFile();
	}
	
	
	/**
	 * Runs MapApplication.weiboLogin off the UI thread and posts only success or failure. The
	 * handler decides what follows by reading sendFlag and getFriendsFlag, so callers set those
	 * flags to chain an action after the login.
	 */
	protected void checkLoginStatus() {
		Thread loginThread = new Thread() {
			public void run() {
				boolean result = MapApplication.weiboLogin();
				Message msg = new Message();
				if(result) {
					msg.what = MSG_LOGIN_SUCCESS;
				}else {
					msg.what = MSG_LOGIN_FAILED;
				}
				handler.sendMessage(msg);
			}
		};
		
		loginThread.start();
		
	}


	/**
	 * Requests one page of up to 200 followed users on a worker thread, keeps only their names and
	 * saves a non-empty list to file. The same success code is always posted; the handler tells
	 * success from failure by whether friends is null.
	 */
	protected void getFriendsList() {
		Thread getFriendsThread = new Thread() {
			public void run() {
				Weibo weibo = MapApplication.weibo;
				try {
					Paging page = new Paging();
					page.setCount(200);
					List<User> result = weibo.getFriendsStatuses(page);
					Log.d("weibo", "num = " + result.size());
					friends = new ArrayList<CharSequence>();
					if(result != null && result.size() != 0) {
						for(User u:result) {
							String item = u.getName();
							friends.add(item);
						}
					
						MapApplication.saveFriendDataToFile(friends);
					}
					
				}catch(Exception e) {
					e.printStackTrace();
					// The handler reports a failure when there is no list.
					friends = null;
				}
				
				Message msg = new Message();
				msg.what = MSG_FRIENDS_SUCCESS;
				handler.sendMessage(msg);
			}
		};
		
		getFriendsThread.start();
		
		// Cleared at once on the calling thread, without waiting for the fetch, so a later login
		// success does not start a second fetch.
		getFriendsFlag = false;
	}
	
	/**
	 * Follows a fixed account on a worker thread. It counts as success only when the call returns
	 * a user; any exception counts as failure. The handler closes the waiting dialog in either
	 * case.
	 */
	protected void addFriend() {
		Thread thread = new Thread() {
			boolean flag = false;
			public void run() {
				Weibo weibo = MapApplication.weibo;
				try {
					User usr = weibo.createFriendship("ExampleMaps",true);
					if(usr != null) {
						flag = true;
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				if(flag) {
					msg.what = MSG_CREATE_FRIEND_SUCCESS;
				}else {
					msg.what = MSG_CREATE_FRIEND_FAILED;
				}
				handler.sendMessage(msg);
			}
		};
		
		thread.start();
		
	}
	
	/**
	 * Ids passed to showDialog and removeDialog and resolved in onCreateDialog.
	 */
	private final int MSG_LOGIN_DIALOG           = 1;
	private final int MSG_FRIENDS_LIST_DIALOG    = 2;
	private final int MSG_AT_FRIENDS_LIST_DIALOG = 3;
	private final int MSG_ADD_CARE_DIALOG        = 4;
	private final int MSG_FOLLOW_TEXTUAL_DIALOG  = 5;
	private final int MSG_CREATE_WATTING_DIALOG  = 6;
	private final int MSG_CREATE_FRIEND_FAILED_DIALOG = 7;
	@Override
	protected Dialog onCreateDialog(int id) {
		// Saved credentials prefill the login fields; both are empty when nothing has been stored.
		SharedPreferences pref = MapApplication.getSharedPreferences();
		String userName = pref.getString(MapApplication.PREF_USER_NAME, "");
		String passWord = pref.getString(MapApplication.PREF_PASSWD, "");
		
		Dialog dialog = null;
		
		switch(id) {
		case MSG_LOGIN_DIALOG:
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.login_weibo_dialog, null);
			final EditText user = (EditText)view.findViewById(R.id.username_edit);
			final EditText passwd = (EditText)view.findViewById(R.id.password_edit);
			user.setText(userName);
			passwd.setText(passWord);
			
			String loginBtnText = MapApplication.appContext.getResources().getString(R.string.weibo_login_btn);
			String cancelBtnText = MapApplication.appContext.getResources().getString(R.string.weibo_cancel_btn);
			
			dialog = new AlertDialog.Builder(WeiboActivity.this)
			.setTitle(R.string.weibo_login_tile)
			.setView(view)
			.setPositiveButton(loginBtnText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The entered values are committed first and login is then retried. If it
					// fails again, MSG_LOGIN_FAILED brings the dialog back.
					SharedPreferences.Editor editor = MapApplication.getSharedPreferences().edit();
					editor.putString(MapApplication.PREF_USER_NAME, user.getText().toString());
					editor.putString(MapApplication.PREF_PASSWD, passwd.getText().toString());
					editor.commit();
					statusLabel.setText(R.string.weibo_login);
					checkLoginStatus();
				}
				
			}).setNegativeButton(cancelBtnText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
			
		case MSG_FRIENDS_LIST_DIALOG:
			dialog = getFriendsDialog;
			break;
			
		case MSG_AT_FRIENDS_LIST_DIALOG:
			// This one-slot array only fixes the element type for toArray. For a three-name list,
			// toArray allocates a new array of three.
			final CharSequence[] cs = new CharSequence[1];
			final String info = MapApplication.appContext.getResources().getString(R.string.weibo_no_friends);
			// Show a placeholder entry when there are no friends, without keeping it in the list
			final CharSequence[] rs = friends.size() == 0 ? new CharSequence[] {info} : friends.toArray(cs);
			String closeBtnText = MapApplication.appContext.getResources().getString(R.string.weibo_cancel_btn);
			dialog = new AlertDialog.Builder(WeiboActivity.this)
			.setTitle(R.string.weibo_list_title)
			.setItems(rs,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Taps on the placeholder entry are ignored. A picked name is appended to the
					// end of the text, for example "hi" becomes "hi@Bob" with no space. The
					// TextWatcher still trims the result to 140 characters.
					String clickInfo = (String)(rs[whichButton]);
					if(!clickInfo.equalsIgnoreCase(info)) {
						Editable msg = weiboEdit.getText();
						msg.append("@"+String.valueOf(rs[whichButton]));
						removeDialog(MSG_AT_FRIENDS_LIST_DIALOG);
					}
				}
			})
			.setNeutralButton(closeBtnText,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(MSG_AT_FRIENDS_LIST_DIALOG);
				}
				
			}).create();
			break;
			
		// Follow prompt shown after a successful send. The positive button starts addFriend and
		// shows a waiting dialog. The negative button does nothing, so the prompt returns after
		// the next send. The neutral button stores 2 so it is not asked again.
		case MSG_ADD_CARE_DIALOG:
			dialog = new AlertDialog.Builder(WeiboActivity.this)
			.setTitle(R.string.weibo_care_title)
			.setMessage(R.string.weibo_care_info)
			.setPositiveButton(R.string.weibo_care_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addFriend();
					showDialog(MSG_CREATE_WATTING_DIALOG);
				}
				
			})
			.setNegativeButton(R.string.weibo_next_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setNeutralButton(R.string.weibo_nocare_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = MapApplication.getSharedPreferences().edit();
					// The value 2 in PREF_CARE_WEIBO means do not prompt; onActivityResult shows
					// the prompt only for 0 or 1.
					editor.putInt(MapApplication.PREF_CARE_WEIBO, 2);
					editor.commit();
				}
			}).create();
			break;
			
		case MSG_FOLLOW_TEXTUAL_DIALOG:
			// Fixed HTML message rendered by Html.fromHtml. Linkify makes any link in the
			// resulting text clickable.
			String care = "<br><b>&emsp &emsp 感谢关注我们的微博 </b><br><br><a href=\"http:weibo.com/examplemaps\">&emsp &emsp weibo.com/examplemaps</a><br><br>";
			TextView v = new TextView(this);
			v.setAutoLinkMask(Linkify.ALL);
			v.setText(Html.fromHtml(care));
			dialog = new AlertDialog.Builder(WeiboActivity.this)
			.setTitle(R.string.weibo_care_title)
			.setView(v)
			.setPositiveButton(R.string.weibo_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = MapApplication.getSharedPreferences().edit();
					// Acknowledging the message also stores 2, matching what the success path in
					// the handler already wrote.
					editor.putInt(MapApplication.PREF_CARE_WEIBO, 2);
					editor.commit();
				}
			}).create();
			break;
			
		case MSG_CREATE_WATTING_DIALOG:
			dialog = new ProgressDialog(this);
			dialog.setTitle(R.string.weibo_create_waitting);
			break;
			
		case MSG_CREATE_FRIEND_FAILED_DIALOG:
			dialog = new AlertDialog.Builder(WeiboActivity.this)
			.setTitle(R.string.weibo_care_title)
			.setMessage(R.string.weibo_create_friend_failed)
			.setPositiveButton(R.string.weibo_cancel_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				
			})
			.create();
			break;
		}
		
		return dialog;
	}



	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and may touch views posted to by the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			case MSG_LOGIN_SUCCESS:
				statusLabel.setText(R.string.weibo_status_loging);
				// Drops the cached login dialog so a later failure rebuilds it with the newly
				// stored credentials.
				removeDialog(MSG_LOGIN_DIALOG);
				// A pending send takes priority over a pending friend fetch when both flags are
				// set.
				if(sendFlag) {
					sendFlag = false;
					Intent intent = MapApplication.createIntent("WeibSendAcitivity");
					String msg = weiboEdit.getText().toString();
					// Longer text is cut to its first 140 characters; for example, a 150-character
					// text keeps characters 0 to 139.
					if(msg.length() > 140) {
						msg = msg.substring(0, 140);
					}
					intent.putExtra(MapApplication.EXTRA_WEIBO_MSG, msg);
					// Passes an empty string when no image is attached. The location flag and
					// coordinates are always passed, even when the flag is false.
					intent.putExtra(MapApplication.EXTRA_WEIBO_IMG, currentImgFilePath);
					intent.putExtra(MapApplication.EXTRA_WEIBO_LOCATION, locationFlag);
					intent.putExtra(MapApplication.EXTRA_WEIBO_Latitude, latitude);
					intent.putExtra(MapApplication.EXTRA_WEIBO_Longitude, longitude);
					// Request code 3 routes the outcome to the send-result branch of
					// onActivityResult.
					startActivityForResult(intent, 3);
				}else if(getFriendsFlag) {
					if(friends == null || friends.size() == 0) {
						// The progress dialog is shown before the fetch starts;
						// MSG_FRIENDS_SUCCESS removes it.
						showDialog(MSG_FRIENDS_LIST_DIALOG);
						getFriendsList();
					}
				}
				break;
			case MSG_LOGIN_FAILED:
				statusLabel.setText(R.string.weibo_status_not_login);
				// Any failure opens the login dialog. sendFlag and getFriendsFlag stay set, so a
				// successful retry from the dialog still continues the pending action.
				showDialog(MSG_LOGIN_DIALOG);
				break;
			case MSG_FRIENDS_SUCCESS:
				removeDialog(MSG_FRIENDS_LIST_DIALOG);
				// A null list means getFriendsList threw. An empty list still opens the dialog,
				// which then shows the placeholder entry.
				if(friends != null) {
					showDialog(MSG_AT_FRIENDS_LIST_DIALOG);
				}else {
					statusLabel.setText(R.string.weibo_status_failed);
				}
				break;
			
			case MSG_CREATE_FRIEND_SUCCESS:
				removeDialog(MSG_CREATE_WATTING_DIALOG);
				// The follow succeeded, so 2 is stored and the follow prompt is no longer shown
				// after sends.
				SharedPreferences.Editor editor = MapApplication.getSharedPreferences().edit();
				editor.putInt(MapApplication.PREF_CARE_WEIBO, 2);
				editor.commit();
				showDialog(MSG_FOLLOW_TEXTUAL_DIALOG);
				break;
			
			case MSG_CREATE_FRIEND_FAILED:
				removeDialog(MSG_CREATE_WATTING_DIALOG);
				showDialog(MSG_CREATE_FRIEND_FAILED_DIALOG);
				break;
			}
		}
	};
	
	/**
	 * Toggles location. Turning it on needs a LocationManager and an enabled provider that matches
	 * getCriteria; without either, a toast appears, location settings open and the flag stays
	 * false. Once on, it seeds the coordinates from the last known fix and requests updates every
	 * 1000 ms or 8 m. Turning it off stops updates, and the coordinates keep their last values.
	 */
	private OnClickListener locationListener = new OnClickListener(){
		public void onClick(View v) {
			if(!locationFlag) {
				lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				if(lm == null) {
					String info = MapApplication.appContext.getResources().getString(R.string.google_map_loc_fault);
					Toast t = Toast.makeText(ctx, info, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 60);
					t.show();
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}else {
					String bestProvider = lm.getBestProvider(getCriteria(), true);
					if(bestProvider == null) {
						String info = MapApplication.appContext.getResources().getString(R.string.google_map_loc_error);
						Toast t = Toast.makeText(ctx, info, Toast.LENGTH_SHORT);
						t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 60);
						t.show();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}else {
						locationFlag = true;
					    Location l = lm.getLastKnownLocation(bestProvider);
						if(l != null) {
							latitude = l.getLatitude();	
							longitude = l.getLongitude();
						}
						lm.requestLocationUpdates(bestProvider, 1000, 8.0f, ll);
						locationBtn.setImageResource(R.drawable.btn_location_selected);
					}
				}
			}else {
				locationFlag = false;
				locationBtn.setImageResource(R.drawable.btn_location_normal);
				if(lm != null) {
					lm.removeUpdates(ll);
				}
			}
		}
	};
	
	private OnClickListener takeCameraListener = new OnClickListener(){
		public void onClick(View v) {
			// The camera writes the full-size picture to imgFilePath; request code 0 sends the
			// result to the scaling branch.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File out = new File(imgFilePath);
			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent,0);
		}
	};
	
	private OnClickListener takePhotoListener = new OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Request code 1 routes the chosen gallery image to its own branch in
			// onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
		
		}
	};
	
	private OnClickListener contactListener = new OnClickListener() {
		public void onClick(View v) {
			// With no list yet, it sets the flag and goes through a login check so that the
			// handler fetches the list after login. Otherwise the cached list is shown straight
			// away.
			if(friends == null || friends.size() == 0) {
				getFriendsFlag = true;
				checkLoginStatus();
			}else {
				showDialog(MSG_AT_FRIENDS_LIST_DIALOG);
			}
			
		}
	};
	
	private OnClickListener weiboSendListener = new OnClickListener() {
		public void onClick(View v) {
			// Empty text and text equal to the last sent post each show a toast. Otherwise
			// sendFlag is set after the thread starts, which still works because the handler
			// cannot process the login message until this click handler returns on the same UI
			// thread.
			if(weiboEdit.getText().toString().length() == 0) {
				String s = MapApplication.appContext.getResources().getString(R.string.weibo_input_info);
				Toast t = Toast.makeText(ctx, s, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 60);
				t.show();
			}else if(lastInputText.equalsIgnoreCase(weiboEdit.getText().toString())) {
				String s = MapApplication.appContext.getResources().getString(R.string.weibo_not_info);
				Toast t = Toast.makeText(ctx, s, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 80);
				t.show();
			}else {
				checkLoginStatus();
				sendFlag = true;
			}
		}
	};
	
	private TextWatcher weiboEditWatcher = new TextWatcher() {
		// Keep the post within the 140-character limit
		public void afterTextChanged(Editable s) {
			// The trim itself changes the text, so the watcher runs again with exactly 140
			// characters.
			if(s.length() > 140) {
				s.delete(140, s.length());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = weiboEdit.getText().toString();
			// Shows the characters left; for example, 135 characters show "5". A momentary length
			// of 141 or more, before afterTextChanged trims it, shows "0".
			if(text.length() < 141) {
				countLabel.setText(""+(140 - text.length()));
			}else {
				countLabel.setText("0");
			}
		}
		
	};
	
	
	/**
	 * Copies every non-null fix into latitude and longitude. The handler reads them when it opens
	 * the send screen.
	 */
	private LocationListener ll = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("GPS", "status change : "+status);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
					
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if(location != null) {
				latitude = location.getLatitude();	
				longitude = location.getLongitude();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Camera result: the picture is decoded from imgFilePath and scaled so that its height is
		// 200 px, keeping the aspect ratio. For example, 1600x1200 uses a factor of 200/1200 ≈
		// 0.167, giving about 267x200. The result is written back to the same file as JPEG at
		// quality 100 and previewed. On any exception, currentImgFilePath keeps its previous
		// value.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
			try {
				File in = new File(imgFilePath);
				InputStream is = new FileInputStream(in);
				Bitmap bitMap = BitmapFactory.decodeStream(is);
				is.close();
				int height = bitMap.getHeight();
				int width = bitMap.getWidth();
				int newHeight = 200;
				float scaleFator = (float)newHeight/(float)height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleFator, scaleFator);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height,matrix, true);
				bitMap.recycle();
				File f = new File(imgFilePath);
				f.createNewFile();
				OutputStream os = new FileOutputStream(f);
				resizedBitmap.compress(CompressFormat.JPEG, 100, os);
				photoPreview.setImageBitmap(resizedBitmap);
				currentImgFilePath = imgFilePath;
				os.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		    
		}
		
		// Gallery result: the same scaling to 200 px high, saved to the same imgFilePath, so it
		// replaces any earlier camera image.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				Uri uri = data.getData();
				Bitmap bitMap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
				int height = bitMap.getHeight();
				int width = bitMap.getWidth();
				int newHeight = 200;
				float scaleFator = (float)newHeight/(float)height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleFator, scaleFator);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height,matrix, true);
				bitMap.recycle();
				File f = new File(imgFilePath);
				f.createNewFile();
				OutputStream os = new FileOutputStream(f);
				resizedBitmap.compress(CompressFormat.JPEG, 100, os);
				photoPreview.setImageBitmap(resizedBitmap);
				currentImgFilePath = imgFilePath;
				os.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
		if(requestCode == 2 && resultCode == RESULT_OK) {
			 Uri uri = data.getData();
			    Cursor cs = this.getContentResolver().query(uri,null,null,null,null);
			    if(cs.moveToFirst()) {
			 	  cs.getString(cs.getColumnIndex("name"));
			 	 }
		}
		
		// Send-screen result. A missing weibo_send_result extra counts as success.
		if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
			
			if(data.getBooleanExtra("weibo_send_result", true)) {
				// The text is stored before it is cleared; the reverse order would record an empty
				// string, and the duplicate check would then miss a repeat.
				lastInputText = weiboEdit.getText().toString();
				currentImgFilePath = "";
				statusLabel.setText(R.string.weibo_status_success);
				photoPreview.setImageBitmap(null);
				weiboEdit.setText("");
				SharedPreferences pref = MapApplication.getSharedPreferences();
				// A stored value of 0 (nothing recorded yet) or 1 shows the follow prompt; 2 means
				// the user has followed the account or declined.
				switch(pref.getInt(MapApplication.PREF_CARE_WEIBO, 0)){
				case 0:
					showDialog(MSG_ADD_CARE_DIALOG);
					break;
				case 1:
					showDialog(MSG_ADD_CARE_DIALOG);
					break;
				case 2: 
					break;
				}
	
			}else {
				// On failure, the text and image are left in place so the user can try again.
				statusLabel.setText(R.string.weibo_status_send_failed);
			}
		}
	}
	
	/**
	 * Coarse accuracy, low power, and no cost, speed, bearing or altitude requirements. It is used
	 * with enabledOnly true, so only enabled providers qualify.
	 */
	public Criteria getCriteria() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setSpeedRequired(false);
		c.setCostAllowed(false);
		c.setBearingRequired(false);
		c.setAltitudeRequired(false);
		c.setPowerRequirement(Criteria.POWER_LOW);
		return c;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session hooks, paired between onPause and onResume.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Updates turned on by the location button end with the screen.
		if(lm != null) {
			lm.removeUpdates(ll);
		}
	}
}
