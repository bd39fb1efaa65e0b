package com.mivorio.dev278432.app473381;

/** Hands out request codes so that each PendingIntent the app makes is a distinct one. */
final class RequestCodes {

	private static int last;

	private RequestCodes() {
	}

	/** A request code not handed out before in this process. */
	static synchronized int next() {
		// Codes start at 1. Synchronized so two threads never get the same code.
		return ++last;
	}
}
