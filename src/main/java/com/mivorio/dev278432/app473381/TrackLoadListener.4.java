/*
 * Listener for StreamInfoTask that passes received TrackInfo2 to Radio124558.showTrackInfo and
 * keeps the HTML from certain status changes.
 */
package com.mivorio.dev278432.app473381;

final class TrackLoadListener
implements StreamInfoTask.TrackListener {
	final Radio124558 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio124558 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo2 ti) {
		radio.showTrackInfo(item, ti);
	}
	@Override
	public final void onStatusChanged(String html, int state) {
		// Only states -3 and -1 store the HTML in lastBadHtml; any other state is ignored.
		if (state == -3 || state == -1) {
			radio.lastBadHtml = html;
		}
	}
}
