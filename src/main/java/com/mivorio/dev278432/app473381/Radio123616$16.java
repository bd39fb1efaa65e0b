/*
 * Callback that replaces dialog 3 with the track-info dialog 2 for one AudioItem. It clears the
 * track state, then takes the title and description from the item and the artist, album and year
 * from the TrackInfo, using empty strings when the info is null. The shoutcast field is always
 * blank. It refreshes the details, marks track info as showing, prepares the dialog and shows it.
 */
package com.mivorio.dev278432.app473381;

final class Radio123616$16
        implements TrackInfoCallback {
    final Radio123616 this$0;
    final AudioItem val$item;

    Radio123616$16(final Radio123616 radio123616, final AudioItem audioItem) {
        this$0 = radio123616;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);

        this$0.resetTrackState();

        this$0.trackTitle = val$item.title;

        // Update the track metadata
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";

        this$0.trackDescription = val$item.description;

        this$0.refreshTrackDetails();

        this$0.showingTrackInfo = true;

        // Here the dialog is prepared after all fields are set, just before showDialog(2).
        this$0.prepareTrackInfoDialog();
        
        this$0.showDialog(2);
    }
}
