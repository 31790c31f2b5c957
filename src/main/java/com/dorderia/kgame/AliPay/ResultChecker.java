/*
 * Finds the signed content and the signature inside the pay result purely by substring positions,
 * then verifies them with SHA1withRSA against the X.509-encoded public key decoded from
 * PartnerConfig. Every parse or crypto failure is swallowed, so a caller only ever sees one of the
 * two constants.
 */
package com.dorderia.kgame.AliPay;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the pay result resultStatus={...};memo={...};result={...}: the result part carries the
 * signed content, then &sign_type="RSA"&sign="...", verified against PartnerConfig.RSA_ALIPAY_PUBLIC.
 */
public class ResultChecker {

	public static final int RESULT_CHECK_SIGN_SUCCEED = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;

	private String mPayResult;

	public ResultChecker(String payResult)
	{
		mPayResult = payResult;
	}

	// Returns RESULT_CHECK_SIGN_FAILED when the signature is missing or can't be verified
	public int checkSign()
	{
		try
		{
			String result = mPayResult.substring(mPayResult.indexOf(";result={") + ";result={".length(),
					mPayResult.lastIndexOf("}"));
			// Example: a result part a="1"&sign_type="RSA"&sign="XYZ" gives content a="1", the
			// exact bytes that were signed, and sign XYZ, read up to its closing quote.
			String content = result.substring(0, result.indexOf("&sign_type="));
			int signStart = result.indexOf("&sign=\"") + "&sign=\"".length();
			String sign = result.substring(signStart, result.indexOf("\"", signStart));

			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PartnerConfig.RSA_ALIPAY_PUBLIC)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(content.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(sign)))
			{
				return RESULT_CHECK_SIGN_SUCCEED;
			}
		}
		catch (Exception e)
		{
		}
		// Reached when verify returns false or any step above throws, such as a result part with
		// no &sign_type=, where indexOf gives -1 and substring fails.
		return RESULT_CHECK_SIGN_FAILED;
	}
}
