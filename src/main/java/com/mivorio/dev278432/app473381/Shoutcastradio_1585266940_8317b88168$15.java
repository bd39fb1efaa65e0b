/*
 * Listener bound to one AudioItem. It forwards received track info to the outer activity through
 * access$3100, and when the result code is -3 or -1 it keeps the response HTML in the outer
 * lastBadHtml field.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266940_8317b88168$15
    implements StreamInfoTask.TrackListener
{

    final Shoutcastradio_1585266940_8317b88168 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackinfo)
    {
        Shoutcastradio_1585266940_8317b88168.access$3100(outer, item, trackinfo);
    }

    @Override
    public final void onResponse(String html, int resultCode)
    {
        if(resultCode == -3 || resultCode == -1)
            outer.lastBadHtml = html;
    }

    Shoutcastradio_1585266940_8317b88168$15(Shoutcastradio_1585266940_8317b88168 shoutcastradio_1585266940_8317b88168, AudioItem audioitem)
    {
        outer = shoutcastradio_1585266940_8317b88168;
        item = audioitem;
    }
}
