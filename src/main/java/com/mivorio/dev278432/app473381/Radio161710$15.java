/*
 * Track listener tied to one Radio161710 and one AudioItem. Received track info is passed to
 * radio.displayTrackInfo for that item. Error codes -3 and -1 store the response text in
 * radio.lastBadHtml; any other code is ignored.
 */
package com.mivorio.dev278432.app473381;

final class Radio161710$15
	implements StreamInfoTask.TrackListener {
	
	Radio161710$15(Radio161710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void trackInfoReceived(TrackInfo2 trackInfo) {
		radio.displayTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlResponse, int errorCode) {
		
		if (errorCode == -3 || errorCode == -1) {
			// Bad response
			radio.lastBadHtml = htmlResponse;
		}
	}

	final Radio161710 radio;
	final AudioItem item;

}
