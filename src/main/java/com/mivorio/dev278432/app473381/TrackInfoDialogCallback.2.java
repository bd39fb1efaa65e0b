/*
 * Receives the result of a track-info lookup for one audio item, closes dialog 3 and the progress
 * dialog, and fills Radio124129's track-info fields from the item plus any artist, album and year
 * found, then rebuilds the text and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Radio124129 radio;
	final AudioItem item;

	TrackInfoDialogCallback(Radio124129 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissProgressDialog();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the item's title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.makeTrackInfoText();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialog();
		radio.showDialog(2);
	}
}
