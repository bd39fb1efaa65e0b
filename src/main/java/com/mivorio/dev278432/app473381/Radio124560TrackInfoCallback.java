/*
 * Fills the owner's track-info fields from a fetch result and shows dialog 2. A null result blanks
 * artist, album and year, and title and description always come from the item.
 */
package com.mivorio.dev278432.app473381;

final class Radio124560TrackInfoCallback implements TrackInfoCallback {
	
	final Radio124560 owner;
	final AudioItem item;
	
	Radio124560TrackInfoCallback(Radio124560 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfoContent();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
