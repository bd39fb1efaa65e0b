/*
 * Adapts a StreamInfo track listener to the radio: track info is passed with its item to
 * showTrackInfo, and the HTML body of some stream errors is kept in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoListener implements StreamInfo.TrackListener {
	final Radio124548 radio;
	final AudioItem item;

	TrackInfoListener(final Radio124548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 track) {
		radio.showTrackInfo(item, track);					
	}
	
	@Override
	public final void onStreamError(final String html, final int statusCode) {
		// Keep the response only for these two status codes
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
