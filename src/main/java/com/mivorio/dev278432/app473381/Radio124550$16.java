/*
 * When track info arrives, closes dialog 3, fills the radio's track-info fields and opens dialog
 * 2. Title and description always come from the item, a null result blanks artist, album and year,
 * and the shoutcast field is always cleared.
 */
package com.mivorio.dev278432.app473381;

final class Radio124550$16 implements TrackInfoCallback {
	final Radio124550 radio;
	final AudioItem item;

	Radio124550$16(Radio124550 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio124550.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (null != trackInfo) {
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
		Radio124550.access$5000(this.radio);
		// Set before access$5400 and showDialog(2) run.
		this.radio.showingTrackInfo = true;
		Radio124550.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
