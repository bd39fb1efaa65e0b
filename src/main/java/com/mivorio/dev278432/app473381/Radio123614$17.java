/*
 * Fallback that shows dialog 2 with only the audio item's title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev278432.app473381;

final class Radio123614$17 implements Runnable {
    final Radio123614 radio;
    final AudioItem audioItem;

    Radio123614$17(Radio123614 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.updateTrackInfoText();
        // Marked as showing before showDialog, as in the result callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
