/*
 * Shows dialog 2 for one AudioItem using only its title and description, clearing artist, album,
 * year and Shoutcast fields.
 */
package com.mivorio.dev278432.app473381;

/*package*/ final class Shoutcastradio_1585270619_b3d89b6770$17 implements Runnable {
    final Shoutcastradio_1585270619_b3d89b6770 outer;
    final AudioItem item;

    Shoutcastradio_1585270619_b3d89b6770$17(Shoutcastradio_1585270619_b3d89b6770 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Matches the TrackInfoCallback in $16 with no TrackInfo, except that access$5400 runs
        // before the fields are set and before showingTrackInfo is set to true.
        outer.removeDialog(3);
        Shoutcastradio_1585270619_b3d89b6770.access$5200(outer);
        Shoutcastradio_1585270619_b3d89b6770.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1585270619_b3d89b6770.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
