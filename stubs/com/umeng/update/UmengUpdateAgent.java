// Stand-in for the UMeng update SDK: there is no update server here, so update answers
// "no update" (status 1) later on the main looper to the listener set by then, unless a test's own
// call to setUpdateResponse handed it a new version to answer once with status 0.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class UmengUpdateAgent {
	private static UmengUpdateListener mListener = null;
	private static UpdateResponse mResponse = null;

	public static void setUpdateResponse(UpdateResponse response) {
		mResponse = response;
	}

	public static void update(Context context) {
		Log.i(MobclickAgent.TAG, "update()");
		final UpdateResponse response = mResponse;
		mResponse = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onUpdateReturned(response != null ? 0 : 1, response);
				}
			}
		});
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.i(MobclickAgent.TAG, "setUpdateOnlyWifi(" + onlyWifi + ")");
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		Log.i(MobclickAgent.TAG, "setUpdateAutoPopup(" + autoPopup + ")");
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mListener = listener;
	}

	/**
	 * Drops the listener; the real agent reports download progress to it.
	 */
	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	/**
	 * Shows a fixed dialog, ignoring the response the real SDK would display.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.i(MobclickAgent.TAG, "showUpdateDialog()");
		new AlertDialog.Builder(context).setTitle("Update").setMessage("A new version is ready").show();
	}
}
