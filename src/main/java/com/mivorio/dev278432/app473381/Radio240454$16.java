/*
 * Fills Radio240454's track-info fields for one audio item once the lookup returns, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio240454$16 implements TrackInfoCallback {
	final Radio240454 radio;
	final AudioItem audioItem;

	Radio240454$16(Radio240454 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		Radio240454.access$5200(radio);
		
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of keeping an earlier item's values.
		if (trackInfo!=null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = audioItem.description;
		Radio240454.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio240454.access$5400(radio);
		radio.showDialog(2);
		
	}
}
