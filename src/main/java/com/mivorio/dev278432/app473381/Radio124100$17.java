/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and Shoutcast blank; unlike Radio124100$16, it calls access$5400 before setting the
 * fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio124100$17 implements Runnable {
	final Radio124100 radio;
	final AudioItem item;

	Radio124100$17(Radio124100 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio124100.access$5200(radio);

		Radio124100.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio124100.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
