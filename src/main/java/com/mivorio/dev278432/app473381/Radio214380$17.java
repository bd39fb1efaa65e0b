/*
 * Shows the track info dialog for one audio item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev278432.app473381;

final class Radio214380$17 implements Runnable {
    final Radio214380 radio;
    final AudioItem audioItem;

    Radio214380$17(Radio214380 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // The dialog is prepared here before the fields are filled, and the views are refreshed
        // after.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = this.audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
