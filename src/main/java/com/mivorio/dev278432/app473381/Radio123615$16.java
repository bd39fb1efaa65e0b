/*
 * Callback run when track info has loaded. It removes dialog 3, stops the track info task, and
 * fills the activity's track info fields from the item and the loaded info. It then resets the
 * track info state and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio123615$16 implements TrackInfoCallback {
    final Radio123615 activity;
    final AudioItem item;

    Radio123615$16(Radio123615 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        Radio123615.stopTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info sets artist, album and year to empty strings, so the dialog keeps no earlier
        // values.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio123615.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        // The reset happens after the fields are filled and showingTrackInfo is set.
        Radio123615.resetTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
