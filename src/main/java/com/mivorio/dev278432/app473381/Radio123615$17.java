/*
 * Runnable that shows dialog 2 using only the item's title and description, with artist, album,
 * year and shoutcast cleared. The state is reset before the fields are filled.
 */
package com.mivorio.dev278432.app473381;

final class Radio123615$17 implements Runnable {
    final Radio123615 activity;
    final AudioItem item;

    Radio123615$17(Radio123615 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio123615.stopTrackInfoTask(this.activity);
        Radio123615.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio123615.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
