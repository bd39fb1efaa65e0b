/*
 * Handles a track info result for one item. It removes dialog 3 and fills the radio's track info
 * fields, always taking title and description from the item, with empty artist, album and year
 * when the result is null. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124554TrackInfoResultHandler implements TrackInfoCallback {
    final Radio124554 radio;
    final AudioItem item;
    Radio124554TrackInfoResultHandler(Radio124554 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio124554.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio124554.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio124554.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
