/*
 * Runnable that removes dialog 3, clears and saves radio's track-info state, then fills the title
 * and description from the item, blanks artist, album, year and Shoutcast fields, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoFallback implements Runnable {
    final Radio123609 radio;
    final AudioItem item;

    TrackInfoFallback(Radio123609 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
