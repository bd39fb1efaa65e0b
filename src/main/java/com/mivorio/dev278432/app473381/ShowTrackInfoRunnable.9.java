/*
 * Shows dialog 2 with no looked-up details: it removes dialog 3, clears the pending task and item,
 * fills title and description from the item, and leaves artist, album, year and the shoutcast
 * field empty.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
    
    final Radio214285 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio214285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        // The dialog opens at its top; preparing it fills its views from the fields below.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
}
