// Stand-in for the Alipay plug-in's service interface: a plain Java type over android.os.Binder,
// reached in this process only.
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {
	String Pay(String info) throws RemoteException;

	void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

	void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

	public static abstract class Stub extends Binder implements IAlixPay {
		private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Gives null for a remote binder, where AIDL-generated code returns a proxy.
		 */
		public static IAlixPay asInterface(IBinder binder) {
			return binder == null ? null : (IAlixPay)binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
