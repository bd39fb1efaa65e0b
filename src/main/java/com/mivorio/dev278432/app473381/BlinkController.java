package com.mivorio.dev278432.app473381;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable every half second on the main thread while started, e.g. to blink a view. */
class BlinkController {

	/**
	 * The first tick comes one interval after start, not at once.
	 */
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable blink) {
		tick = new Runnable() {
			@Override
			public void run() {
				blink.run();
				// The tick posts itself again, so it repeats until stop removes it.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts the ticks (again from the beginning if already running). */
	void start() {
		// Removing first keeps a restart from running two chains of ticks at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
