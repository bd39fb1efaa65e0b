/*
 * Callback that takes down dialog 3, fills the radio's track info fields from the item and the
 * loaded info, then binds the views and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

// Track info call back
final class Radio123602$16 implements TrackInfoCallback {
	final Radio123602 radio;
	final AudioItem item;
	
	Radio123602$16(Radio123602 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {

		radio.removeDialog(3);
		Radio123602.hideTrackInfoViews(radio);

		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings, so
		// the views never get stale values.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever info holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio123602.bindTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio123602.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		
	}
}
