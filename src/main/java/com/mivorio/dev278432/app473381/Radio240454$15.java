/*
 * Relays stream-info callbacks for one audio item to Radio240454, passing track details on through
 * access$3100.
 */
package com.mivorio.dev278432.app473381;

final class Radio240454$15 implements StreamInfoTask.TrackListener {
	final Radio240454 radio;
	final AudioItem audioItem;

	Radio240454$15(Radio240454 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.audioItem = audioItem;
	}

	@Override
	public void onStatus(String title, int statusCode) {
		// Only status codes -3 and -1 store the title in lastBadHtml; all other codes are ignored.
		if (statusCode==-3 || statusCode==-1) {
			radio.lastBadHtml = title;
		}
	}

	@Override
	public void onTrackInfo(TrackInfo2 trackInfo2) {
		Radio240454.access$3100(radio, audioItem, trackInfo2);
	}

}
