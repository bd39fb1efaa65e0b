/*
 * Runnable that closes dialog 3, runs two Radio188214 helpers, fills the track-info fields from
 * the item's title and description with the other fields blanked, runs a third helper, then marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ResetTrackInfoTask implements Runnable {
    final Radio188214 radio;
    final AudioItem item;

    ResetTrackInfoTask(Radio188214 radio
            , AudioItem item
            ) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio188214.access$5200(this.radio);
        Radio188214.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio188214.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
