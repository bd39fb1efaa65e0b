/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3. Artist,
 * album, year and shoutcast are cleared. Unlike the loaded-info callback, it calls access$5400
 * before the fields are set.
 */
package com.mivorio.dev278432.app473381;

final class Radio124545$17
        implements Runnable
{
    final Radio124545 radio;
    final AudioItem item;

    Radio124545$17(Radio124545 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio124545.access$5200(radio);
        Radio124545.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio124545.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
