/*
 * Runs an in-app purchase through the Alipay plug-in service. buyChip installs the plug-in from
 * assets if it is absent; otherwise it binds the service and queues an order request to the game
 * server. mHttpHandler parses that reply, stores the order both in fields and in LocalDataMgr, and
 * calls doBuyChip. doBuyChip starts a thread that waits on lock for the service binder and calls
 * Pay. It then unbinds, reads the trade status and reports through JniNativeHelper.onPayResult.
 * initHelper must run first, because it supplies the activity and the ServiceConnection.
 */
package com.dorderia.kgame.AliPay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.dorderia.kgame.JniNativeHelper;
import com.dorderia.kgame.KGRequestHelper;
import com.dorderia.kgame.LocalDataMgr;
import com.dorderia.kgame.PaymentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

public class AliPayHelper implements PaymentManager.IPayHelper
{
	// Order informations are written into LocalDataMgr
	// when an order is created by the HK-Server.
	private String mLastPID 		= "";  
	/**
	 * These fields are set from the order reply. mLastPID is the product id that every onPayResult
	 * call in the handler and in the pay thread reports.
	 */
	private String mLastOrderID 	= "";  
	private String mLastDesc 		= "";  
	private String mLastName 		= "";
	private double mLastOrderPx 	= 0.0;  
	
	private Activity mMainAct 		= null;
	private ServiceConnection mSvrConnection	= null;
	/**
	 * Set by onServiceConnected, and cleared on disconnect and after each Pay call. The pay thread
	 * reads it after waiting on lock.
	 */
	private IAlixPay mAlixPay 		= null;
	/**
	 * This field is never reassigned, so the connection callback and the pay thread synchronize,
	 * wait and notify on the same monitor.
	 */
	private Integer lock = 0;
	
