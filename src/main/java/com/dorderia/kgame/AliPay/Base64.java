/*
 * Thin pass-through to android.util.Base64 with DEFAULT flags; ResultChecker decodes its key and
 * signature here.
 */
package com.dorderia.kgame.AliPay;

public class Base64 {

	// Decodes the Base64 text handed over by the HK-Server
	public static byte[] decode(String str)
	{
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}

}
