/*
 * Forwards track info for one audio item to the owning Radio123605, and stores the HTML in
 * owner.lastBadHtml when the result code is -3 or -1; other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class StreamTrackListener implements StreamInfoTask.TrackListener {
	private final Radio123605 owner;
	private final AudioItem item;

	StreamTrackListener(Radio123605 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onResult(String html, int result) {
		if (result == -3 ||
				result == -1) {
			owner.lastBadHtml = html;
		}
	}
}
