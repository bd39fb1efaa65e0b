/*
 * Runnable that shows dialog 2 with track-info fields filled only from the item's title and
 * description, with artist, album, year and shoutcast left blank. It first closes dialog 3 and
 * stops metadata refreshing, then restarts refreshing once the fields are set.
 */
package com.mivorio.dev278432.app473381;

final class Radio161710$17
	implements Runnable {

	Radio161710$17(Radio161710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
	
		radio.removeDialog(3);
		radio.stopRefreshingMetadata();
		radio.startRotatingLinkIcon();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.startRefreshingMetadata();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio161710 radio;
	final AudioItem item;

}
