/*
 * Receives track info results for one AudioItem. Successful info is passed with radio and item to
 * Radio241258.access$3100, error codes -3 and -1 store their message in radio.trackInfoError, and
 * other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoListener implements TrackInfoFetcher.TrackListener {
	final Radio241258 radio;
	final AudioItem item;

	ShowTrackInfoListener(final Radio241258 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		Radio241258.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.trackInfoError = errorMessage;
		}
	}
}
