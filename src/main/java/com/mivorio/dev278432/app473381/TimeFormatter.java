package com.mivorio.dev278432.app473381;

import java.util.Locale;

/** Formats a playback position for the time text. */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** millis as "m:ss", or "h:mm:ss" from one hour on. */
	static String format(int millis) {
		// The sub-second part is dropped. For example, 3,725,999 ms gives 3725 s, which shows as
		// "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
