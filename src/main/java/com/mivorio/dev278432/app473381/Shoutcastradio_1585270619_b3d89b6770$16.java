/*
 * Fills outer's track-info fields for one AudioItem once a TrackInfo arrives, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

/*package*/ final class Shoutcastradio_1585270619_b3d89b6770$16 implements TrackInfoCallback {
    final Shoutcastradio_1585270619_b3d89b6770 outer;
    final AudioItem item;

    Shoutcastradio_1585270619_b3d89b6770$16(Shoutcastradio_1585270619_b3d89b6770 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is gone before dialog 2 appears.
        outer.removeDialog(3);
        Shoutcastradio_1585270619_b3d89b6770.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year become empty strings so the dialog never keeps
        // values from a previous track; title and description always come from item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1585270619_b3d89b6770.access$5000(outer);
        outer.showingTrackInfo = true;
        // Here access$5400 runs after showingTrackInfo is set, whereas the Runnable in $17 calls
        // it before the fields are filled.
        Shoutcastradio_1585270619_b3d89b6770.access$5400(outer);
        outer.showDialog(2);
    }

}
