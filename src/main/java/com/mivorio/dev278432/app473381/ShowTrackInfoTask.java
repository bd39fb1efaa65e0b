/*
 * Runnable that closes dialog 3, sets the track info fields on the given Radio170300 to the item's
 * title and description with the other fields empty, refreshes the displayed title and opens
 * dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Radio170300 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.onTrackInfoLoaded();
		radio.enableDisabledPlayStopButton();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateDisplayedTitle();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	private final Radio170300 radio;
	private final AudioItem   item;
}
