// Stand-in for the binder of the Alipay plug-in's service: Pay answers unpaid, resultStatus={6001}
// (cancelled by the user); only a test's own call to setResultStatus makes it answer another status.
package com.alipay.android.app;

import android.util.Log;

public class AlixPayBinder extends IAlixPay.Stub {
	public static final String TAG = "alipay-stub";
	private String mResultStatus = "6001";
	private IRemoteServiceCallback mCallback = null;

	public void setResultStatus(String status) {
		mResultStatus = status;
	}

	public String Pay(String info) {
		Log.i(TAG, "Pay(" + info + ", " + (mCallback != null ? "callback" : "no callback") + ")");
		String result = "9000".equals(mResultStatus) ? info + "&success=\"true\"" : "";
		return "resultStatus={" + mResultStatus + "};memo={};result={" + result + "}";
	}

	public void registerCallback(IRemoteServiceCallback callback) {
		mCallback = callback;
	}

	public void unregisterCallback(IRemoteServiceCallback callback) {
		mCallback = null;
	}
}
