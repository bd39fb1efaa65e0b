/*
 * Shows looked-up track details on Radio241261: closes dialog 3, fills the track-info fields from
 * the details and the item, then shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoCallback implements TrackDetailsListener {

	final Radio241261 radio;
	final AudioItem item;
	TrackInfoCallback(Radio241261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {

		radio.removeDialog(3);
		Radio241261.resetTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		// Null details leave artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		Radio241261.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio241261.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
