/*
 * Passes stream info for the item to Radio124564 through access$3100, and on an error keeps the
 * HTML in lastBadHtml only when the status is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio124564TrackListener implements StreamInfoTask.TrackListener {
	final Radio124564 radio;
	final AudioItem item;

	Radio124564TrackListener(Radio124564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo trackInfo) {
		Radio124564.access$3100(this.radio, this.item, trackInfo);
	}

	@Override
	public final void onStreamError(String html, int status) {
		if (status == -3 || status == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
