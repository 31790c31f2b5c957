// Stand-in for the MM billing service: init succeeds (100); an order gets a new trade id and is
// answered unpaid (401), a query "not ordered" (201), each later on the main looper. Only a test's
// own call to setPaid makes it answer paid (102) and ordered (101).
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Purchase {
	public static final String TAG = "mm-stub";
	private static final Purchase mInstance = new Purchase();
	private static boolean mPaid = false;
	private int mTradeCount = 0;

	public static Purchase getInstance() {
		return mInstance;
	}

	public static void setPaid(boolean paid) {
		mPaid = paid;
	}

	public void setAppInfo(String appId, String appKey) {
		Log.i(TAG, "setAppInfo(" + appId + ", " + appKey + ")");
	}

	public void setTimeout(int connectTimeout, int readTimeout) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		Log.i(TAG, "init()");
		later(new Runnable() {
			public void run() {
				listener.onInitFinish(100);
			}
		});
	}

	public String order(Context context, String payCode, final OnPurchaseListener listener) {
		final String tradeId = "MM" + System.currentTimeMillis() + "-" + (++mTradeCount);
		Log.i(TAG, "order(" + payCode + ") = " + tradeId);
		final boolean paid = mPaid;
		later(new Runnable() {
			public void run() {
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("TradeID", tradeId);
				listener.onBillingFinish(paid ? 102 : 401, info);
			}
		});
		return tradeId;
	}

	public void query(Context context, String payCode, final OnPurchaseListener listener) {
		Log.i(TAG, "query(" + payCode + ")");
		final boolean paid = mPaid;
		later(new Runnable() {
			public void run() {
				listener.onQueryFinish(paid ? 101 : 201, new HashMap<String, String>());
			}
		});
	}

	private static void later(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
