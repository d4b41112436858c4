/*
 * Drives WeiboActivity under Robolectric against the in-process Weibo replacement held in
 * MapApplication.weibo: each test reaches the Weibo screen from the map screen's menu, signs in
 * through the login dialog, then posts, fetches friends or attaches pictures. The screen's work
 * finishes after the click that starts it returns, so the helpers wait through await, which sleeps
 * and drains the main looper until a condition holds. Sign-in comes first because the replacement
 * throws on posts and friend calls while no account is signed in.
 */
package cn.com.alsato.android.thenewworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4andriod.Status;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {

	/** Lets the app's worker threads finish, running what they post to the main thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
		// results posted back to it are delivered, and the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static ActivityController<WeiboActivity> openWeibo() {
		// Reaches the Weibo screen as a user does, through the map screen's menu; the controller
		// lets a test drive the screen's later lifecycle.
		CityMapActivity map = CityMapTest.openMap(R.id.twoHours).get();
		return CityMapTest.fromMenu(map, R.id.weiboItem, WeiboActivity.class);
	}

	private static String status(WeiboActivity weibo) {
		return ((TextView) weibo.findViewById(R.id.status_label)).getText().toString();
	}

	private static void signIn(WeiboActivity weibo) throws InterruptedException {
		String notSignedIn = weibo.getString(R.string.weibo_status_not_login);
		// Waits for the weibo_status_not_login status before taking the latest dialog, so the
		// login dialog is read only after the screen has shown that no account is signed in.
		await(() -> notSignedIn.equals(status(weibo)));
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText("traveller");
		((EditText) login.findViewById(R.id.password_edit)).setText("secret");
		// The replacement accepts any non-empty name and password; the status then changes to the
		// weibo_status_loging text, which the second wait looks for.
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String signedIn = weibo.getString(R.string.weibo_status_loging);
		await(() -> signedIn.equals(status(weibo)));
	}

	/** Presses send, runs the send screen it starts and hands its result back. */
	private static void send(WeiboActivity weibo) throws InterruptedException {
		weibo.findViewById(R.id.weibo_send).performClick();
		String sendScreen = WeibSendAcitivity.class.getName();
		// Peeking leaves the intent queued, so each round re-reads it until the next
		// started-for-result intent names WeibSendAcitivity.
		await(() -> {
			Intent newest = shadowOf(weibo).peekNextStartedActivityForResult().intent;
			return newest.getComponent() != null && sendScreen.equals(newest.getComponent().getClassName());
		});
		Intent sendIntent = shadowOf(weibo).peekNextStartedActivityForResult().intent;
		// Robolectric starts no activity by itself, so the send screen is built from the captured
		// intent, left to finish on its own, and its result code and data are handed back as
		// onActivityResult would get them.
		Activity sender = Robolectric.buildActivity(WeibSendAcitivity.class, sendIntent).setup().get();
		await(sender::isFinishing);
		shadowOf(weibo).receiveResult(sendIntent, shadowOf(sender).getResultCode(),
				shadowOf(sender).getResultIntent());
	}

	private static void awaitFriendList() throws InterruptedException {
		// A message dialog has no list view, so this waits until the latest dialog is the friend
		// list.
		await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
	}

	private static void type(WeiboActivity weibo, String text) {
		((EditText) weibo.findViewById(R.id.weibo_edit)).setText(text);
	}

	@Test
	public void postWithLocationAfterSignInThenFollow() throws InterruptedException {
		ActivityController<WeiboActivity> controller = openWeibo();
		WeiboActivity weibo = controller.get();
		signIn(weibo);
		// A successful sign-in stores the user name in the shared preferences.
		assertEquals("traveller", MapApplication.getSharedPreferences().getString(MapApplication.PREF_USER_NAME, ""));

		weibo.findViewById(R.id.weibo_send).performClick();
		// With the edit box empty, pressing send only shows the weibo_input_info toast.
		assertEquals(weibo.getString(R.string.weibo_input_info), ShadowToast.getTextOfLatestToast());
		type(weibo, "Hello from the gate");
		// The counter shows characters left: the 19 typed characters leave 121 of 140.
		assertEquals("121", ((TextView) weibo.findViewById(R.id.count_label)).getText().toString());

		ImageView location = (ImageView) weibo.findViewById(R.id.blog_btn);
		location.performClick();
		// The icon check proves the click switched location on; the post below is then expected to
		// carry coordinates.
		assertEquals(R.drawable.btn_location_selected, shadowOf(location.getDrawable()).getCreatedFromResId());
		send(weibo);
		assertEquals(weibo.getString(R.string.weibo_status_success), status(weibo));
		List<Status> posts = MapApplication.weibo.getPosts();
		assertEquals("Hello from the gate", posts.get(0).getText());
		// A non-null geo means the text was posted with latitude and longitude, which the
		// replacement keeps as "latitude,longitude".
		assertNotNull(posts.get(0).getGeo());

		AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(weibo.getString(R.string.weibo_care_info), shadowOf(follow).getMessage().toString());
		follow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the follow question is expected to set PREF_CARE_WEIBO to 2, and another
		// dialog is then expected to be showing.
		await(() -> MapApplication.getSharedPreferences().getInt(MapApplication.PREF_CARE_WEIBO, 0) == 2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		type(weibo, "Hello from the gate");
		weibo.findViewById(R.id.weibo_send).performClick();
		// Sending the same text again gives the weibo_not_info toast.
		assertEquals(weibo.getString(R.string.weibo_not_info), ShadowToast.getTextOfLatestToast());

		// Closing the screen with location on ends its updates.
		controller.pause().stop().destroy();
		LocationManager lm = (LocationManager) weibo.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void atButtonFetchesFriendsOnceSignedInAndPickAppendsName() throws Exception {
		WeiboActivity weibo = openWeibo().get();
		signIn(weibo);
		// Added straight to the replacement while signed in as traveller, since friends are kept
		// per account.
		MapApplication.weibo.createFriendship("guide", true);
		weibo.findViewById(R.id.contact_btn).performClick();
		awaitFriendList();
		// The fetch also stores the names, which MapApplication reads back from its file.
		assertEquals(Arrays.asList("guide"), MapApplication.readFriendsDataFromFile());

		ShadowAlertDialog friends = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("guide", friends.getItems()[0].toString());
		friends.clickOnItem(0);
		// Picking a friend appends @ and the name; the box was empty, so it reads @guide.
		assertEquals("@guide", ((EditText) weibo.findViewById(R.id.weibo_edit)).getText().toString());
	}

	@Test
	public void withoutFriendsTheListShowsTheNoFriendsEntry() throws Exception {
		WeiboActivity weibo = openWeibo().get();
		signIn(weibo);
		weibo.findViewById(R.id.contact_btn).performClick();
		String noFriends = weibo.getString(R.string.weibo_no_friends);
		awaitFriendList();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(noFriends, list.getItems()[0].toString());
		list.clickOnItem(0);
		// The weibo_no_friends entry adds nothing to the edit box.
		assertEquals("", ((EditText) weibo.findViewById(R.id.weibo_edit)).getText().toString());
	}

	@Test
	public void cameraAndGalleryPicturesArePreviewedAndUploaded() throws Exception {
		WeiboActivity weibo = openWeibo().get();
		signIn(weibo);
		// The camera is told to write to this fixed file, and its result carries no data, so the
		// test writes the picture before the result arrives.
		File shot = new File(Environment.getExternalStorageDirectory(), "weibocamera.png");
		writePicture(shot, 400);
		weibo.findViewById(R.id.camera_btn).performClick();
		Intent camera = shadowOf(weibo).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(shot), camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
		shadowOf(weibo).receiveResult(camera, Activity.RESULT_OK, null);
		ImageView preview = (ImageView) weibo.findViewById(R.id.photo_preview);
		// writePicture(shot, 400) makes a 600 x 400 image; a preview height of 200 shows it was
		// scaled down.
		assertEquals(200, preview.getDrawable().getIntrinsicHeight());

		File picked = new File(weibo.getCacheDir(), "picked.png");
		writePicture(picked, 800);
		weibo.findViewById(R.id.photo_btn).performClick();
		Intent gallery = shadowOf(weibo).getNextStartedActivityForResult().intent;
		shadowOf(weibo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The 1200 x 800 gallery picture also previews at height 200.
		assertEquals(200, preview.getDrawable().getIntrinsicHeight());

		type(weibo, "A picture");
		send(weibo);
		// The test expects the upload to name the camera file even after the gallery pick.
		assertEquals("weibocamera.png", MapApplication.weibo.getPosts().get(0).getImage());
	}

	private static void writePicture(File file, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Width is three halves of the height: 400 gives 600 x 400.
			Bitmap.createBitmap(height * 3 / 2, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void sendThatTheServiceRefusesReportsFailure() throws Exception {
		WeiboActivity weibo = openWeibo().get();
		signIn(weibo);
		type(weibo, "Lost picture");
		weibo.findViewById(R.id.camera_btn).performClick();
		Intent camera = shadowOf(weibo).getNextStartedActivityForResult().intent;
		File shot = new File(Environment.getExternalStorageDirectory(), "weibocamera.png");
		writePicture(shot, 300);
		shadowOf(weibo).receiveResult(camera, Activity.RESULT_OK, null);
		// With the file gone after its preview, the replacement's uploadStatus throws on sending,
		// so the screen must report failure and no post is kept.
		assertTrue(shot.delete());

		send(weibo);
		assertEquals(weibo.getString(R.string.weibo_status_send_failed), status(weibo));
		assertTrue(MapApplication.weibo.getPosts().isEmpty());
	}
}
