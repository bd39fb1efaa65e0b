/*
 * Receives StreamInfoTask results for one AudioItem: a resolved TrackInfo2 is passed with item to
 * outer through access$3100, and the returned html is kept in outer.lastBadHtml for error codes -3
 * and -1 only.
 */
package com.mivorio.dev278432.app473381;

/*package*/ final class Shoutcastradio_1585270619_b3d89b6770$15 implements StreamInfoTask.DownloadListener2 {
    final Shoutcastradio_1585270619_b3d89b6770 outer;
    final AudioItem item;

    Shoutcastradio_1585270619_b3d89b6770$15(Shoutcastradio_1585270619_b3d89b6770 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemResolved(TrackInfo2 trackInfo) {
        Shoutcastradio_1585270619_b3d89b6770.access$3100(outer, item, trackInfo);
    }

    @Override
    public final void onItemError(String html, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            outer.lastBadHtml = html;
        }
    }

}
