/*
 * Ends a track info lookup on its owner: it removes dialog 3, clears the pending task and item,
 * fills the owner's track info fields from the item and from the lookup result, then shows dialog
 * 2, whose preparation reads those fields.
 */
package com.mivorio.dev278432.app473381;

final class InfoTaskCallback implements TrackInfoTask.Listener {
    
    final Radio214285 owner;
    final AudioItem item;
    
    InfoTaskCallback(Radio214285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onResult(TrackInfo2 result) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of the
        // result's values.
        if(result == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        // The dialog opens at its top; preparing it fills its views from these fields.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
    
}
