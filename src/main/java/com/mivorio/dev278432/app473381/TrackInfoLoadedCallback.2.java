/*
 * Copies loaded track info onto Radio124088 and opens dialog 2 after closing dialog 3: title and
 * description come from the AudioItem, artist, album and year from the TrackInfo, and the
 * shoutcast field is always blanked.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio124088 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio124088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.enableTrackInfoButton();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year emptied rather than
        // left holding a previous track's values.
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
        radio.updateTrackInfoScreen();
        radio.showingTrackInfo = true;
        radio.playTitleAndMessage();
        radio.showDialog(2);
    }
}
