/*
 * A download listener bound to one Radio124545 and one AudioItem. It passes each track info to
 * Radio124545.access$3100 with both, and keeps bad-HTML text only for codes -3 and -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio124545$15
        implements TrackInfoDownloader.DownloadListener2
{
    final Radio124545 radio;
    final AudioItem item;

    Radio124545$15(Radio124545 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Radio124545.access$3100(radio, item, trackinfo2);
    }

    @Override
    public final void onBadHtml(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
