/*
 * Forwards track info to Radio241261 to build the intent for the bound item, and keeps the HTML
 * sent with status -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class DownloadCallback implements TrackListener {

	final Radio241261 radio;
	final AudioItem item;
	DownloadCallback(Radio241261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2) {
		Radio241261.createTrackInfoIntent(radio, item, trackInfo2);
	}

	@Override
	public final void onStatus(String html, int status) {
		if (status == -3 || status == -1) 
			radio.lastBadHtml = html;
	}
}
