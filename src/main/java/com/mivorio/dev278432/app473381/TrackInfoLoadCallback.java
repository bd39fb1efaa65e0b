/*
 * Callback that fills Radio124558's track-info fields from the AudioItem and a loaded TrackInfo,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio124558 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio124558 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		radio.removeDialog(3);
		radio.resetTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoDialog();
		radio.showDialog(2);
	}
}
