/*
 * Passes received track info for the item to Radio124100's access$3100; on error codes -3 or -1 it
 * stores the returned HTML in lastBadHtml, and ignores all other codes.
 */
package com.mivorio.dev278432.app473381;

final class Radio124100$15 implements StreamInfoTask.TrackListener {
	final Radio124100 radio;
	final AudioItem item;

	Radio124100$15(Radio124100 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo2) {
		Radio124100.access$3100(radio, item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {

		if (errorCode == -3
			|| errorCode == -1) {

			radio.lastBadHtml = html;
		}
	}
}
