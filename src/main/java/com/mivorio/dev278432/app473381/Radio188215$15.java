/*
 * Track listener bound to one Radio188215 and AudioItem: errors with codes -3 or -1 store their
 * text in lastBadHtml, other errors are dropped, and track info is shown for that item.
 */
package com.mivorio.dev278432.app473381;

final class Radio188215$15 implements StreamInfoTask.TrackListener {
	final
	Radio188215 radio;

	final
	AudioItem item;
	
	Radio188215$15(Radio188215 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onError(String error, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = error;
		}
    }

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
