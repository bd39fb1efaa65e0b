/*
 * Download listener that passes fetched track info to the owning Radio214464 for this AudioItem,
 * and stores the response body as lastBadHtml when the response code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio214464$15 implements StreamInfoTask.DownloadListener2 {
	final Radio214464 owner;
	final AudioItem item;

	Radio214464$15(Radio214464 radio214464, AudioItem audioItem) {
		owner = radio214464;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		owner.populateTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onResponse(String html, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
