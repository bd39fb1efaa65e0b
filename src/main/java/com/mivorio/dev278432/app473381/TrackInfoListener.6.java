/*
 * Stream-info listener. On success it hands the item and the loaded info to the activity for
 * display; on error code -3 or -1 it records the failing url as lastBadPage.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoListener implements StreamInfoTask.TrackListener {

	final Radio241260 radio;
	final AudioItem item;
	
	TrackInfoListener(Radio241260 radio, final AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 ti) {
		radio.showTrackInfo(item,ti);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
		if ((statusCode == -3) || (statusCode == -1)) {
			radio.lastBadPage = url;
		}
	}
}
