/*
 * Fills the track-info fields of the held Radio124098 for one AudioItem, then refreshes the view
 * and swaps dialog 3 for dialog 2. Title and description always come from the AudioItem, and
 * trackInfoShoutcast is cleared.
 */
package com.mivorio.dev278432.app473381;

final class Radio124098$16 implements TrackInfoCallback {
    final /* synthetic */ Radio124098 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio124098$16(Radio124098 radio124098, AudioItem audioItem) {
        this.this$0 = radio124098;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoUi();
        this.this$0.showDialog(2);
    }
}
