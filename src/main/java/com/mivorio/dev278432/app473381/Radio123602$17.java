/*
 * Runnable that swaps dialog 3 for dialog 2, blanking artist, album, year and shoutcast so earlier
 * values are not shown.
 */
package com.mivorio.dev278432.app473381;

// Shows the track info dialog with only the item's title and description
final class Radio123602$17 implements Runnable {
	final Radio123602 radio;
	final AudioItem item;

	Radio123602$17(Radio123602 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Radio123602.hideTrackInfoViews(radio);
		// Here the dialog is prepared before the fields are set, whereas Radio123602$16 prepares
		// it after binding.
		Radio123602.prepareTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio123602.bindTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
