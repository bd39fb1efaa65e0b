/*
 * Receives download results for one item: a result goes with the item to showTrackInfo, and for
 * response codes -3 or -1 the raw HTML is kept in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoDownloadListener
implements StreamInfoTask.DownloadListener2 {
	TrackInfoDownloadListener(Radio170300 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onHtmlResponse(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	private final Radio170300 radio;
	private final AudioItem item;
}
