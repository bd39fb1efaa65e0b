/*
 * Receives a StreamInfoService track lookup and shows the track-info dialog for item, taking
 * artist, album and year from the result when there is one.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoCallback implements StreamInfoService.TrackInfoCallback {
	private final Radio157779 radio;
	private final AudioItem item;

	TrackInfoCallback(Radio157779 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.clearPendingTrackInfo();
		radio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with those three fields blank.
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

		radio.applyTrackInfoState();
		radio.showingTrackInfo = true;

		// Here the dialog is prepared after the fields are applied, whereas ResetTrackRunnable
		// prepares it first.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
