/*
 * Runnable that fills the owner's track-info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoDialogRunnable implements Runnable {
    final Radio123620 owner;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio123620 radio123620, AudioItem audioItem) {
        owner = radio123620;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio123620.resetTrackInfoState(owner);
        Radio123620.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Refreshing only after every field is assigned keeps the view from mixing this item's
        // values with earlier ones.
        Radio123620.updateTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
