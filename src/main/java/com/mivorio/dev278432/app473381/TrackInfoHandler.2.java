/*
 * Track-info callback for one audio item: it clears dialog 3 and the timed message, copies the
 * item's title and description plus any artist, album and year onto the radio, cancels the pending
 * HTTP request and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoHandler implements TrackInfoCallback
{
    final Radio188216 radio;
    final AudioItem item;

    TrackInfoHandler(Radio188216 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        final Radio188216 r = radio;

        r.removeDialog(3);
        r.hideTimedMessage();
        r.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            r.trackInfoArtist = trackInfo.artist;
            r.trackInfoAlbum = trackInfo.album;
            r.trackInfoYear = trackInfo.year;
        }
        else
        {
            r.trackInfoArtist = "";
            r.trackInfoAlbum = "";
            r.trackInfoYear = "";
        }
        r.trackInfoShoutcast = "";
        r.trackInfoDescription = item.description;
        r.cancelHttpRequest();
        r.trackInfoShowing = true;
        r.showTimedMessage();
        r.showDialog(2);
    }
}
