/*
 * When track info loads, removes dialog 3 and fills the radio's track-info fields from the item
 * and the loaded info. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124545$16
        implements TrackInfoCallback
{
    final Radio124545 radio;
    final AudioItem item;

    Radio124545$16(Radio124545 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio124545.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings; the shoutcast field is
        // cleared in both cases.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio124545.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio124545.access$5400(radio);
        radio.showDialog(2);
    }
}
