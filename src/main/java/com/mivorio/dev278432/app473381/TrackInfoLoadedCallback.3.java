/*
 * Fills the radio's track info fields from an AudioItem and an optional TrackInfo, then opens
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * track, or are empty strings when it is null.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio124548 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio124548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo track) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// Set up the contents
		radio.trackInfoTitle = item.title;
		if (track != null){
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		// Actually show the dialog
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
