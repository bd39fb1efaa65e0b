package com.mivorio.dev278432.app473381;

final class TrackLoadListener implements TrackInfoTask.Listener {
	final Radio123603 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio123603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// No statistics from the stream's server: its uri is kept, so the next request shows
		// empty info without reading it again.
		if (trackInfo == null) {
			radio.lastBadHtml = item.uri;
		}
		radio.showTrackInfo(item, trackInfo);
	}
}
