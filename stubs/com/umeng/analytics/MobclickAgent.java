// Stand-in for the UMeng analytics SDK: each call is reported through android.util.Log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class MobclickAgent {
	public static final String TAG = "umeng-stub";

	public static void setDebugMode(boolean debug) {
		Log.i(TAG, "setDebugMode(" + debug + ")");
	}

	public static void onError(Context context) {
		Log.i(TAG, "onError()");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume()");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause()");
	}

	/**
	 * Only logs; the real SDK records the event for upload to UMeng analytics.
	 */
	public static void onEvent(Context context, String id, String content) {
		Log.i(TAG, "onEvent(" + id + ", " + content + ")");
	}

	public static void onEvent(Context context, String id, HashMap<String, String> content) {
		Log.i(TAG, "onEvent(" + id + ", " + content + ")");
	}
}
