/*
 * Forwards fetched track info for one AudioItem to its Radio124550 through access$3100, and on
 * error code -3 or -1 keeps the message as the radio's lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio124550$15 implements TrackInfoFetcher.TrackListener {
	final Radio124550 radio;
	final AudioItem item;

	Radio124550$15(Radio124550 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio124550.access$3100(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int error) {
		if ((-3 == error) || (-1 == error))
			this.radio.lastBadHtml = message;
	}
}
