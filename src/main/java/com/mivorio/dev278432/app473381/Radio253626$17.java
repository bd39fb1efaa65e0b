/*
 * Shows the track info dialog for an item without lookup data: it blanks the artist, album, year
 * and shoutcast fields, but calls updateViews before setting them rather than after.
 */
package com.mivorio.dev278432.app473381;

final class Radio253626$17 implements Runnable
{
    final Radio253626 radio;
    final AudioItem item;

    Radio253626$17(Radio253626 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.checkViews();
        radio.updateViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoViewAlbumArt();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
