/*
 * Fills Radio124564's track-info fields from a lookup result for the item, with blank artist,
 * album and year when the result is null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124564TrackInfoCallback implements TrackInfoListener {
	final Radio124564 radio;
	final AudioItem item;

	Radio124564TrackInfoCallback(Radio124564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio124564.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio124564.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		// Unlike Radio124564ResetTrackInfo, access$5400 is called here after the fields are filled
		// and showingTrackInfo is set, not before.
		Radio124564.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
