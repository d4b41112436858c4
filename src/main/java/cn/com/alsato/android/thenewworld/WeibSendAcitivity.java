/*
 * Posts a Weibo status on a background thread as soon as the activity is created. The text, an
 * optional image path and optional coordinates all come from the launching intent. The worker
 * passes its outcome to a Handler, which stores it as the boolean extra "weibo_send_result", sets
 * the result and finishes the activity. Pause and resume also report the session to MobclickAgent
 * analytics.
 */
package cn.com.alsato.android.thenewworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.mobclick.android.MobclickAgent;

import java.io.File;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.org.json.JSONException;

public class WeibSendAcitivity extends Activity {

    private String msg;
    private String imgFilePath;
    
    private final int MSG_SEND_SUCCESS = 1;
    private final int MSG_SEND_FAILED = 2;
    
    private boolean locationFlag = false;
    private double latitude;
    private double longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.weibo_send);
        Intent i = getIntent();
        this.msg = i.getStringExtra(MapApplication.EXTRA_WEIBO_MSG);
        this.imgFilePath = i.getStringExtra(MapApplication.EXTRA_WEIBO_IMG);
        // When these extras are absent, location stays off and both coordinates default to 0.
        this.locationFlag = i.getBooleanExtra(MapApplication.EXTRA_WEIBO_LOCATION, false);
        this.latitude = i.getDoubleExtra(MapApplication.EXTRA_WEIBO_Latitude, 0);
        this.longitude = i.getDoubleExtra(MapApplication.EXTRA_WEIBO_Longitude, 0);
        setProgressBarVisibility(true);

        this.sendWeiboMsg();
    }

    /**
     * The handler is created on the thread that constructs the activity, so setResult and finish
     * run there rather than on the worker. Both outcomes return RESULT_OK, so callers must read
     * the boolean extra to tell success from failure. Other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            switch (msg.what) {
                case MSG_SEND_SUCCESS:
                    intent.putExtra("weibo_send_result", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case MSG_SEND_FAILED:
                    intent.putExtra("weibo_send_result", false);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };


    protected void sendWeiboMsg() {
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                Weibo weibo = MapApplication.weibo;
                boolean result = false;
                try {
                    Status res;
                    // A null or empty path sends text only, with coordinates when locationFlag is
                    // set. Any other path uploads that file as an image, and the coordinates are
                    // not sent.
                    if (imgFilePath == null || imgFilePath.length() == 0) {
                        if (locationFlag) {
                            res = weibo.updateStatus(msg, latitude, longitude);
                        } else {
                            res  = weibo.updateStatus(msg);
                        }
                    } else {
                        File imgFile = new File(imgFilePath);
                        res = weibo.uploadStatus(msg, imgFile);
                        if (locationFlag) {
                            // location is not attached to image uploads
                        }
                    }
                    // A send counts as successful only when the returned status has a nonzero id;
                    // an id of 0 gives the failure message.
                    result = (res.getId() == 0) ? false : true;

                } catch (WeiboException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("weibo", "update status sucess");

                Message msg = new Message();
                if (result) {
                    msg.what = MSG_SEND_SUCCESS;
                } else {
                    msg.what = MSG_SEND_FAILED;
                }
                // This hands the outcome to the handler, and the activity finishes only once that
                // message is processed.
                handler.sendMessage(msg);
            }
        };
        sendThread.start();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent's onPause and onResume are paired here to bound the analytics session for
		// this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
    
    
}
