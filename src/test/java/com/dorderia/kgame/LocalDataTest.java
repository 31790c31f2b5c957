/*
 * Each test starts the game, then calls JniNativeHelper the way native code would, checking that
 * values survive in storage across a restart, that the device ID is read once and kept, and that
 * app info and a hashed unique ID come back as expected.
 */
package com.dorderia.kgame;

import static com.dorderia.kgame.GameTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Stored data, device and app info, as the native game asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
	@Test
	public void localProfitKeepsRunningTotalAcrossRestart() {
		startGame();
		JniNativeHelper.jniUpdateLocalProfit(3.5f);
		JniNativeHelper.jniUpdateLocalProfit(-1.0f);
		assertEquals(2.5f, JniNativeHelper.jniGetLocalProfit(), 0.0f);

		// A second startGame builds a fresh activity; the total must come back from storage as 3.5
		// - 1.0 = 2.5, not restart at zero.
		startGame();
		assertEquals(2.5f, JniNativeHelper.jniGetLocalProfit(), 0.0f);
	}

	@Test
	public void valuesReadBackAndUnknownKeyIsEmpty() {
		startGame();
		JniNativeHelper.jniWriteValue("nickname", "小王");
		assertEquals("小王", JniNativeHelper.jniReadValue("nickname"));
		// A key never written reads back as an empty string, not null.
		assertEquals("", JniNativeHelper.jniReadValue("never-written"));
	}

	@Test
	public void storagePathIsMadeAndEndsWithSlash() {
		startGame();
		String path = JniNativeHelper.jniGetStoragePath();
		assertTrue(path.endsWith("/com.dorderia.kgame/"));
		// Asking for the path is enough for the folder to exist; no test code creates it.
		assertTrue(new File(path).isDirectory());
	}

	@Test
	public void deviceIdIsWifiMacCachedOnce() {
		WifiManager wifi = (WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0c:1d:2e:3f:4a:5b");
		shadowOf(wifi).setConnectionInfo(info);
		startGame();
		assertEquals("0c:1d:2e:3f:4a:5b", JniNativeHelper.jniGetDeviceID());

		// Changing the MAC after the first read leaves the ID as it was: the value is cached and
		// also stored under the key deviceid.
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		assertEquals("0c:1d:2e:3f:4a:5b", JniNativeHelper.jniGetDeviceID());
		assertEquals("0c:1d:2e:3f:4a:5b", JniNativeHelper.jniReadValue("deviceid"));
	}

	@Test
	public void appInfoComesFromManifest() {
		startGame();
		assertEquals("kgame", JniNativeHelper.jniGetChannel());
		assertEquals("http://localhost:18765", JniNativeHelper.jniGetServer());
		assertEquals("1.0", JniNativeHelper.jniGetVersion());
	}

	@Test
	public void uniqueIdIsMd5OfBrandModelImeiImsi() {
		TelephonyManager phone = (TelephonyManager)RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSubscriberId("460001234567890");
		startGame();

		// Checks getMD5Str against the standard MD5 of "abc", which comes out as 32 lower-case hex
		// digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceHelper.getMD5Str("abc"));
		String id = DeviceHelper.getUniqueID();
		assertTrue(id.matches("[0-9a-f]{32}"));
		// The hashed text joins brand, model, IMEI and IMSI with '-':
		// BRAND-MODEL-860000000000001-460001234567890.
		assertEquals(DeviceHelper.getMD5Str(Build.BRAND + "-" + Build.MODEL + "-860000000000001-460001234567890"), id);
	}
}
