// Stand-in for the UMeng social SDK's factory: each call is reported through android.util.Log,
// the image as its byte count.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService(descriptor, type);
	}

	public static void shareTo(Activity act, String text, byte[] image) {
		Log.i(MobclickAgent.TAG, "shareTo(" + text + ", " + (image == null ? "no" : image.length) + " bytes)");
	}
}
