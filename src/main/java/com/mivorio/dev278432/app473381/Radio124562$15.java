/*
 * Download listener bound to one AudioItem. It passes loaded track info to the owner's
 * showTrackInfo. On error codes -3 or -1 it stores the message in owner.lastBadHtml and ignores
 * all other codes.
 */
package com.mivorio.dev278432.app473381;

/**
 * Callback/listener implementation.
 */
final class Radio124562$15 implements TrackInfoDownloader.DownloadListener2 {
	
	final Radio124562 owner;

	final AudioItem item;

	Radio124562$15(Radio124562 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
