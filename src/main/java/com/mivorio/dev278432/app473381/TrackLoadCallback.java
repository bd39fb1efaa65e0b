/*
 * Passes a loaded track to radio.showTrackInfo; on failure, it keeps the returned HTML in
 * radio.lastBadHtml for two error codes.
 */
package com.mivorio.dev278432.app473381;

final class TrackLoadCallback implements StreamInfoTask.TrackListener {
	private final Radio157779 radio;
	private final AudioItem item;

	TrackLoadCallback(Radio157779 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackLoaded(TrackInfo2 data) {
		radio.showTrackInfo(item, data);
	}

	@Override
	public void onTrackError(String html, int errorType) {
		// Any other error code is dropped with no action.
		if (errorType == -3
				|| errorType == -1) {
			radio.lastBadHtml = html;
		}
	}
}
