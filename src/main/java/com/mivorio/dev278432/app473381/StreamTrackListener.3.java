/*
 * Passes track info from the stream reader to Radio157780 for one AudioItem, and keeps the HTML of
 * a response in lastBadHtml when the size code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class StreamTrackListener implements StreamInfoReader.TrackListener {
	final Radio157780 owner;
	final AudioItem item;
	StreamTrackListener(Radio157780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onHtmlResponse(String htmlString, int fileSize) {
		// Other size codes leave lastBadHtml unchanged.
		switch (fileSize) {
		case -3:
			owner.lastBadHtml = htmlString;
			break;

		case -1:
			owner.lastBadHtml = htmlString;
			break;

		}
	}
}
