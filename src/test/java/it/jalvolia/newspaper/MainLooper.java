/*
 * Test helper that repeatedly runs the tasks queued on Robolectric's paused main looper, so
 * AsyncTask results are delivered, until a condition holds or time runs out.
 */
package it.jalvolia.newspaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets AsyncTasks finish under Robolectric's paused looper: idles the main looper until a result shows. */
public final class MainLooper {

	private MainLooper() {
	}

	public static boolean idleUntil(BooleanSupplier done) {
		return idleUntil(done, 20000);
	}

	/**
	 * The condition is checked after every idle. It returns true at the first pass where it holds,
	 * and false after the timeout or an interrupt, restoring the interrupt flag. Each 20 ms sleep
	 * gives background threads time to post their results.
	 */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
