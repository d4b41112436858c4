package cn.com.alsato.android.thenewworld;

import android.app.Activity;

/**
 * Common base of the app's plain screens.
 */
public class SpecActivity extends Activity {
}
