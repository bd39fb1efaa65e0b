/*
 * Receives loaded track info for one audio item, fills the radio's track-info fields from the item
 * and the info, updates the views, marks track info as showing, refreshes the display and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Radio265568 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio265568 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
							
		radio.resetTrackInfoState();
		
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo still leads to the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		
		this.radio.showingTrackInfo = true;

		radio.refreshTrackInfoDisplay();
		
		this.radio.showDialog(2);
	}
}
