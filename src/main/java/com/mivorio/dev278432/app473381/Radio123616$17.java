/*
 * Runnable that shows dialog 2 for an AudioItem without any fetched track info. It closes dialog 3
 * and resets the track state, takes only the title and description from the item, and blanks the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio123616$17
        implements Runnable {
    final Radio123616 this$0;
    final AudioItem val$item;

    Radio123616$17(final Radio123616 radio123616,
            final AudioItem audioItem) {
        this$0 = radio123616;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        this$0.resetTrackState();

        // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the track
        // fields are filled in.
        this$0.prepareTrackInfoDialog();

        this$0.trackTitle = val$item.title;

        // Update the track metadata
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";

        this$0.trackDescription = val$item.description;

        this$0.refreshTrackDetails();

        this$0.showingTrackInfo = true;
        
        this$0.showDialog(2);
    }
}
