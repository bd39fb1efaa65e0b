/*
 * Callback that removes dialog 3 and fills radio's track-info fields from the item and, when
 * present, the TrackInfo, then refreshes the views, saves the state and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio123609 radio;

    TrackInfoReadyCallback(Radio123609 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        // State is saved after the fields are filled, whereas TrackInfoFallback saves before
        // filling them.
        radio.saveTrackInfoState();
        radio.showDialog(2);
    }
}
