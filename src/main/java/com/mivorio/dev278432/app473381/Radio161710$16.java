/*
 * Callback that, when lookup finishes, closes dialog 3, refills the radio's track-info fields from
 * the item and the result, restarts metadata refreshing and shows dialog 2. A null result blanks
 * artist, album and year, so only the item's title and description remain.
 */
package com.mivorio.dev278432.app473381;

final class Radio161710$16
	implements TrackInfoCallback {

	Radio161710$16(Radio161710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void trackInfoRetrieved(final TrackInfo info) {
	
		radio.removeDialog(3);
		radio.stopRefreshingMetadata();

		radio.trackInfoTitle = item.title;
		
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.startRefreshingMetadata();
		radio.showingTrackInfo = true;
		radio.startRotatingLinkIcon();
		radio.showDialog(2);
	}

	final Radio161710 radio;
	final AudioItem item;

}
