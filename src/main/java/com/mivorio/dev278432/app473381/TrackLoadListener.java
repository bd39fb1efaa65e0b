package com.mivorio.dev278432.app473381;

final class TrackLoadListener implements StreamInfoTask.TrackListener {
	final Radio123603 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio123603 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio123603.onTrackInfo(radio, item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int responseCode) {
		
		// Only the -3 and -1 response codes keep the message; all other errors are dropped.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = message;
		}
	}	
}
