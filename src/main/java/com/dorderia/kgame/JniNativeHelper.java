/*
 * Bridges native code and the Android side. init stores the main activity and a handler, and reads
 * two manifest meta-data values; the other Java methods depend on those stored references, so init
 * must run first. Methods that show UI or start other activities only post a message whose what
 * code KGameActivity's handler switches on, with arguments packed into an AlertMessage. Storage
 * and value lookups call LocalDataMgr directly on the caller's thread. Some native methods, such
 * as setPackageName and onFaceCaptured, are called from KGameActivity.
 */
package com.dorderia.kgame;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class JniNativeHelper {
    private static Handler mHandler = null;
	private static Activity mMainAct = null;
	private static String mChannel = "";
	private static String mServer = "";
	//需在主Activity的onCreate中调用
	public static void init(Activity ma, Handler handler){
		mHandler = handler;
		mMainAct = ma;
        
        try{
            PackageManager pm = mMainAct.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(mMainAct.getPackageName(),
              PackageManager.GET_META_DATA);
              // If the application has no meta-data bundle, this lookup throws, the warning is
              // logged and both values stay empty strings.
              mChannel = info.metaData.getString("UMENG_CHANNEL");
              mServer = info.metaData.getString("Server");              
          }catch(Exception e){
          	Log.w("cocos2d-x","run into exception while geting channel");
          }
	}
	
	public static native void showPopupBox(String strInfo, boolean showMask);
	public static native String getHostAddr();
	public static native void setPackageName(String strName);
	public static native void onFaceCaptured(String strImageName, boolean bSuccess, String strSavePath);
	public static native void onPayResult(String strPID, boolean bSuccess, String strMsgContent);

	public static void showAlertMsg(String str, String title){
		// Note the argument order: str becomes the content and title becomes the title of the
		// AlertMessage, which the handler shows as a dialog.
		Message msg = mHandler.obtainMessage();
		msg.what = KGameActivity.MESSAGE_ALERT;
		msg.obj = new AlertMessage(title, str);
		msg.sendToTarget();
	}
	
	public static void jniPurchase(String uid, String pid){
		Message msg = mHandler.obtainMessage();
		msg.what = KGameActivity.MESSAGE_PAY;
		// The AlertMessage fields are reused for the purchase: the title carries the user id and
		// the content carries the product id.
		msg.obj = new AlertMessage(uid, pid);
		msg.sendToTarget();		
	}
	
	public static float jniGetLocalProfit(){
		return LocalDataMgr.getLocalProfit();
	}
	
	public static void jniUpdateLocalProfit(float delta){
		LocalDataMgr.updateLocalProfit(mMainAct, delta);
	}
	
	public static void jniWriteValue(String key, String value){
		LocalDataMgr.writeValue(mMainAct, key, value);
	}
	
	public static String jniReadValue(String key){
		return LocalDataMgr.readValue(mMainAct, key);
	}
	
	public static String jniGetStoragePath(){
		// The path ends with a slash so callers can append file names directly; only an exception
		// from mkdir clears it to an empty string.
		String strPath = Environment.getExternalStorageDirectory().getPath()+"/com.dorderia.kgame/";
		File fileFolder = new File(strPath);
		if(!fileFolder.exists())
		{
			try{
				fileFolder.mkdir();
			}catch(Exception e){
				strPath = "";
			}
		}
		
		return strPath;
	}
	
	public static String jniGetDeviceID(){
		// The ID is read from preferences; on first use the value is empty, so the Wi-Fi MAC
		// address is fetched and stored under "deviceid", and later calls return the stored value.
		String did = LocalDataMgr.readValue(mMainAct, "deviceid");
		if( did.length() <= 0 ){
			did = DeviceHelper.getMacAddress(mMainAct);
			LocalDataMgr.writeValue(mMainAct,"deviceid", did);
		}
		return did;
	}
	
	public static String jniGetChannel(){
		return mChannel;
	}
	
	public static String jniGetServer(){
		return mServer;
	}
	
	public static String jniGetVersion(){
		String strVer = "";
        try{
            PackageManager pm = mMainAct.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mMainAct.getPackageName(), 0);
            strVer = pi.versionName;
          }catch(Exception e){
          }
        return strVer;
	}
	
	public static void jniShareMessage(String strMsg, String strTitle){
		Message msg = mHandler.obtainMessage();
		msg.what = KGameActivity.MESSAGE_SHARE;
		msg.obj = new AlertMessage(strTitle, strMsg);
		msg.sendToTarget();
	}	
	
	public static void jniShowThirdPlatform(){
		Message msg = mHandler.obtainMessage();
		msg.what = KGameActivity.MESSAGE_PLATFORM;
		msg.sendToTarget();
	}	
	
	public static void jniFeedback(){
		UMengHelper.feedback();
	}
	
	public static void jniCheckUpdate(){
		UMengHelper.checkUpdate(true);
	}
	
	public static void jniTakePhoto(){
		Message msg = mHandler.obtainMessage();
		msg.what = KGameActivity.MESSAGE_PHOTO;
		msg.sendToTarget();
	}
}
