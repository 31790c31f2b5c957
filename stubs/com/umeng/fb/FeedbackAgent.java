// Stand-in for the UMeng feedback SDK: each call is reported through android.util.Log.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
		Log.i(MobclickAgent.TAG, "FeedbackAgent()");
	}

	/**
	 * Logs only, opening no feedback screen.
	 */
	public void startFeedbackActivity() {
		Log.i(MobclickAgent.TAG, "startFeedbackActivity()");
	}
}
