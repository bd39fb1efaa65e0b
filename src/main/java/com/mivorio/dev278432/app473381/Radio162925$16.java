/*
 * Fills radio's track-info fields for one item from a lookup result, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio162925$16 implements TrackInfoCallback {
	final Radio162925 radio;
	final AudioItem item;
	Radio162925$16(Radio162925 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onResult(TrackInfo trackInfo) {
        // The old state is reset before the new values are written, so nothing from the previous
        // track remains.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog: the title and description come from the item and
        // the other fields are blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.fillTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackUi();
        radio.showDialog(2);
	}
}
