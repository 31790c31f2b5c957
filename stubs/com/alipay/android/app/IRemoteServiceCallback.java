// Stand-in for the Alipay plug-in's callback interface: a plain Java type over android.os.Binder.
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {
	boolean isHideLoadingScreen() throws RemoteException;

	void payEnd(boolean success, String msg) throws RemoteException;

	void startActivity(String packageName, String className, int callingPid, Bundle bundle) throws RemoteException;

	/**
	 * Attaches no descriptor and handles no transactions, unlike AIDL-generated stubs.
	 */
	public static abstract class Stub extends Binder implements IRemoteServiceCallback {
		public IBinder asBinder() {
			return this;
		}
	}
}
