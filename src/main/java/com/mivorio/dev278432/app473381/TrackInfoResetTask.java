/*
 * Fills the owner's track info from the item alone, with the other fields blank, then shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoResetTask implements Runnable {

    final Radio124090 owner;
    final AudioItem item;

    TrackInfoResetTask(Radio124090 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

     @Override
     public final void run() {
        owner.removeDialog(3);
        // Clearing first ensures no field keeps a value from an earlier track.
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
