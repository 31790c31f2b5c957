/*
 * Runs purchases end to end. jniPurchase goes through PaymentManager to the helper of the chosen
 * channel, which orders from a local GameServer on the game's own server address, pays through the
 * MM or Alipay stub and reports to native code as an onPayResult log line. Order bookkeeping is
 * read back through the stored values LastOrderID, LastPID and LastDesc.
 */
package com.dorderia.kgame;

import static com.dorderia.kgame.GameTestSupport.idleUntil;
import static com.dorderia.kgame.GameTestSupport.logs;
import static com.dorderia.kgame.GameTestSupport.setStatic;
import static com.dorderia.kgame.GameTestSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.android.app.AlixPayBinder;
import com.alipay.android.app.IAlixPay;

import gameserver.GameServer;
import mm.purchasesdk.Purchase;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private GameServer mServer;
	private KGameActivity mGame;

	/** Starts the game and its server with the helper of the given channel not made yet. */
	private void startWithChannel(String channel) throws Exception {
		// Both statics outlive a test, so they are reset before startGame; an empty channel still
		// takes the MM path, as the first test shows.
		setStatic(PaymentManager.class, "mTradeChannel", channel);
		setStatic(PaymentManager.class, "mPayHelper", null);
		mGame = startGame();
		mServer = GameServer.start(JniNativeHelper.jniGetServer());
	}

	@After
	public void tearDown() {
		Purchase.setPaid(false);
		mServer.stop();
	}

	private void buyAndWait(String uid, String pid) throws InterruptedException {
		JniNativeHelper.jniPurchase(uid, pid);
		idleUntil(() -> logs("kgame").stream().anyMatch(msg -> msg.startsWith("onPayResult(")));
	}

	private String payResult() {
		return logs("kgame").stream().filter(msg -> msg.startsWith("onPayResult(")).findFirst().get();
	}

	@Test
	public void mmOrderAnsweredUnpaidIsCleared() throws Exception {
		startWithChannel("");
		buyAndWait("token1", "chip1");

		// An unpaid MM answer is reported false with the failure message and clears LastOrderID.
		assertEquals("onPayResult(chip1, false, 订单支付失败)", payResult());
		assertTrue(logs("mm-stub").get(logs("mm-stub").size() - 1).startsWith("order(30000800000101) = MM"));
		assertEquals("", JniNativeHelper.jniReadValue("LastOrderID"));
	}

	@Test
	public void mmPaidOrderIsConfirmedByServer() throws Exception {
		startWithChannel("MM");
		Purchase.setPaid(true);
		buyAndWait("token1", "chip2");

		// A paid MM order is confirmed by the server and reported true with an empty message, and
		// both Last values are cleared.
		assertEquals("onPayResult(chip2, true, )", payResult());
		assertEquals("", JniNativeHelper.jniReadValue("LastOrderID"));
		assertEquals("", JniNativeHelper.jniReadValue("LastPID"));
	}

	@Test
	public void mmRefusedOrderAndMissingOrder() throws Exception {
		startWithChannel("MM");
		// An empty uid gets the order refused; the server's reason follows the fixed prefix of the
		// message.
		buyAndWait("", "chip1");
		assertEquals("onPayResult(chip1, false, 生成订单失败：not logged in)", payResult());

		// A leftover LastOrderID and LastPID make the next purchase handle the missed order first:
		// MM is queried for chip1, chip2 fails with a notice, the leftover is cleared, and MM init
		// still runs only once.
		JniNativeHelper.jniWriteValue("LastOrderID", "KG00000099");
		JniNativeHelper.jniWriteValue("LastPID", "chip1");
		JniNativeHelper.jniPurchase("token1", "chip2");
		idleUntil(() -> logs("kgame").contains("onPayResult(chip2, false, 有漏单尚未完成，正在处理漏单)"));
		assertTrue(logs("mm-stub").contains("query(chip1)"));
		assertEquals(1, Collections.frequency(logs("mm-stub"), "init()"));
		assertEquals("", JniNativeHelper.jniReadValue("LastOrderID"));
	}

	@Test
	public void alipayWithoutPluginInstallsIt() throws Exception {
		startWithChannel("Alipay");
		buyAndWait("token1", "chip1");

		// Without the plug-in package the pay fails at once, and the APK bundled in assets is
		// copied byte for byte to temp.apk in the cache and handed to the package installer.
		assertEquals("onPayResult(chip1, false, )", payResult());
		Intent install = shadowOf(mGame).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		String apk = mGame.getCacheDir().getAbsolutePath() + "/temp.apk";
		assertEquals("file://" + apk, install.getData().toString());
		try (InputStream asset = mGame.getAssets().open("alipay_plugin_20120428msp.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new java.io.File(apk).toPath()));
		}
	}

	/** The plug-in's service, bound as the host would bind it. */
	private AlixPayBinder installPlugin() {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.alipay.android.app";
		// Installing the PackageInfo makes the plug-in look present; binding the IAlixPay action
		// in its package then yields this binder.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		AlixPayBinder binder = new AlixPayBinder();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IAlixPay.class.getName()).setPackage("com.alipay.android.app"),
				new ComponentName("com.alipay.android.app", "com.alipay.android.app.MspService"), binder);
		return binder;
	}

	@Test
	public void alipayPaysOrderButUnsignedResultIsRefused() throws Exception {
		startWithChannel("Alipay");
		// Status 9000 makes the stub answer paid, but its result holds no signature, so the check
		// fails and the pay is still reported false while the order stays stored.
		installPlugin().setResultStatus("9000");
		buyAndWait("token1", "chip1");

		assertEquals("onPayResult(chip1, false, )", payResult());
		String orderId = JniNativeHelper.jniReadValue("LastOrderID");
		assertEquals("chip1", JniNativeHelper.jniReadValue("LastPID"));
		assertEquals("10000 chips", JniNativeHelper.jniReadValue("LastDesc"));
		List<String> paid = logs("alipay-stub");
		// The stub logs callback, so the helper registered its callback before calling Pay; the
		// fields are quoted and joined by &.
		assertEquals("Pay(out_trade_no=\"" + orderId + "\"&subject=\"10000 chips\"&total_fee=\"1.00\"&paytype=\"alipay\", callback)",
				paid.get(0));
	}

	@Test
	public void alipayRefusedOrderReportsServerMessage() throws Exception {
		startWithChannel("Alipay");
		installPlugin();
		buyAndWait("token1", "chip9");

		// An unknown product is refused by the server, so Pay is never reached.
		assertTrue(payResult().endsWith(", false, unknown product chip9)"));
		assertTrue(logs("alipay-stub").isEmpty());
	}

	@Test
	public void alipayServiceThatNeverConnectsFailsThePay() throws Exception {
		startWithChannel("Alipay");
		installPlugin();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IAlixPay.class.getName());
		buyAndWait("token1", "chip1");

		assertEquals("onPayResult(chip1, false, )", payResult());
		assertTrue(logs("alipay-stub").isEmpty());
	}
}
