/*
 * Shows track info for one item without a lookup result. It removes dialog 3, takes the title and
 * description from the item, clears artist, album, year and shoutcast, and shows dialog 2.
 * access$5400 runs before the fields are filled, while the result handler calls it after.
 */
package com.mivorio.dev278432.app473381;

final class Radio124554TrackInfoFallback implements Runnable {
    final Radio124554 radio;
    final AudioItem item;
    Radio124554TrackInfoFallback(Radio124554 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio124554.access$5200(radio);
        Radio124554.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio124554.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
