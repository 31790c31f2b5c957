/*
 * Collects device details into static fields and derives identifiers from them.
 * initializeDeviceInfo must run first, because getUniqueID only reads the fields it fills; until
 * then they hold their empty defaults. getUniqueID joins brand, model, IMEI and IMSI with hyphens
 * and hashes the result with getMD5Str. getMacAddress works separately and reads the Wi-Fi
 * connection info on each call.
 */
package com.dorderia.kgame;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceHelper {
	///////////////////////////////////////
	// SDK 版本号
	///////////////////////////////////////
	protected static String m_strSDKVersion = "";
	///////////////////////////////////////
	// 手机型号
	///////////////////////////////////////
	protected static String m_strPhoneModel= "";
	///////////////////////////////////////
	// 操作系统版本
	///////////////////////////////////////	
	protected static String m_strOSVersion = "";
	///////////////////////////////////////
	// 手机制造商
	///////////////////////////////////////	
	protected static String m_strManufacture = "";
	///////////////////////////////////////
	// 手机品牌
	///////////////////////////////////////	
	protected static String m_strBrand = "";
	///////////////////////////////////////
	// 手机设备名称
	///////////////////////////////////////	
	protected static String m_strDevice = "";
	///////////////////////////////////////
	// 国际移动设备标识
	///////////////////////////////////////	
	protected static String m_strIMEI = "";
	///////////////////////////////////////
	// 国际移动用户标识
	///////////////////////////////////////	
	protected static String m_strIMSI = "";
	
	public static void initializeDeviceInfo(Context context)
	{
		m_strSDKVersion = Build.VERSION.SDK;
		m_strPhoneModel = Build.MODEL;
		m_strOSVersion = Build.VERSION.RELEASE;
		m_strManufacture = Build.MANUFACTURER;
		m_strBrand = Build.BRAND;
		m_strDevice = Build.DEVICE;	
		// The IMEI and IMSI come from the telephony service; these calls need the phone-state
		// permission, and a SecurityException raised without it is not caught here.
		TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		m_strIMEI =tMgr.getDeviceId();
		m_strIMSI = tMgr.getSubscriberId();		
	}
	
	public static String getUniqueID()
	{
		// The four values are joined in a fixed order, so a change to any one of them, such as a
		// new SIM changing the IMSI, gives a different ID.
		String strBase = m_strBrand+"-"+m_strPhoneModel+"-"+m_strIMEI+"-"+m_strIMSI;
		return getMD5Str(strBase);
	}
	
	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or null if MD5 or
	 * UTF-8 is unavailable.
	 */
	public static final String getMD5Str(String strSource){
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(strSource.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}catch( UnsupportedEncodingException e){
			return null;
		}
		
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Integer.toHexString drops leading zeros, so a byte of 0x0A gives "a" and is padded
			// to "0a", keeping two characters per byte.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}		
	
	public static String getMacAddress(Context ctx){
		String strRet = "";
		// Any exception, such as a missing Wi-Fi service, leaves the empty-string default as the
		// result.
		try
		{
		  WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		  WifiInfo info = wifi.getConnectionInfo();
		  strRet = info.getMacAddress();
		}
		catch( Exception e){
		}
		return strRet;
	}
}
