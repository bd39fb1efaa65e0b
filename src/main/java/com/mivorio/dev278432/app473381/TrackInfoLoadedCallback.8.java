/*
 * Callback that, when track info for an AudioItem arrives, removes dialog 3 and fills radio's info
 * fields with the item's title and description plus artist, album and genre from the result, then
 * sets trackInfoReady and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio241258 radio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio241258 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio241258.access$5200(radio);
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoGenre = trackInfo.genre;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoGenre = "";
		}
		radio.infoComment = "";
		radio.infoDescription = item.description;
		Radio241258.access$5000(radio);
		radio.trackInfoReady = true;
		Radio241258.access$5400(radio);
		radio.showDialog(2);
	}
}
