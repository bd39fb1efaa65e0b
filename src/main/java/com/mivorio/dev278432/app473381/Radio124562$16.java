/*
 * Callback for arriving track info. It removes dialog 3, resets the owner's track-info fields and
 * fills them from the item and the info, using empty strings when info is null. It then refreshes
 * the views, prepares dialog 2 and shows it.
 */
package com.mivorio.dev278432.app473381;

/**
 * Callback/listener implementation.
 */
final class Radio124562$16 implements TrackInfoCallback {

	final Radio124562 owner;

	final AudioItem item;

	Radio124562$16(Radio124562 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// Title and description always come from the item; only artist, album and year depend on
		// the info.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoExtra = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
