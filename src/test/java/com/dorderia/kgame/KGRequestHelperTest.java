/*
 * Runs KGRequestHelper against a local HTTP server that echoes each request. Queued requests are
 * served in order on the helper's worker thread, and each answer comes back to the caller's
 * Handler on the main looper as a message with what 7 holding the KGRequstItem: its tag, plus the
 * echoed body or null on an error status.
 */
package com.dorderia.kgame;

import static com.dorderia.kgame.GameTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGRequestHelperTest {
	private HttpServer mServer;
	private String mBase;
	private final List<Message> mAnswers = new ArrayList<Message>();
	/**
	 * Each message is copied with Message.obtain because Android recycles the original once
	 * handleMessage returns.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			mAnswers.add(Message.obtain(msg));
		}
	};

	/** Answers /missing with 404, anything else with its method, path and body. */
	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free loopback port; the port actually bound is read back into mBase
		// after start.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			// Example: a GET of /order?id=1 with no body echoes "GET /order?id=1 ", the trailing
			// space standing for the empty body.
			String body = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		mServer.start();
		mBase = "http://localhost:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private KGRequestHelper.KGRequstItem answer(int i) {
		assertEquals(7, mAnswers.get(i).what);
		return (KGRequestHelper.KGRequstItem)mAnswers.get(i).obj;
	}

	@Test
	public void getAndPostAnswerTheirHandlersInOrder() throws Exception {
		KGRequestHelper.singleton().appendGetRequst(mBase + "/order?id=1", "first", mHandler);
		KGRequestHelper.singleton().appendPostRequst(mBase + "/notify?orderid=7&token=abc", "second", mHandler);
		KGRequestHelper.singleton().appendGetRequst(mBase + "/missing", "third", mHandler);
		idleUntil(() -> mAnswers.size() == 3);

		assertEquals("first", answer(0).m_strTag);
		assertEquals("GET /order?id=1 ", answer(0).m_strResponse);
		assertEquals("second", answer(1).m_strTag);
		// The POST moves the URL's query into the body: /notify?orderid=7&token=abc arrives as
		// path /notify with body orderid=7&token=abc.
		assertEquals("POST /notify orderid=7&token=abc", answer(1).m_strResponse);
		assertEquals("third", answer(2).m_strTag);
		// The 404 from /missing still reaches the handler, but with a null response rather than
		// the echoed text.
		assertNull(answer(2).m_strResponse);
	}

	@Test
	public void nullArgumentQueuesNothing() {
		// A null URL, tag or handler makes the append return false and leaves the queue untouched.
		assertFalse(KGRequestHelper.singleton().appendGetRequst(null, "tag", mHandler));
		assertFalse(KGRequestHelper.singleton().appendPostRequst(mBase + "/a?b=c", null, mHandler));
		assertFalse(KGRequestHelper.singleton().appendGetRequst(mBase + "/a", "tag", null));
		assertTrue(KGRequestHelper.singleton().m_vecRequest.isEmpty());
	}

	@Test
	public void requestAppendedAsWorkerSuspendsIsServed() throws Exception {
		// The append lands between the worker's empty-queue check and its suspend.
		KGRequestHelper helper = new KGRequestHelper() {
			private boolean mRaced = false;

			public void suspendThread() {
				if (!mRaced) {
					mRaced = true;
					// The append runs on another thread and is waited for at most 500 ms, so if it
					// blocks on the worker the test still goes on into the real suspend; either
					// way the late request must be served.
					Thread append = new Thread(() -> appendGetRequst(mBase + "/late", "late", mHandler));
					append.start();
					try {
						append.join(500);
					} catch (InterruptedException e) {
					}
				}
				super.suspendThread();
			}
		};
		helper.startRequestServer();
		idleUntil(() -> mAnswers.size() == 1);
		assertEquals("GET /late ", answer(0).m_strResponse);
		helper.stopRequestServer();
		// stopRequestServer must have ended the worker by the time it returns.
		assertFalse(helper.m_threadRequest.isAlive());
	}
}
