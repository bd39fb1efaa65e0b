/*
 * Forwards fetched track info to owner.showTrackInfo with the item. For error codes -3 and -1
 * only, onError keeps the HTML in owner.lastBadHtml and drops other errors.
 */
package com.mivorio.dev278432.app473381;

final class Radio124560TrackListener implements TrackInfoFetcher.TrackListener {
	
	final Radio124560 owner;
	final AudioItem item;
	
	Radio124560TrackListener(Radio124560 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
		
		owner.showTrackInfo(item, trackInfo);
		
	}

	@Override
	public final void onError(String html, int err) {
		
		if (err == -3 || err == -1)
			owner.lastBadHtml = html;
		
	}
	
}
