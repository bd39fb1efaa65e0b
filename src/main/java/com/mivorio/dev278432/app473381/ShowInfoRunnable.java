/*
 * Fills Radio124129's track-info fields from the item alone, with artist, album, year and
 * shoutcast text blanked, then closes dialog 3, the progress dialog and any open track-info
 * dialog, rebuilds the text and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowInfoRunnable implements Runnable {
	final Radio124129 radio;
	final AudioItem item;

	ShowInfoRunnable(Radio124129 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissProgressDialog();
		radio.dismissTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.makeTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
