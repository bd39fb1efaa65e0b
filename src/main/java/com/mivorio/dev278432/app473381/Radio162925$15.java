/*
 * Receives stream track info for one item: a result opens radio's track-info dialog, and an error
 * with code -3 or -1 stores its text in radio.lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class Radio162925$15 implements StreamInfoTask.TrackListener {
	final Radio162925 radio;
	final AudioItem item;
	Radio162925$15(Radio162925 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String str, int what) {
		if (what == -3 || what == -1)
		radio.lastBadHtml = str;
	}
}
