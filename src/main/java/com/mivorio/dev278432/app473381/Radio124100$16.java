/*
 * When track info arrives, removes dialog 3, fills the Radio124100 track-info fields from the item
 * and the TrackInfo (using blank strings when it is null; the Shoutcast field is always blank),
 * sets showingTrackInfo, and shows dialog 2. The accessor calls run in a fixed order around these
 * field writes.
 */
package com.mivorio.dev278432.app473381;

final class Radio124100$16 implements TrackInfoCallback {
	final Radio124100 radio;
	final AudioItem item;

	Radio124100$16(Radio124100 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		radio.removeDialog(3);

		Radio124100.access$5200(radio);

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

		Radio124100.access$5000(radio);

		radio.showingTrackInfo = true;

		Radio124100.access$5400(radio);

		radio.showDialog(2);
	}
}
