/*
 * Callback that fills the radio's track-info fields from a lookup result, using the captured audio
 * item's title and description, and then shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio123614$16 implements TrackInfoCallback {
    final Radio123614 radio;
    final AudioItem audioItem;

    Radio123614$16(Radio123614 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = audioItem.title;
        // A null result clears artist, album and year instead of keeping the values from an
        // earlier track.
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
        radio.trackInfoDescription = audioItem.description;
        // The text is rebuilt from the fields just set before the dialog is prepared and shown.
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
