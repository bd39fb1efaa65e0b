/*
 * Callback for loaded track info that removes dialog 3, fills the owner's track fields from the
 * AudioItem and the TrackInfo, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio123620 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio123620 radio123620, AudioItem audioItem) {
        owner = radio123620;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio123620.resetTrackInfoState(owner);
        owner.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year empty and only the
        // item's title and description.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio123620.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        // Unlike TrackInfoDialogRunnable, the dialog is prepared only after the fields and view
        // are updated.
        Radio123620.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
