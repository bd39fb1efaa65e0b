/*
 * Handles loaded track info for one AudioItem. It closes dialog 3, then fills the activity's
 * trackInfo fields from the item's title and description and from the info's artist, album and
 * year, using empty strings when the info is null and always leaving the shoutcast field empty. It
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124561$16 implements TrackInfoCallback {
    final Radio124561 this$0;
    final AudioItem val$item;
    
    Radio124561$16(final Radio124561 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio124561.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio124561.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio124561.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
