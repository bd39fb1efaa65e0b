package com.mivorio.dev278432.app473381;

/**
 * A track's tags plus the statistics of the Shoutcast v1 server that streams it (its /7.html page):
 * listeners now, stream status (not 0 = online), peak, maximum and unique listeners, bitrate and the
 * song now playing.
 */
public class TrackInfo2 extends TrackInfo {

	/**
	 * Compared by reference, so a fresh new TrackInfo2() never counts as empty. Its fields are
	 * mutable and shared.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	/**
	 * Final and never null from either constructor's callers here.
	 */
	private final String songTitle;

	/** Tags only, no stream statistics. */
	TrackInfo2() {
		this.songTitle = "";
	}

	/**
	 * Parameters follow the order of the /7.html fields.
	 */
	TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared instance that stands for "no information"; stations compare against it by reference. */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song the stream is playing now, as the server names it; empty when unknown. */
	String getSongTitle() {
		return songTitle;
	}
}
