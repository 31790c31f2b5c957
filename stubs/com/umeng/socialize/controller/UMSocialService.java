// Stand-in for the UMeng social SDK's service: each call is reported through android.util.Log.
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class UMSocialService {
	private final String mDescriptor;
	private final RequestType mType;

	UMSocialService(String descriptor, RequestType type) {
		mDescriptor = descriptor;
		mType = type;
	}

	/**
	 * Logs only; the real service opens its user-centre screen.
	 */
	public void openUserCenter(Context context, int flags) {
		Log.i(MobclickAgent.TAG, "openUserCenter(" + mDescriptor + ", " + mType + ", " + flags + ")");
	}
}
