/*
 * Checks the UMeng-facing calls that native code makes through JniNativeHelper and UMengHelper:
 * sharing with an image, the social user centre, feedback, update checks and analytics events.
 * Results are read from the umeng-stub log lines and from Robolectric's record of toasts and
 * dialogs.
 */
package com.dorderia.kgame;

import static com.dorderia.kgame.GameTestSupport.logs;
import static com.dorderia.kgame.GameTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UMengHelperTest {
	private KGameActivity mGame;

	@Before
	public void setUp() {
		mGame = startGame();
		// Idles so the update answer posted during start has run before each test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int pngSize(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The share stub logs the byte count of the image it gets, so sizes are compared as PNGs
		// encoded at quality 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.size();
	}

	private static Bitmap solid(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A uniform fill makes the encoded size depend only on the dimensions, so two bitmaps of
		// one size compare equal.
		bitmap.eraseColor(0xff336699);
		return bitmap;
	}

	@Test
	public void shareWithoutImageSendsSharePng() throws Exception {
		// An empty image path makes the helper share the bundled share.png, expected at its
		// re-encoded PNG size.
		int size = pngSize(BitmapFactory.decodeStream(mGame.getAssets().open("share.png")));
		JniNativeHelper.jniShareMessage("Come and play", "");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(logs("umeng-stub").contains("shareTo(Come and play, " + size + " bytes)"));
	}

	@Test
	public void shareWithImageSendsItAtHalfSize() throws Exception {
		File image = new File(mGame.getCacheDir(), "score.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			solid(40, 20).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JniNativeHelper.jniShareMessage("My score", image.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		// A 40x20 image must arrive at 20x10, half of each side.
		assertTrue(logs("umeng-stub").contains("shareTo(My score, " + pngSize(solid(20, 10)) + " bytes)"));
	}

	@Test
	public void thirdPlatformOpensUserCentre() {
		JniNativeHelper.jniShowThirdPlatform();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(logs("umeng-stub").contains("openUserCenter(授权管理中心, SOCIAL, 16)"));
	}

	@Test
	public void feedbackReusesOneAgent() {
		JniNativeHelper.jniFeedback();
		JniNativeHelper.jniFeedback();

		// One FeedbackAgent serves both calls, so the helper must keep the agent after its first
		// use.
		assertEquals(1, Collections.frequency(logs("umeng-stub"), "FeedbackAgent()"));
		assertEquals(2, Collections.frequency(logs("umeng-stub"), "startFeedbackActivity()"));
	}

	@Test
	public void checkUpdateWithoutUpdateSaysLatest() {
		JniNativeHelper.jniCheckUpdate();
		shadowOf(Looper.getMainLooper()).idle();

		// With no response set, the update stub answers status 1 and the helper toasts that this
		// is the latest version.
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkUpdateWithUpdateShowsDialogOrAsksForSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The response answers only the next update, with status 0, because update takes it and
		// clears it.
		UmengUpdateAgent.setUpdateResponse(new UpdateResponse());
		JniNativeHelper.jniCheckUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("umeng-stub").contains("showUpdateDialog()"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, ShadowToast.shownToastCount());

		// Without storage the same kind of answer gives an SD-card toast instead of the dialog;
		// the response is set again since the first one was used up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		UmengUpdateAgent.setUpdateResponse(new UpdateResponse());
		JniNativeHelper.jniCheckUpdate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("检测到新版本，需要SD卡才能自动更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventsReachAnalytics() {
		UMengHelper.onEvent("login", "guest");
		UMengHelper.onEvent("buy", "product", "chip1");
		// The three-argument onEvent arrives as a one-entry map; maps are logged through
		// HashMap.toString, as {chips=500}.
		UMengHelper.onEvent("win", new HashMap<String, String>(Collections.singletonMap("chips", "500")));
		UMengHelper.onPause();

		assertTrue(logs("umeng-stub").containsAll(Arrays.asList(
				"onEvent(login, guest)", "onEvent(buy, {product=chip1})", "onEvent(win, {chips=500})", "onPause()")));
	}
}
