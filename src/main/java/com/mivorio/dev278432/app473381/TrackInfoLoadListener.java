/*
 * Callback that, once track info loads, closes dialog 3, fills the Radio188214 track-info fields
 * from the item and the result, runs the helpers, then sets the showing flag and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Radio188214 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio188214 radio
            , AudioItem item
            ) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        this.radio.removeDialog(3);
        Radio188214.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // dialog always gets text to show.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio188214.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio188214.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
