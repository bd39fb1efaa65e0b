/*
 * When a lookup finishes, fills the owner's track info fields and swaps dialog 3 for dialog 2. The
 * title and description always come from the audio item; artist, album and year come from the
 * result, or become empty strings when it is null. prepareTrackInfoDialog runs only after the
 * fields are set and the views refreshed.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoReceiver implements TrackInfoCallback {
    private final Radio123605 owner;
    private final AudioItem item;

    TrackInfoReceiver(Radio123605 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
