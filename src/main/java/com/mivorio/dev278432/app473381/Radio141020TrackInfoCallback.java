/*
 * Receives the result of a track info lookup for one AudioItem and copies it into the info fields
 * of the Radio141020 instance. It then raises trackInfoAvailable and shows dialog 2 after removing
 * dialog 3. A null result still opens the dialog, with artist, title and album blank and the
 * item's own title and URL kept.
 */
package com.mivorio.dev278432.app473381;

final class Radio141020TrackInfoCallback implements TrackInfoCallback {

    final Radio141020 radio;
    final AudioItem item;

    Radio141020TrackInfoCallback(final Radio141020 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        this.radio.removeDialog(3);

        Radio141020.access$5200(this.radio);

        this.radio.infoItemTitle = this.item.title;

        if (trackInfo != null) {

            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoTitle = trackInfo.title;
            this.radio.infoAlbum = trackInfo.album;

        } else {

            this.radio.infoArtist = "";
            this.radio.infoTitle = "";
            this.radio.infoAlbum = "";
        }

        // Cleared on both paths; only the three track fields depend on the result.
        this.radio.infoComment = "";
        this.radio.infoItemUrl = this.item.url;

        Radio141020.access$5000(this.radio);

        this.radio.trackInfoAvailable = true;

        Radio141020.access$5400(this.radio);

        this.radio.showDialog(2);
    }
}
