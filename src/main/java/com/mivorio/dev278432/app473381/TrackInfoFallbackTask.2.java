/*
 * Shows the track-info dialog using only the item's own title and description.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoFallbackTask implements Runnable {
	final Radio157780 owner;
	final AudioItem item;
	TrackInfoFallbackTask(Radio157780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// fall back
		owner.removeDialog(3);
		// Artist, album, year and shoutcast are blanked after the reset so nothing from an earlier
		// track remains before dialog 2 is shown.
		owner.clearTrackInfoState();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
