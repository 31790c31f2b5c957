/*
 * Tests launch the game through Robolectric's full activity lifecycle and check effects by reading
 * android.util.Log lines captured by ShadowLog, since the native side and the SDK stubs report
 * each call they get as a log line. Work that answers later is awaited by draining the main looper
 * until a condition holds, and static state that would leak between tests is reset through
 * reflection.
 */
package com.dorderia.kgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android does and reads back what the stand-ins were told. */
final class GameTestSupport {
	static KGameActivity startGame() {
		return Robolectric.buildActivity(KGameActivity.class).setup().get();
	}

	/** Runs the main looper, where workers post their answers, until done or 10 seconds pass. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idles once before the first check, so answers already posted count before done is first
		// tested.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; native side heard " + logs("kgame"));
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	/** Sets a static field of the game's own code, for state that outlives one test. */
	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		// The null target works because the field is static; setAccessible lets private fields be
		// written.
		field.set(null, value);
	}
}
