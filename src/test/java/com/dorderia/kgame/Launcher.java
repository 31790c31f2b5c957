/*
 * Runs the game's launch and a pause under Robolectric with every android.util.Log line streamed
 * to stdout, so the native and SDK-stub calls can be read by hand; it asserts nothing.
 */
package com.dorderia.kgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's launch of KGameActivity (create, start, resume, then pause) in Robolectric,
 * its log on stdout. Run with mvn -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(KGameActivity.class).setup().pause();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