	/**
	 * Registered with the service only around a single Pay call in doBuyChip.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub()
	{


		public boolean isHideLoadingScreen() throws RemoteException {
			return false;
		}


		public void payEnd(boolean bSucc, String msg) throws RemoteException {			
		}


		// Launches the requested activity from mMainAct and adds the caller's pid to the extras as
		// "CallingPid". A null bundle is replaced by an empty one so the pid can still be
		// attached.
		public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException {
			Intent intent = new Intent(Intent.ACTION_MAIN,null);
			
			if (bundle == null)
				bundle = new Bundle();
			try {
				bundle.putInt("CallingPid", iCallingPid);
				intent.putExtras(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.setClassName(packageName, className);
			mMainAct.startActivity(intent);
		}
	};
	
	/**
	 * Created without an explicit Looper, so it handles messages on the looper of the thread that
	 * builds this helper. The item tag is the one given when the request was queued; buyChip
	 * queues its order request with "".
	 */
	protected Handler mHttpHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// 7: response of a queued HTTP request
			if ( msg.what == 7 )
			{
				KGRequestHelper.KGRequstItem item = (KGRequestHelper.KGRequstItem)msg.obj;
				if ( item.m_strTag == "" )
				{
					try
					{
						JSONObject res = new JSONObject(item.m_strResponse);
						res = res.getJSONObject("dataresponse");
						// When result is false, the failure is reported with the server's message.
						// A malformed body or a missing key throws instead and is reported as
						// failure in the catch.
						if ( res.getBoolean("result") )
						{
							JSONObject data = res.getJSONObject("data");
							mLastOrderID = data.getString("orderid");
							mLastPID = data.getString("productid");
							mLastDesc = data.getString("description");
							mLastName = data.getString("description");
							mLastOrderPx = data.getDouble("money");
							String orderInfo = data.getString("alipayinfo");
							// Write the order info to local storage.
							LocalDataMgr.writeValue(mMainAct, "LastOrderID", mLastOrderID);
							LocalDataMgr.writeValue(mMainAct, "LastPID", mLastPID);
							LocalDataMgr.writeValue(mMainAct, "LastDesc", mLastDesc);
							LocalDataMgr.writeValue(mMainAct, "LastName", mLastName);
							LocalDataMgr.writeValue(mMainAct, "LastOrderPx", String.format("", mLastOrderPx));
							// The alipayinfo string is Base64-decoded in the pay thread before it
							// is handed to Pay.
							doBuyChip(orderInfo);
						}
						else
						{
							JniNativeHelper.onPayResult(mLastPID, false, "" + res.getString("message"));
						}
					}
					catch (Exception e )
					{
						Log.v("", "" + e.getMessage());
						JniNativeHelper.onPayResult(mLastPID, false, "");
					}
				}
				else if ( item.m_strTag == "NotifyServer" )
				{
					// Any non-empty response counts as success. Only then is the stored order
					// cleared; a null or empty response keeps it and reports failure.
					if ( item.m_strResponse != null && item.m_strResponse.length() > 0 )
					{
						JniNativeHelper.onPayResult(mLastPID, true, "");
						// Clear local information if purchase successful.
						LocalDataMgr.writeValue(mMainAct, "LastOrderID", "");
						LocalDataMgr.writeValue(mMainAct, "LastPID", "");
						LocalDataMgr.writeValue(mMainAct, "LastDesc", "");
						LocalDataMgr.writeValue(mMainAct, "LastName", "");
						LocalDataMgr.writeValue(mMainAct, "LastOrderPx", "");
					}
					else
					{
						JniNativeHelper.onPayResult(mLastPID, false, "");
					}
				}
			}
		};
	};
	
	/**
	 * buyChip depends on this call, since it binds with mSvrConnection and uses mMainAct.
	 * isInitialized turns true once this has run.
	 */
	public void initHelper(Activity act)
	{
		mMainAct = act;
		
		mSvrConnection = new ServiceConnection() 
		{
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Wake up the pay thread waiting for the service.
				synchronized (lock) {
					// The binder is set while holding lock, so the pay thread that wakes from wait
					// sees it.
					mAlixPay = IAlixPay.Stub.asInterface(service);
					lock.notify();
				}
	        }
			public void onServiceDisconnected(ComponentName className) {
				// With the field null, the next buyChip binds again.
				mAlixPay = null;
		    }
		};
	}
	
	public boolean isInitialized()
	{
		return mSvrConnection != null;
	}
	
	// Check whether the mobile pay security plug-in is installed
	private boolean isMspExists()
	{
		boolean retVal = false;
		if ( mMainAct != null )
		{
			PackageManager pm = mMainAct.getPackageManager();
			// Scans every installed package for a case-insensitive name match. Returns false when
			// no activity has been set.
			List<PackageInfo> pkgList = pm.getInstalledPackages(0);
			for ( int i = 0; i < pkgList.size(); i++ )
			{
				PackageInfo pI = pkgList.get(i);
				if ( pI.packageName.equalsIgnoreCase("com.alipay.android.app") ) {
					retVal = true;
					break;
				}
			}
		} 
		return retVal;		
	}
	
	// Install MSP plug-in
	private void installMsp()
	{
		if (mMainAct != null)
		{
			// FileOutputStream truncates, so any earlier temp.apk in the cache directory is
			// replaced.
			String fileName = mMainAct.getCacheDir().getAbsolutePath() + "/" + "temp.apk";
			// Copy the plug-in apk from assets
			InputStream is = null;
			FileOutputStream fos = null;
			try 
			{
				is = mMainAct.getAssets().open(PartnerConfig.ALIPAY_PLUGIN_NAME);
				File file = new File(fileName);
			    file.createNewFile();
				fos = new FileOutputStream(file);
				byte[] temp = new byte[1024];
			    int i = 0;
			    // Copies in 1024-byte chunks until read returns -1 at end of stream.
			    while ((i = is.read(temp)) > 0)
			    {
			    	fos.write(temp, 0, i);
			    }
			    fos.close();
		        is.close();
			} 
			catch (IOException e) 
			{
		        e.printStackTrace();
			}
			// Make the apk accessible to the package installer
			try 
			{
				// The file sits in the app's private cache directory, so it is made world-readable
				// for the installer, which runs in another process.
				String command = "chmod 644 " + fileName;
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			// Starting the installer returns at once. The purchase is not resumed after
			// installation.
			Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
		    mMainAct.startActivity(intent);
		}
	}

	public boolean buyChip(String token, String pid) 
	{
		boolean retVal = false;
		
		// With the plug-in missing, failure is reported right away and false is returned, so the
		// player has to buy again once installation ends.
		if (isMspExists() == false) 
		{
			installMsp();
			JniNativeHelper.onPayResult(pid, false, "");
		} 
		else 
		{
			// Bind Alipay service first.
			if ( mAlixPay == null )
			{
				// Binding is asynchronous. The binder reaches onServiceConnected later, which is
				// why the pay thread waits on lock.
				Intent intent = new Intent(IAlixPay.class.getName());
				intent.setPackage("com.alipay.android.app");
				mMainAct.bindService(intent, mSvrConnection, Context.BIND_AUTO_CREATE);
			}
			
			// Get order information from the HK-Server
			JniNativeHelper.showPopupBox("", false);
			// For example, host "h", pid "p1" and token "t" give
			// "h/payorder?paytype=alipay&productid=p1&token=t". A true return only means the
			// request was queued.
			String strURL = String.format("%s/payorder?paytype=%s&productid=%s&token=%s", 
										  JniNativeHelper.getHostAddr(),
										  "alipay", pid, token);
			KGRequestHelper.singleton().appendGetRequst(strURL, "", mHttpHandler);
			retVal = true;
		}
		
		return retVal;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Chip buy process
	//////////////////////////////////////////////////////////////////////////////////////
	protected void doBuyChip(final String payInfo) 
	{
		JniNativeHelper.showPopupBox("", false);
		
		// Runs on its own thread so that the wait of up to five seconds and the blocking Pay call
		// stay off the handler's thread.
		Thread pay = new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
				    String strRet = null;
					
					// start pay for this orderInfo.
					try 
					{
						// Wait until the Alipay service is connected, at most 5 seconds:
						// if it never connects, mAlixPay stays null and the pay fails.
						synchronized(lock)
						{
							// If the service is already connected, the thread does not wait. After
							// a timeout mAlixPay is still null, and registerCallback throws, which
							// the outer catch reports as failure.
							if (mAlixPay == null)
								lock.wait(5000);
						}
						
						mAlixPay.registerCallback(mCallback);
						String sign = payInfo;
						String info = new String(Base64.decode(sign));
						strRet = mAlixPay.Pay(info);
						mAlixPay.unregisterCallback(mCallback);
						try
						{
							// The service is unbound after every payment, and errors from
							// unbinding are ignored. Nulling mAlixPay makes the next buyChip bind
							// again.
							mMainAct.unbindService(mSvrConnection);
							mAlixPay = null;
						}
						catch ( Exception e )
						{
							
						}
						// Parse the trade status out of the pay result.
						int imemoStart 	= strRet.indexOf("resultStatus=");
						// For "resultStatus={9000};memo=x", the search finds index 0, the start
						// moves to 13, ";memo=" is found at 19, and the substring is "{9000}".
						imemoStart 		+= "resultStatus=".length();
						int imemoEnd 	= strRet.indexOf(";memo=");
						String tradeStatus = strRet.substring(imemoStart, imemoEnd);
						
						// process the return of pay
						ResultChecker resultChecker = new ResultChecker(strRet);
						int ret = resultChecker.checkSign();
						
						// 1: signature check failed
						if (ret == 1) {
							// verify failed
							JniNativeHelper.onPayResult(mLastPID, false, "");
						} else {
							Log.i("", "");
							// Only "{9000}" is reported as success, and each listed code is
							// reported as failure. Any other status leaves onPayResult uncalled.
							if (tradeStatus.equals("{9000}")) {
								JniNativeHelper.onPayResult(mLastPID, true, "");
							} else if (tradeStatus.equals("{4000}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4001}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4003}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4004}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4005}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4006}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{4010}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{6000}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{6001}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							} else if (tradeStatus.equals("{6002}")) {
									JniNativeHelper.onPayResult(mLastPID, false, "");
							}
						}
					} 
					catch (Exception e) 
					{
						// This also catches Base64 errors, and a result without ";memo=", for
						// which substring is given an end of -1 and throws.
						JniNativeHelper.onPayResult(mLastPID, false, "");
					}
				} 
				finally 
				{
					// do nothing
				}
			}
		});
		pay.start();
	}
	
	/**
	 * Hashes the UTF-8 bytes of strSrc with MessageDigest and returns the digest as lowercase hex,
	 * two characters per byte. Returns null when the algorithm or the encoding is unavailable.
	 */
	public static final String getMD5Str(String strSrc) 
	{
    	MessageDigest md5 = null;
    	try {
    		md5 = MessageDigest.getInstance("");
    		// 清除信息摘要
    		md5.reset();
    		md5.update(strSrc.getBytes("UTF-8"));
    	} catch (NoSuchAlgorithmException e) {
    		return null;
    	} catch (UnsupportedEncodingException e) {
    		return null;
    	}
    	byte[] byteArray = md5.digest();
    	StringBuffer md5StrBuff = new StringBuffer();
    	for (int i = 0; i < byteArray.length; i++) {
    		// Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
    		// "ffffffff". A single-digit value such as 0x0A gives "a" and is padded to "0a".
    		if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
    			md5StrBuff.append("0").append(
    					Integer.toHexString(0xFF & byteArray[i]));
    		} else {
    			md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
    		}
    	}
    	return md5StrBuff.toString();
    }
	
	
	
}
