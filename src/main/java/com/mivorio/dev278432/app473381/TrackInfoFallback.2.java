/*
 * Runnable that fills radio's info fields from the AudioItem alone. Title and description are
 * copied, and the other fields are blanked; it then sets trackInfoReady and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoFallback implements Runnable {
	final Radio241258 radio;
	final AudioItem item;

	TrackInfoFallback(final Radio241258 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio241258.access$5200(radio);
		Radio241258.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoGenre = "";
		radio.infoComment = "";
		radio.infoDescription = item.description;
		Radio241258.access$5000(radio);
		// Set before showDialog(2), so it is already true when that dialog is shown.
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
