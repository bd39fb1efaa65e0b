/*
 * Runnable that fills Radio124558's track-info fields from the AudioItem alone, blanking artist,
 * album, year and the shoutcast field, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio124558 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio124558 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoDialog();
		radio.refreshTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// No TrackInfo is used here, so these fields are blanked rather than left from an earlier
		// track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
