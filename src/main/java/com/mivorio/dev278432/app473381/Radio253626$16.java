/*
 * When track info loads, removes dialog 3, fills the radio's trackInfo fields from the item's
 * title and description and from the TrackInfo (or empty strings when it is null), shows album
 * art, marks info as showing, updates the views and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio253626$16 implements TrackInfoCallback
{
    final Radio253626 radio;
    final AudioItem item;

    Radio253626$16(Radio253626 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.checkViews();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoViewAlbumArt();
        radio.showingTrackInfo = true;
        radio.updateViews();
        radio.showDialog(2);
    }
}
