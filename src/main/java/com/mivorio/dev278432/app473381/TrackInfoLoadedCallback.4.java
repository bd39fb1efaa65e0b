/*
 * Callback that, once track info loads, fills the Radio130596 track-info fields from the AudioItem
 * and the loaded TrackInfo, refreshes the views, stops the track-info timer and shows dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio130596 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio130596 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so an earlier
        // track's values do not remain; title and description always come from the item.
        if(trackinfo != null)
        {
        	radio.trackInfoArtist = trackinfo.artist;
        	radio.trackInfoAlbum = trackinfo.album;
        	radio.trackInfoYear = trackinfo.year;
        } else
        {
        	radio. trackInfoArtist = "";
        	radio. trackInfoAlbum = "";
        	radio. trackInfoYear = "";
        }
        radio. trackInfoShoutcast = "";
        radio. trackInfoDescription = item.description;
        radio. updateTrackInfoViews();
        radio. showingTrackInfo = true;
        radio.stopTrackInfoTimer();
        radio.showDialog(2);
    }

}
