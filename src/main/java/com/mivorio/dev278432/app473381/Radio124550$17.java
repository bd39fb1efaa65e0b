/*
 * Shows dialog 2 with only the item's title and description: closes dialog 3, clears artist,
 * album, year and shoutcast, and sets showingTrackInfo. Unlike Radio124550$16, it calls
 * access$5400 before filling the fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio124550$17 implements Runnable {
	final Radio124550 radio;
	final AudioItem item;

	Radio124550$17(Radio124550 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio124550.access$5200(this.radio);
		Radio124550.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio124550.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
