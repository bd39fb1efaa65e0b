/*
 * Shows the track-info dialog for one item using only its title and description, with every other
 * field blank.
 */
package com.mivorio.dev278432.app473381;

final class Radio162925$17 implements Runnable {
	final Radio162925 radio;
	final AudioItem item;
	Radio162925$17(Radio162925 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // Unlike the TrackInfo callback, this refreshes the playback UI before the fields are
        // filled and before showingTrackInfo is set.
        radio.updatePlaybackUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
