/*
 * Track-info callback for one audio item: it closes dialog 3, stops the pending lookup, fills the
 * player's track-info fields and then shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269438_335200c33f$16 implements TrackInfoCallback {

    final Shoutcastradio_1585269438_335200c33f this$0;

    final AudioItem val$item;

    Shoutcastradio_1585269438_335200c33f$16(Shoutcastradio_1585269438_335200c33f audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this$0.removeDialog(3);
        this$0.cancelGetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null track still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (track != null) {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Runs only after every field is assigned, and showingTrackInfo is set before createItems,
        // so both calls see the new values.
        this$0.setCurrentTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.createItems();
        this$0.showDialog(2);
    }
}
