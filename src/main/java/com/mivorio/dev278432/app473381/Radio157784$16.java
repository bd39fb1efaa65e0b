/*
 * Fills the owner's track info fields for one AudioItem and shows the dialog. It removes dialog 3
 * and copies artist, album and year from the metadata, or blanks them when it is null. It takes
 * the title and description from the item, then resets and updates the dialog before showing
 * dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio157784$16 implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio157784 owner;
	Radio157784$16(Radio157784 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackMetadata(TrackMetadata track) {
		// Got info and can create dialog then display it
		owner.removeDialog(3);
		Radio157784.updateTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		if (track!=null){
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio157784.resetTrackInfoDialog(owner);
		owner.showingTrackInfo = true; 
		Radio157784.updateTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
