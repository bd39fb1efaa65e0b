/*
 * Download listener tied to one player and one audio item: a successful download passes the item
 * and its track info to the player's access$3100.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269438_335200c33f$15
        implements StreamInfoTask.DownloadListener2 {

    final Shoutcastradio_1585269438_335200c33f this$0;

    final AudioItem val$item;

    Shoutcastradio_1585269438_335200c33f$15(Shoutcastradio_1585269438_335200c33f audioplayer1, AudioItem audioitem) {
        this$0 = audioplayer1;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 dst_html) {
        Shoutcastradio_1585269438_335200c33f.access$3100(this$0, val$item, dst_html);
    }

    @Override
    public final void onError(String src_html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastHtml; any other error is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastHtml = src_html;
        }
    }
}
