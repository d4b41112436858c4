package cn.com.alsato.android.thenewworld;

import android.os.Bundle;

/**
 * Static Weibo help screen that only inflates the weibo_help layout.
 */
public class WeiboHelpActivity extends SpecActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_help);
	}
}
