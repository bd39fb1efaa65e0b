/*
 * Resets Radio124564's track-info fields to the item's title and description with the other fields
 * blank, then removes dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124564ResetTrackInfo implements Runnable {
	final Radio124564 radio;
	final AudioItem item;

	Radio124564ResetTrackInfo(Radio124564 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio124564.access$5200(this.radio);
		Radio124564.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio124564.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
