/*
 * Receives loaded track info for one AudioItem, fills the owner's track-info fields and shows
 * dialog 2, replacing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio157780 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio157780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called here after the views are applied, whereas the fallback task resets before filling
		// them.
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
