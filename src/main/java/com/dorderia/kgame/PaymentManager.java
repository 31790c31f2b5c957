/*
 * Picks one payment helper for the whole process and caches it in static fields. The channel comes
 * from the manifest meta-data "TradeChannel" and defaults to Alipay. "alipay", in any letter case,
 * gives AliPayHelper; any other value gives MMBillHelper.
 */
package com.dorderia.kgame;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorderia.kgame.AliPay.AliPayHelper;

public class PaymentManager
{
	/**
	  * @brief 支付操作的接口
	  *
	  */
	public static interface IPayHelper
	{
		/**
		  * @brief 初始化操作
		  *
		  * @param act 调用初始化的Activity对象
		  */
		public void initHelper(final Activity act);
		/**
		  * @brief 判断是否已经完成初始化
		  *
		  * @return 是否已经完成初始化
		  */
		public boolean isInitialized();
		/**
		  * @brief 购买游戏货币
		  *
		  * @param strTag 用户登录以后的标识
		  * @param strPID 要购买的商品ID
		  *
		  * @return 是否模块可以正常调用
		  */
		public boolean buyChip(final String strTag, final String strPID);
	}
	
	// 配置中使用的支付渠道
	private static String	 mTradeChannel	= "";
	// 当前的支付模块
	private static IPayHelper    mPayHelper     = null;
	
	/**
	  * @brief 获取游戏中的支付模块
	  *
	  * @param act 初始化的游戏界面
	  *
	  * @return 支付接口对象
	  */
	public static IPayHelper getPayHelper(final Activity act)
	{
		// Built once; later calls return the cached helper and ignore act.
		if (mPayHelper == null)
		{
			if (mTradeChannel.length() <= 0)
			{
				// 软件中配置使用的支付模块，未配置时默认使用支付宝
				mTradeChannel = "Alipay";
		        // If the meta-data lookup throws, including when the application has no meta-data
		        // bundle at all, the channel stays "Alipay".
		        try {
		            PackageManager pm = act.getPackageManager();
		            ApplicationInfo info = pm.getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);  
		            String strChannel = info.metaData.getString("TradeChannel");
		            if (strChannel != null)
		            {
		                mTradeChannel = strChannel;
		            }
		        } catch (Exception e) {
		            Log.i("cocos2d-x", "error");
		        }
			}
		
			// 根据读取到的配置初始化支付模块
			if (mTradeChannel.equalsIgnoreCase("alipay"))
			{
				mPayHelper = new AliPayHelper();
			}
			else
			{
				mPayHelper = new MMBillHelper();
			}
		}
		
		return mPayHelper;
	}
	
	/**
	  * @brief 游戏中使用的支付类型
	  *
	  * @return 支付类型名称
	  */
	public static String getTradeChannel()
	{
		// Returns "" until getPayHelper has run once.
		return mTradeChannel;
	}
}
