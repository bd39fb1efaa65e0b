/*
 * Replaces dialog 3 with dialog 2 built only from the audio item's own title and description. It
 * clears the owner's track info state and prepares the dialog before blanking the artist, album,
 * year and shoutcast fields, then refreshes the views and marks track info as showing.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoFallbackTask implements Runnable {
    private final Radio123605 owner;
    private final AudioItem item;

    TrackInfoFallbackTask(Radio123605 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
