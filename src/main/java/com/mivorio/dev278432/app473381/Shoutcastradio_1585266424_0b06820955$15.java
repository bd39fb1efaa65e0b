/*
 * Receives the outcome of a StreamInfoTask for one audio item. Track details are forwarded to the
 * activity's showTrackInfo together with that item; an error with code -3 or -1 stores the
 * returned page in the activity's lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266424_0b06820955$15 implements StreamInfoTask.DownloadListener2 {

	final Shoutcastradio_1585266424_0b06820955 activity;
	final AudioItem item;

	Shoutcastradio_1585266424_0b06820955$15(Shoutcastradio_1585266424_0b06820955 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 itemInfo) {
		activity.showTrackInfo(this.item, itemInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// keep the returned page for these error codes
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}

}
