/*
 * Runnable that shows dialog 2 in place of dialog 3 with only the item's title and description.
 * Artist, album, year and extra are blanked. Here prepareTrackInfoDialog runs before the fields
 * are filled.
 */
package com.mivorio.dev278432.app473381;

/**
 * Callback/listener implementation.
 */
final class Radio124562$17 implements Runnable {

	final Radio124562 owner;

	final AudioItem item;

	Radio124562$17(Radio124562 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoExtra = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
