/*
 * On run, closes dialog 3, clears and refreshes the radio's track-info fields, then fills the
 * title and description from the item with the other fields blank, rebinds the views, marks track
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio142438 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio142438 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updateTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
