/*
 * Runnable that opens the track info dialog without any lookup result. Artist, album, year and the
 * shoutcast field are set to empty strings, and only the item's title and description are filled.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269936_328470ec92$17
implements Runnable {
    final Shoutcastradio_1585269936_328470ec92 activity;
    final AudioItem audioItem;

    Shoutcastradio_1585269936_328470ec92$17(Shoutcastradio_1585269936_328470ec92 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, before the fields are reset and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
