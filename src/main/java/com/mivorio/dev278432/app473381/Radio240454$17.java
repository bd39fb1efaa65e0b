/*
 * Runnable that removes dialog 3 and shows dialog 2 for an audio item with only its title and
 * description, setting the other track-info fields to empty strings.
 */
package com.mivorio.dev278432.app473381;

final class Radio240454$17 implements Runnable {
	final Radio240454 radio;
	final AudioItem audioItem;

	Radio240454$17(Radio240454 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		
		radio.removeDialog(3);
		Radio240454.access$5200(radio);
		
		Radio240454.access$5400(radio);
		radio.trackInfoTitle = audioItem.title;
		// The fields live on the activity, so clearing them keeps an earlier item's values off the
		// dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio240454.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
