/*
 * Runs game-currency purchases through the MM purchase SDK. initHelper starts the SDK, and buyChip
 * asks the game server for an order. mHttpHandler receives that order and calls doBuyChip, which
 * starts the SDK payment; a successful billing then calls notifyServer, and the server's answer
 * ends in JniNativeHelper.onPayResult. One purchase at a time is carried across these async
 * callbacks in the mLast* fields. The pending order ID and product ID are also stored through
 * LocalDataMgr, so checkMissingOrder can later recover a payment that was charged but never
 * confirmed.
 */
package com.dorderia.kgame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MMBillHelper implements PaymentManager.IPayHelper
{
	/**
	 * Lifecycle of the helper: Original until initHelper runs, Initializing while waiting for
	 * onInitFinish, Initialized after code 100, UnInitialized after any other init code.
	 */
	private static final int MMStatus_Original = 0;
	private static final int MMStatus_Initializing = 1;
	private static final int MMStatus_Initialized = 2;
	private static final int MMStatus_UnInitialized = 3;
	
	private String mAppID  = "YOUR_MM_APP_ID";
	private String mAppKey = "YOUR_MM_APP_KEY";
	private Activity mMainAct = null;
	
	/**
	 * Each new purchase overwrites these, so a second purchase started before the first finishes
	 * replaces the first one's order, token and product.
	 */
	private String mLastPID   = "";
	private String mLastOrderID = "";
	private String mLastToken   = "";
	private String mLastMMID = "";
	/**
	 * Set only in initHelper; buyChip, doBuyChip and checkMissingOrder all dereference it, so
	 * initHelper must be called first.
	 */
	private Purchase mPurchase = null;
	
	private int mHelperStatus = MMStatus_Original;

	@Override
	public void initHelper(final Activity act)
	{
		// The status is set before init starts, so isInitialized already reports true while the
		// SDK is still initializing.
		mHelperStatus = MMStatus_Initializing;
		mMainAct      = act;
        mPurchase = Purchase.getInstance();
        mPurchase.setAppInfo(mAppID, mAppKey);
        // 短信计费 设置订单查询超时时间
        mPurchase.setTimeout(10000,10000);
        mPurchase.init(act, new OnPurchaseListener(){
            @Override
            public void onAfterApply() {
            }
            @Override
            public void onBeforeApply() {
            }
            @Override
            public void onAfterDownload() {
            }
            @Override
            public void onBeforeDownload() {
            }
            @Override
            public void onBillingFinish(int arg0, HashMap arg1) {
            }
            @Override
            public void onQueryFinish(int arg0, HashMap arg1) {
            }
            @Override
            public void onUnsubscribeFinish(int arg0) {
            }
            @Override
			public void onInitFinish(int code)
			{
				// 100：初始化成功
				if (code == 100)
				{
					mHelperStatus = MMStatus_Initialized;
					// A buyChip call made during initialization left its product and token in
					// mLastPID/mLastToken, so it is replayed here; with no deferred purchase, the
					// code instead looks for an order left unfinished earlier.
					if (mLastPID.length() > 0)
					{
						buyChip(mLastToken, mLastPID);
					}
					else
					{
						checkMissingOrder(false);
					}
				}
				else
				{
					// Only another initHelper call leaves this state; until then buyChip just
					// stores its arguments and logs.
					mHelperStatus = MMStatus_UnInitialized;
					JniNativeHelper.showPopupBox("支付接口初始化失败：\n" + getRetMessage(code), true);
				}
			}
        });
	}
	@Override
	public boolean isInitialized()
	{
		// True for Initializing and UnInitialized as well; only a helper whose initHelper has
		// never run counts as not initialized.
		return mHelperStatus != MMStatus_Original;
	}
	
	@Override
	public boolean buyChip(String token, String pid)
	{
	    // Returns false only when a leftover order blocks the purchase; both a deferred call and a
	    // queued order request return true.
	    boolean bResult = true;
	    
		if (mHelperStatus != MMStatus_Initialized)
    	{
			mLastToken = token;
			mLastPID   = pid;
    		Log.i("cocos2d-x", "接口正在初始化，初始化完成以后自动支付");
    	}
		else
		{
			// A non-empty stored LastOrderID means an earlier order was created but never cleared,
			// so recovery starts and the new purchase is reported as failed.
			mLastOrderID = LocalDataMgr.readValue(mMainAct, "LastOrderID");
	    	if (mLastOrderID.length() > 0)
	    	{
	    		checkMissingOrder(true);
	    		
	    		bResult = false;
	    		JniNativeHelper.onPayResult(pid, false, "有漏单尚未完成，正在处理漏单");
	    	}
	    	else
	    	{
	    		mLastToken = token;
	    		mLastPID   = pid;
	    		
	    		JniNativeHelper.showPopupBox("正在生成订单信息……", false);
	            // For example, with host H, pid "p1" and token "t", the URL is
	            // "H/payorder?paytype=mm&productid=p1&token=t".
	            String strURL = String.format("%s/payorder?paytype=%s&productid=%s&token=%s",
	            		JniNativeHelper.getHostAddr(),
	            		"mm",
	            		pid,
	            		token
	            		);
	            // The reply comes back to mHttpHandler tagged "OrderINfo", and the handler
	            // branches on this exact tag.
	            KGRequestHelper.singleton().appendGetRequst(strURL, "OrderINfo", mHttpHandler);
	    	}
		}
    	
    	return bResult;
	}
	
    /**
     * Turns an SDK result code from either init or billing into a user message; any code not
     * listed keeps the generic payment-failed text.
     */
    private String getRetMessage(int retCode)
    {
    	String strRet = "订单支付失败";
    	
        switch (retCode) 
        {   
	    case 110:
	        strRet = "没有网络连接";
	    	break;
	    case 111:
	        strRet = "手机不是移动卡";
	    	break;
	    case 112:
	        strRet = "调用参数错误";
	    	break;
	    case 113:
	        strRet = "未正确完成初始化";
	    	break;
	    case 114:
	        strRet = "设备不支持GSM";
	    	break;
	    case 115:
	        strRet = "网络连接超时";
	    	break;
	    case 116:
	        strRet = "重复初始化";
	    	break;
	    case 120:
	        strRet = "调用请求冲突";
	    	break;
	    case 200:
	        strRet = "渠道加载失败";
	    	break;
	    case 210:
	    case 211:
	    case 212:
	    case 213:
	        strRet = "设备不支持";
	    	break;
	    case 214:
	        strRet = "应用权限配置错误";
	    	break;
	    case 218:
	        strRet = "设备不是标准ROM";
	    	break;
	    case 219:
	        strRet = "初始化网络连接失败";
	    	break;
	    case 220:
	        strRet = "初始化短信未送达";
	    	break;
	    case 221:
	        strRet = "初始化失败";
	    	break;
        default:
        	break;
        }
        
        return strRet;
    }
    
    /**
     * Handles finished HTTP requests (msg.what 7) and branches on the request tag; other messages
     * are ignored.
     */
    protected Handler mHttpHandler = new Handler()
    {
    	public void handleMessage(Message msg)
        {
			if (msg.what == 7) {
				KGRequestHelper.KGRequstItem objItem = (KGRequestHelper.KGRequstItem) msg.obj;

				// Expects dataresponse.result plus data.orderid, productid and paycode; the
				// server's productid replaces the one passed to buyChip.
				if (objItem.m_strTag == "OrderINfo") {
					try {
						JSONObject jsonRoot = new JSONObject(objItem.m_strResponse);
						JSONObject jsonRes  = jsonRoot.getJSONObject("dataresponse");

						if (jsonRes.getBoolean("result")) {
							JSONObject jsonData = jsonRes.getJSONObject("data");
							mLastOrderID = jsonData.getString("orderid");
							mLastPID = jsonData.getString("productid");
							final String strPayCode = jsonData.getString("paycode");
							
							// 生成新的订单以后写入本地
							LocalDataMgr.writeValue(mMainAct, "LastOrderID", mLastOrderID);
							LocalDataMgr.writeValue(mMainAct, "LastPID", mLastPID);

							// The order is stored before the SDK payment starts, so a payment
							// interrupted after charging can still be found by checkMissingOrder.
							doBuyChip(strPayCode);
						} else {
							JniNativeHelper.onPayResult(mLastPID, false, "生成订单失败：" + jsonRes.getString("message"));
						}
					} catch (Exception excLoad) {
						JniNativeHelper.onPayResult(mLastPID, false, "生成订单失败");
					}
				} else if (objItem.m_strTag == "NotifyServer") {
					// A null or empty reply keeps the stored order, which leaves it for recovery;
					// the user message says it will be handled at next login.
					if (objItem.m_strResponse != null
							&& objItem.m_strResponse.length() > 0) {
						try {
							JSONObject jsonRoot = new JSONObject(objItem.m_strResponse);
							JSONObject jsonRes  = jsonRoot.getJSONObject("dataresponse");

							// Only a confirmed server result clears the stored keys; on rejection
							// they stay, and the next buyChip is refused as a leftover order.
							if (jsonRes.getBoolean("result")) {
								JniNativeHelper.onPayResult(mLastPID, true, "");
								
								// 清除漏单标识
								LocalDataMgr.writeValue(mMainAct, "LastOrderID", "");
								LocalDataMgr.writeValue(mMainAct, "LastPID", "");
								LocalDataMgr.writeValue(mMainAct, "LastDesc", "");
								LocalDataMgr.writeValue(mMainAct, "LastName", "");
								LocalDataMgr.writeValue(mMainAct, "LastOrderPx", "");
							} else {
								JniNativeHelper.onPayResult(mLastPID, false, "筹码添加失败："+ jsonRes.getString("message"));
							}
						} catch (Exception excLoad) {
							JniNativeHelper.onPayResult(mLastPID, false, "订单支付失败");
						}
					} else {
						JniNativeHelper.onPayResult(mLastPID, false, "筹码添加失败，网络异常\n漏单将在下次登录时处理");
					}
				}
			}
		}
    };
    
    private void doBuyChip(final String strPayCode)
    {
		JniNativeHelper.showPopupBox("正在调用支付接口……", false);

		// The value returned by order is kept in mLastMMID and sent as mobiletradeno once billing
		// reports success.
		mLastMMID = mPurchase.order(mMainAct, strPayCode, new OnPurchaseListener() {
			@Override
			public void onAfterApply() {
			}

			@Override
			public void onAfterDownload() {
			}

			@Override
			public void onBeforeApply() {
			}

			@Override
			public void onBeforeDownload() {
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onBillingFinish(int code, HashMap arg1) {
				
				// 102：订购成功
				if (code == 102) {
					notifyServer(mLastMMID);
				} else {
					// 清除漏单标识
					LocalDataMgr.writeValue(mMainAct, "LastOrderID", "");
					LocalDataMgr.writeValue(mMainAct, "LastPID", "");
					LocalDataMgr.writeValue(mMainAct, "LastDesc", "");
					LocalDataMgr.writeValue(mMainAct, "LastName", "");
					LocalDataMgr.writeValue(mMainAct, "LastOrderPx", "");

					// The stored keys were cleared just above, so a failed billing never blocks a
					// later buyChip.
					JniNativeHelper.onPayResult(mLastPID, false, getRetMessage(code));
				}
			}

			@Override
			public void onInitFinish(int arg0) {
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onQueryFinish(int arg0, HashMap arg1) {
			}

			@Override
			public void onUnsubscribeFinish(int arg0) {
			}
		});
    }
    
    private void notifyServer(String mmOrderID)
    {
        // Reads mLastOrderID and mLastToken from the fields, so they must still hold the current
        // order, e.g. "H/mmcallback?orderid=O&token=T&mobiletradeno=M".
        String strURL = String.format("%s/mmcallback?orderid=%s&token=%s&mobiletradeno=%s",
        		JniNativeHelper.getHostAddr(),
        		mLastOrderID,
        		mLastToken,
        		mmOrderID
        		);
        KGRequestHelper.singleton().appendPostRequst(strURL, "NotifyServer", mHttpHandler);
    }
  
    /**
     * Reloads the stored product and order into the fields, then asks the SDK whether that product
     * was bought.
     */
    public void checkMissingOrder(boolean bAlert)
    {
    	mLastPID = LocalDataMgr.readValue(mMainAct, "LastPID");
    	mLastOrderID = LocalDataMgr.readValue(mMainAct, "LastOrderID");
    	// An empty stored order ID means nothing is pending, so it only logs.
    	if (mLastOrderID.length() <= 0)
    	{
    		Log.v("cocos2d-x", "没有漏单");
    	}
    	else
    	{
    		mPurchase.query(mMainAct, mLastPID, new OnPurchaseListener() {
                @Override
                public void onAfterApply() {
                }
                @Override
                public void onAfterDownload() {
                }
                @Override
                public void onBeforeApply() {
                }
                @Override
                public void onBeforeDownload() {
                }
				@Override
				public void onBillingFinish(int code, HashMap arg1) {
				}
                @Override
                @SuppressWarnings("unchecked")
                public void onInitFinish(int code) {
                }
				@Override
				@SuppressWarnings("unchecked")
				public void onQueryFinish(int code, HashMap arg1) {
					// 101：查询到已订购
					if (code == 101) {
						// Sends mLastMMID, the value last returned by mPurchase.order in this
						// instance, which is still "" if no order ran.
						notifyServer(mLastMMID);	
					} else {
						// 没有查询到订购记录，标识清除
						LocalDataMgr.writeValue(mMainAct, "LastOrderID", "");
						// Unlike the server-confirmed path, this clears only LastOrderID and
						// LastPID.
						LocalDataMgr.writeValue(mMainAct, "LastPID", "");
					}
				}
				@Override
				public void onUnsubscribeFinish(int arg0) {
				}
    		});
    	}
    }
}
