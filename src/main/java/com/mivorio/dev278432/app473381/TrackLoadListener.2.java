/*
 * Passes a loaded track to the owner's showTrackInfo along with the item this listener was built
 * for, and stores HTML from some status reports in owner.lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class TrackLoadListener implements TrackInfoLoader.TrackListener {

    final Radio124090 owner;
    final AudioItem item;

    TrackLoadListener(Radio124090 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

     @Override
     public final void onTrackLoaded(TrackInfo2 track) {
        owner.showTrackInfo(item, track);
    }

     @Override
     public final void onStatus(String html, int resCode) {
        // keep the response only for these result codes
        if (resCode == -3 || resCode == -1){
            owner.lastBadHtml = html;
        }
    }

}
