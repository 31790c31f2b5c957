/*
 * Persists game data in shared preferences and prepares a folder on external storage. The profit
 * value is cached in a static field: loadLocalData must run before getLocalProfit returns the
 * saved figure, and updateLocalProfit adds to the cache and writes the new total back. String
 * values are read and written on each call with no cache.
 */
package com.dorderia.kgame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * All values live in the "profile_kgame" preferences file, opened in private mode.
 */
public class LocalDataMgr{
	public final static  String PROFILE_KGAME = "profile_kgame";
	private static float m_fLocalProfit = 0.0f;
	
	//////////////////////////////////////////////////
	// 初始化SDCard上的文件保存目录
	//////////////////////////////////////////////////
	public static void initMgr(){
		String strStateString = Environment.getExternalStorageState();
		// Nothing is created when storage is not mounted; mkdirs also creates any missing parent
		// folders.
		if(Environment.MEDIA_MOUNTED.equals(strStateString)){//检查sdcard是否存在    
			File sdCardDir = Environment.getExternalStorageDirectory();
			String sPath = sdCardDir.getPath()+"/com.dorderia.kgame";
			File path = new File(sPath);
			if (!path.exists()) { 
				path.mkdirs(); 
			}
		}
	}
	
	//////////////////////////////////////////////////
	// 加载本地偏好设置数据
	//////////////////////////////////////////////////	
	public static void loadLocalData(Activity hostAct){
		SharedPreferences settings = hostAct.getSharedPreferences(PROFILE_KGAME, Context.MODE_PRIVATE);
		m_fLocalProfit = settings.getFloat("LocalProfit", 0.0f);
	}
	
	public static void updateLocalProfit(Activity hostAct, float fProfit){
		// For example, a cached 10.5 and a delta of -2.0 store 8.5; commit writes synchronously
		// before returning.
		m_fLocalProfit += fProfit;
        SharedPreferences settings = hostAct.getSharedPreferences(PROFILE_KGAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("LocalProfit", m_fLocalProfit);
        editor.commit();
	}
	
	public static float getLocalProfit(){
		return m_fLocalProfit;
	}
	
	public static String readValue(Activity hostAct,String strName){
		String strValue = "";
		try {
			SharedPreferences settings = hostAct.getSharedPreferences(PROFILE_KGAME, Context.MODE_PRIVATE);
			// A missing key, or any exception, returns the empty string, which jniGetDeviceID
			// treats as nothing stored.
			strValue = settings.getString(strName, "");
		} catch (Exception e) {
		}
		return strValue;	
	}
	public static void writeValue(Activity hostAct,String strName,String strValue){
		SharedPreferences settings = hostAct.getSharedPreferences(PROFILE_KGAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(strName, strValue);
        editor.commit();
	}
}
