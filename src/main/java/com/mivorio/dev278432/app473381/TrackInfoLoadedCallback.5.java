/*
 * Fills the owner's track info from a loaded TrackInfo and the item's title and description, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio141072 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio141072 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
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
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this refreshes the dialog after the fields are set.
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
    }
}
