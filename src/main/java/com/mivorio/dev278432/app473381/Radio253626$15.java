/*
 * Passes a resolved track from StreamInfoTask to the given Radio253626 for the stored item, and on
 * error codes -3 or -1 keeps the error text in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio253626$15 implements StreamInfoTask.TrackListener
{
    final Radio253626 radio;
    final AudioItem item;

    Radio253626$15(Radio253626 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
