/*
 * Shows the track-info dialog using only the item's own title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackRunnable implements Runnable
{
    final Radio188216 radio;
    final AudioItem item;
    
    ShowTrackRunnable(Radio188216 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fields are set and the pending HTTP request cancelled before showDialog(2) runs last.
        radio.removeDialog(3);
        radio.hideTimedMessage();
        radio.showTimedMessage();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.cancelHttpRequest();
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
