/*
 * Runs an action on the main thread right away and then every 500 ms, by having the posted
 * Runnable run the action and post itself again. stop() removes the pending post, which ends the
 * chain.
 */
package com.mivorio.dev614192.app737400;

import android.os.Handler;
import android.os.Looper;

/** Runs the given action on the main thread every 500 ms between start() and stop(). */
class BlinkController {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// The runnable reposts itself after each run, and this repost is what keeps the
				// blinking going.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		// Any pending tick is removed first, so calling start() twice does not double the rate.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
