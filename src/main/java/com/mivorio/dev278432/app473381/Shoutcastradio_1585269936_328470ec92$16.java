/*
 * Completion callback for a track info lookup on one audio item. It closes dialog 3 and resets the
 * activity's track info fields. It then takes the title and description from the item and the
 * artist, album and year from the result, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269936_328470ec92$16
implements TrackInfoCallback {
    final Shoutcastradio_1585269936_328470ec92 activity;
    final AudioItem audioItem;

    Shoutcastradio_1585269936_328470ec92$16(Shoutcastradio_1585269936_328470ec92 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year left as empty strings
        // rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
