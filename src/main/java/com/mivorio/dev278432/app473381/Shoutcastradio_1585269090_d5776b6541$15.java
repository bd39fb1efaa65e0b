/*
 * Receives the result of a track info download for one AudioItem on behalf of the outer
 * Shoutcastradio_1585269090_d5776b6541 instance. A successful result goes back to that instance
 * with the item, while an error only keeps the response text for certain codes.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269090_d5776b6541$15
    implements TrackInfoDownloader.DownloadListener2
{

    final Shoutcastradio_1585269090_d5776b6541 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2)
    {
        Shoutcastradio_1585269090_d5776b6541.access$3100(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the raw response for the result codes -3 and -1.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    /**
     * Both references are set once here and reused by every later callback.
     */
    Shoutcastradio_1585269090_d5776b6541$15(Shoutcastradio_1585269090_d5776b6541 shoutcastradio_1585269090_d5776b6541, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1585269090_d5776b6541;
        val$item = audioitem;
    }
}
