/*
 * Shows the track-info dialog for item with only its title and description, blanking artist,
 * album, year and the shoutcast field.
 */
package com.mivorio.dev278432.app473381;

final class ResetTrackRunnable implements Runnable {
	private final Radio157779 radio;
	private final AudioItem item;

	ResetTrackRunnable(Radio157779 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		// Dialog 3 is removed and pending info cleared before the fields are set and dialog 2 is
		// shown.
		radio.removeDialog(3);
		radio.clearPendingTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfoState();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
