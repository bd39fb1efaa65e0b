/*
 * Fills the Radio124546 track-info fields for one AudioItem from its title and description alone,
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;

    TrackInfoRunnable(Radio124546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio124546 radio;
}
