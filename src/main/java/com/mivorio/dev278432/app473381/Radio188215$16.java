/*
 * Fills the track info fields of Radio188215 for one AudioItem, then replaces dialog 3 with dialog
 * 2. Title and description always come from the item; artist, album and year come from trackInfo,
 * or are set empty when it is null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev278432.app473381;

final class Radio188215$16 implements TrackInfoCallback {
	final
	Radio188215 radio;
	
	final
	AudioItem item;
	
	Radio188215$16(Radio188215 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3); 
		radio.clearTrackInfoDialog();
		radio.trackInfoTitle = item.title;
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
		radio.refreshTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.notifyTrackInfoChanged();
		radio.showDialog(2);	
	}
}
