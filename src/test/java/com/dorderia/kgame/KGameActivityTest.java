/*
 * Checks what KGameActivity does at start and when the native side calls through JniNativeHelper:
 * the values it hands native code, its window flag and storage folder, analytics and update calls,
 * alert dialogs, and the photo flow, where a camera capture is followed by a crop and the outcome
 * is reported as an onFaceCaptured log line.
 */
package com.dorderia.kgame;

import static com.dorderia.kgame.GameTestSupport.idleUntil;
import static com.dorderia.kgame.GameTestSupport.logs;
import static com.dorderia.kgame.GameTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KGameActivityTest {
	@Test
	public void startTellsNativeAndLoadsStoredData() throws Exception {
		// Storage is marked mounted before start so the game can create its folder, asserted
		// below; the profit is committed synchronously so start reads 2.5.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().getSharedPreferences(LocalDataMgr.PROFILE_KGAME, Context.MODE_PRIVATE)
				.edit().putFloat("LocalProfit", 2.5f).commit();

		KGameActivity game = startGame();
		shadowOf(Looper.getMainLooper()).idle();

		// Calls into native code are checked as log lines under the tag kgame.
		assertTrue(logs("kgame").contains("setPackageName(com.dorderia.kgame)"));
		assertEquals("http://localhost:18765", JniNativeHelper.getHostAddr());
		assertEquals("kgame", JniNativeHelper.jniGetChannel());
		assertEquals(2.5f, JniNativeHelper.jniGetLocalProfit(), 0.0f);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.dorderia.kgame").isDirectory());
		assertTrue(logs("umeng-stub").containsAll(java.util.Arrays.asList("onError()", "update()", "onResume()")));
		// After idling, the update stub's posted answer has run, yet start must not have shown any
		// toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void alertShowsTitleAndText() throws Exception {
		startGame();
		// Message comes first and title second; the dialog is looked for only after the main
		// looper runs.
		JniNativeHelper.showAlertMsg("Not enough chips", "Notice");
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Not enough chips", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void photoIsCapturedCroppedAndReported() throws Exception {
		KGameActivity game = startGame();
		String face = Environment.getExternalStorageDirectory().getPath() + "/com.dorderia.kgame/myface.png";
		JniNativeHelper.jniTakePhoto();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(KGameActivity.MESSAGE_PHOTO, capture.requestCode);
		assertEquals("file://" + face, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

		// receiveResult drives onActivityResult; an OK capture must start the crop, with request
		// code MESSAGE_CUT and 92 pixels of output width.
		shadowOf(game).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(KGameActivity.MESSAGE_CUT, crop.requestCode);
		assertEquals(92, crop.intent.getIntExtra("outputX", 0));

		shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// The report may arrive after this call returns, so the test polls for it; on success the
		// path comes with true and an empty third argument.
		idleUntil(() -> logs("kgame").contains("onFaceCaptured(" + face + ", true, )"));
	}

	@Test
	public void cancelledPhotoOrCropIsReportedAsFailed() throws Exception {
		KGameActivity game = startGame();
		String failed = "onFaceCaptured(" + Environment.getExternalStorageDirectory().getPath() + "/com.dorderia.kgame/myface.png, false, )";
		JniNativeHelper.jniTakePhoto();
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled capture, even with null data, starts no crop and reports false with the same
		// path.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertTrue(logs("kgame").contains(failed));

		JniNativeHelper.jniTakePhoto();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// An OK capture followed by a cancelled crop also reports false, making two failure lines
		// in all.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, Collections.frequency(logs("kgame"), failed));
	}
}
