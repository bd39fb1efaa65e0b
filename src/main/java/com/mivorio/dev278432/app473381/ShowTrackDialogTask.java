/*
 * Runnable that swaps dialog 3 for dialog 2 on Radio241261, filling the track-info fields from the
 * item's title and description and clearing artist, album, year and shoutcast.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackDialogTask implements Runnable {

	final Radio241261 radio;
	final AudioItem item;
	ShowTrackDialogTask(Radio241261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio241261.resetTrackInfoDialog(radio);
		Radio241261.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;
		Radio241261.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
