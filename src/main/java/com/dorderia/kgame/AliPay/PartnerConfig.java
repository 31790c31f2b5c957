package com.dorderia.kgame.AliPay;

public class PartnerConfig {

	// Alipay secure payment plug-in apk bundled in assets
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";

	//支付宝（RSA）公钥
	public static final String RSA_ALIPAY_PUBLIC = "";	

}
