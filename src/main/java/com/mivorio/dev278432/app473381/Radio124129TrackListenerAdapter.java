/*
 * Passes StreamInfoTask callbacks for one audio item on to Radio124129: track info is shown for
 * that item, and for result codes -3 and -1 the HTML is stored in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio124129TrackListenerAdapter implements StreamInfoTask.TrackListener {
	final Radio124129 radio;
	final AudioItem item;

	Radio124129TrackListenerAdapter(Radio124129 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int taskResult) {
		// Any other error code is ignored.
		if (taskResult == -3 ||
			taskResult == -1) {
			radio.lastBadHtml = html;
		}
	}
}
