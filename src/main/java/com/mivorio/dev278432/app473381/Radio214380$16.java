/*
 * Fills the radio screen's track info fields for one audio item when a lookup finishes, then
 * closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio214380$16 implements TrackInfoCallback {
    final Radio214380 radio;
    final AudioItem audioItem;

    Radio214380$16(Radio214380 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = this.audioItem.title;
        // With a null result the dialog still opens, showing the item's title and description with
        // empty artist, album and year.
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
        radio.trackInfoDescription = this.audioItem.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
