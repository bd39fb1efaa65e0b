/*
 * Receives a TrackInfoTask result for one AudioItem, copies the item's title and description and
 * the result's artist, album and year into Radio124546, then shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoListener implements TrackInfoTask.Listener {
    private final AudioItem item;

    TrackInfoListener(Radio124546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result blanks these fields, so values from an earlier item are not kept.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio124546 radio;
}
