/*
 * Passes track info received for one audio item to the outer object's showTrackInfo, and on error
 * code -3 or -1 keeps the returned HTML page in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio214374$15 implements StreamInfoTask.TrackListener {
final Radio214374 outer;
final AudioItem item;

Radio214374$15(Radio214374 radio214373, AudioItem item) {
	this.outer = radio214373;
	this.item = item;
}

@Override
public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
	outer.showTrackInfo(this.item, trackInfo);
}

@Override
public final void onTrackInfoError(String htmlPage, int errorCode) {
	if (errorCode == -3 || errorCode == -1) {
		outer.lastBadHtml = htmlPage;
	}
}
}
