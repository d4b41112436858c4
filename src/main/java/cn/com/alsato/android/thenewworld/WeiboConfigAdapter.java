/*
 * Shows a four-row settings list for entering an account user name and password, backed by the
 * application's shared preferences. The constructor reads the stored values once; getView builds
 * each row by position: a centred heading, a user-name field, a masked password field and a help
 * line. Text watchers on the two fields write every change straight back to preferences, so the
 * stored values follow what is typed.
 */
package cn.com.alsato.android.thenewworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class WeiboConfigAdapter extends BaseAdapter{
	/**
	 * The four entries only fix the row count and the getItem values; what each row shows is
	 * decided by position in getView.
	 */
	String[] names = new String[] {"", "", "", ""};
	List<String> name = Arrays.asList(names);
	
	private String userName;
	private String password;
	private EditText userNameInput;
	private EditText passwdInput;
	private Context ctx;
	private TextView title;
	


	/**
	 * The stored values are read once here and used to fill rows 1 and 2 when they are inflated; a
	 * missing key gives an empty field.
	 */
	public WeiboConfigAdapter(Context context){
		this.ctx = context;
		
		SharedPreferences pref = MapApplication.getSharedPreferences();
		this.userName = pref.getString(MapApplication.PREF_USER_NAME, "");
		this.password = pref.getString(MapApplication.PREF_PASSWD, "");
	}
	
	@Override
	public int getCount() {
		return name.size();
	}

	@Override
	public Object getItem(int position) {
		return name.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so row 2 has id 2.
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// Each row is set up for its own position, so a row made for another one is not reused.
		if(view == null || !Integer.valueOf(pos).equals(view.getTag())){
		   view = LayoutInflater.from(ctx).inflate(R.layout.weibo_cfg, null);
		   // The tag records which position this row was built for, so the check above can tell
		   // whether a recycled view fits.
		   view.setTag(pos);
		   title = (TextView) view.findViewById(R.id.cfg_title);
		   EditText input = (EditText) view.findViewById(R.id.cfg_input);
		
		   switch(pos){
		      case 0:
		    	   input.setVisibility(View.GONE);
		    	   title.setGravity(Gravity.CENTER);
		           title.setText(R.string.setting_wiebo_title);
		           break;
		      case 1:
		    	   userNameInput = input;
		           userNameInput.setText(userName);
		           title.setText(R.string.setting_user_name);
		           // The watcher is added after setText, so filling in the stored value does not
		           // write it back to preferences.
		           userNameInput.addTextChangedListener(userNameEditWatcher);
		           break;
		      case 2:
		    	   passwdInput = input;
		    	   passwdInput.setText(password);
		    	   // Combining the text class with the password variation masks the typed
		    	   // characters.
		    	   passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		           title.setText(R.string.setting_passwd);
		           passwdInput.addTextChangedListener(passwdEditWatcher);
		           break;
		      case 3:
		    	   input.setVisibility(View.GONE);
		           title.setText(R.string.setting_weibo_help);
		           break;
		    }
		}
		return view;
	}
	
	/**
	 * Each change stores the field's whole current text and commits it synchronously, so typing
	 * "ab" commits "a" and then "ab".
	 */
	private TextWatcher passwdEditWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			SharedPreferences pref = MapApplication.getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(MapApplication.PREF_PASSWD, s.toString());
			editor.commit();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	/**
	 * Works like the password watcher but writes under the user-name key.
	 */
	private TextWatcher userNameEditWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			SharedPreferences pref = MapApplication.getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(MapApplication.PREF_USER_NAME, s.toString());
			editor.commit();		
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

}
