/*
 * Runnable that shows dialog 2 on the given Radio130596 with track info taken only from the
 * AudioItem's title and description, after removing dialog 3, dismissing the progress indicator
 * and stopping the track-info timer; the other fields are cleared so values from an earlier track
 * are not shown.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio130596 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio130596 radio, AudioItem audioitem)
	{
        this.radio= radio;
        this.item = audioitem;
    }

    @Override
    public void run()
    {
    	radio.removeDialog(3);
    	radio.dismissTrackInfoProgress();
        radio.stopTrackInfoTimer();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio. trackInfoYear = "";
        radio. trackInfoShoutcast = "";
        radio. trackInfoDescription = item.description;
        radio. updateTrackInfoViews();
        radio. showingTrackInfo = true;
        radio. showDialog(2);
    }

}
