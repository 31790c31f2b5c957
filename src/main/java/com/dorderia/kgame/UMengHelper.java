/*
 * Static wrapper over the Umeng analytics, feedback, update and social-share SDKs. initHelper
 * stores the Activity in mMainAct, which every other method passes to the SDKs, so it must be
 * called first. It turns on debug mode and error reporting and runs a silent update check. The
 * remaining methods forward lifecycle events, custom events, feedback and share requests.
 */
package com.dorderia.kgame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class UMengHelper
{
	private static Activity mMainAct = null;
	private static FeedbackAgent mFbAgent = null;

	public static void initHelper(final Activity act)
	{
    	mMainAct = act;
        
        MobclickAgent.setDebugMode( true );
        
       // 开启U盟错误统计
        MobclickAgent.onError(act);
        // 检查更新
        checkUpdate(false);
	}
	
	/*
	 * 检查更新：关闭了自动弹出对话框，检测到新版本时在回调中调用
	 * UmengUpdateAgent.showUpdateDialog(mContext, updateInfo) 手动弹出对话框
	 */
	public static void checkUpdate(final boolean bAlert)
	{
		UmengUpdateAgent.update(mMainAct);
		UmengUpdateAgent.setUpdateOnlyWifi(false);  // 如果打开则只有在wifi环境下才会提示更新，关闭则任何情况下都会提示更新
		UmengUpdateAgent.setUpdateAutoPopup(false);

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
			{
				// bAlert only controls the toasts; the startup check passes false, so the sole
				// visible result is the update dialog.
				switch (updateStatus)
				{
				case 0: // has update
					// The dialog appears only with external storage mounted, since the toast below
					// says the update needs an SD card.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						UmengUpdateAgent.showUpdateDialog(mMainAct, updateInfo);
					}
					else
					{
						if (bAlert)
						{
							Toast.makeText(mMainAct, "检测到新版本，需要SD卡才能自动更新", Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 1: // has no update
					Log.i("umeng", "no new version umeng");
					if (bAlert)
					{
						Toast.makeText(mMainAct, "已经是最新版本", Toast.LENGTH_LONG).show();
					}
					break;
				case 2: // none wifi
					Log.i("umeng", "only update on wifi");
					if (bAlert)
					{
						Toast.makeText(mMainAct, "请在wifi下使用自动升级", Toast.LENGTH_LONG).show();
					}
					break;
				case 3: // time out
					Log.i("umeng", "checking time out");
					if (bAlert)
					{
						Toast.makeText(mMainAct, "版本检查超时", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		});
		
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener()
		{
			@Override
			public void OnDownloadUpdate(int progress)
			{
			}

			@Override
			public void OnDownloadStart()
			{
			}

			@Override
			public void OnDownloadEnd(int result, String file)
			{
				// A result of 1 counts as a finished download; every other value shows the error
				// toast.
				if (result != 1)
				{
					Toast.makeText(mMainAct, "下载更新出错", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(mMainAct, "下载更新完成", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static void feedback()
	{
		// Created on first use and reused for later feedback calls.
		if (mFbAgent == null)
		{
			mFbAgent = new FeedbackAgent(mMainAct);
		}
		mFbAgent.startFeedbackActivity();
	}
	
	//将Bitmap转换成byte[]类型的数组     
	//参数Bitmap（需要转换的bitmap对象）     
	private static byte[] bitmap2Bytes(Bitmap bitmap)
	{		
	    //定义一个字节输出流对象     
	    ByteArrayOutputStream baos = null;    
	    byte[] bs = null;    
	    // Returns null for a null bitmap or when compression throws; the quality value 100 is
	    // ignored for lossless PNG.
	    if(bitmap!=null){    
	        try{   
	            //初始化字节流输出对象     
	            baos= new ByteArrayOutputStream();    
	            //将bitmap以PNG格式保存字节  
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);   
	            //将字节流baos转换为字节数组bs    
	            bs=baos.toByteArray();    
	        }catch(Exception e){       
	             try{
	                 if (baos != null){    
	                     //关闭流     
	                     baos.close();    
	                 }   
	             }catch (IOException e1) {      
	             }
	        }
	    }    
	    return bs;    
	}
	
	public static void shareMessage(String strMsg, String strImg)
	{
		byte[] bImg = null;
		try
		{
			// An empty path shares the bundled asset "share.png". Otherwise the file is decoded
			// and halved, e.g. 800x600 becomes 400x300.
			if (strImg.length() <= 0)
			{
				Bitmap bm;
				InputStream is = mMainAct.getAssets().open("share.png");
				bm = BitmapFactory.decodeStream(is);
				is.close();
				
				bImg = bitmap2Bytes(bm);
			}
			else
			{
				Bitmap bm = BitmapFactory.decodeFile(strImg);
				bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, false);
				bImg = bitmap2Bytes(bm);
			}
		}
		catch (Exception excLoad)
		{
		}
		// Any load failure above is swallowed, including a null strImg or an image that fails to
		// decode, so sharing still runs with bImg null.
		UMServiceFactory.shareTo(mMainAct, strMsg, bImg);
	}
	
    /**
     * onResume and onPause forward the Activity lifecycle to MobclickAgent session tracking.
     */
    public static void onResume()
    {
        MobclickAgent.onResume(mMainAct);
    }
    
    public static void onPause()
    {
        MobclickAgent.onPause(mMainAct);
    }
    
    public static void onEvent(String strID, String strContent)
    {
    	MobclickAgent.onEvent(mMainAct, strID, strContent);
    }
    
    public static void onEvent(String strID, String strKey, String strValue)
    {
    	// Wraps a single key/value pair in a map, then reports it just as the map overload does.
    	HashMap<String, String> mapContent = new HashMap<String, String>();
    	mapContent.put(strKey, strValue);
    	
    	MobclickAgent.onEvent(mMainAct, strID, mapContent);
    }
    
    public static void onEvent(String strID, HashMap<String, String> mapContent)
    {
    	MobclickAgent.onEvent(mMainAct, strID, mapContent);
    }
    
    public static void showPlatform()
    {
    	UMSocialService umService = UMServiceFactory.getUMSocialService("授权管理中心", RequestType.SOCIAL);
    	umService.openUserCenter(mMainAct, 16);
    }
}
