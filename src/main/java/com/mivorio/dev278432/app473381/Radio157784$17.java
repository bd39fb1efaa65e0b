/*
 * Shows the track info dialog for one AudioItem without metadata. It removes dialog 3, blanks the
 * artist, album, year and shoutcast fields, takes the title and description from the item, resets
 * the dialog and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio157784$17 implements Runnable {
	private final AudioItem item;
	private final Radio157784 owner;
	Radio157784$17(Radio157784 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void run() {
		// Got info and can then display it
		owner.removeDialog(3);
		Radio157784.updateTrackInfoViews(owner);
		Radio157784.updateTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio157784.resetTrackInfoDialog(owner);
		owner.showingTrackInfo = true; 
		owner.showDialog(2);
	}
}
