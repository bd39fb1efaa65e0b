/*
 * Opens the track-info dialog for one item without lookup data: it closes dialog 3, cancels the
 * lookup, and fills only the item's title and description.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269438_335200c33f$17 implements Runnable {

    final Shoutcastradio_1585269438_335200c33f this$0;

    final AudioItem val$item;

    Shoutcastradio_1585269438_335200c33f$17(Shoutcastradio_1585269438_335200c33f audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelGetTrackInfo();
        // Unlike the callback in $16, createItems runs here before the track-info fields and
        // showingTrackInfo are assigned.
        this$0.createItems();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setCurrentTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
