/*
 * Fills the track info fields of Radio170300 from a TrackInfo result for one item, refreshes the
 * displayed title and opens dialog 2; the title and description come from the item in every case.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Radio170300 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo result) {
        radio.removeDialog(3);

        radio.onTrackInfoLoaded();
        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set empty.
        if(result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateDisplayedTitle();

        radio.showingTrackInfo = true;

        radio.enableDisabledPlayStopButton();

        radio.showDialog(2);
    }

    private final Radio170300 radio;
    private final AudioItem   item;
}
