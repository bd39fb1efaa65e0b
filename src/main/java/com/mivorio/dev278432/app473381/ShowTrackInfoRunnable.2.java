/*
 * Fills Radio124088's track-info fields from the AudioItem alone, taking its title and description
 * and blanking artist, album, year and shoutcast, then closes dialog 3, refreshes the screen and
 * opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio124088 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio124088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.enableTrackInfoButton();
        radio.playTitleAndMessage();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoScreen();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
