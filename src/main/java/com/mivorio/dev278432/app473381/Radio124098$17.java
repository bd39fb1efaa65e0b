/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, clearing
 * artist, album, year and trackInfoShoutcast.
 */
package com.mivorio.dev278432.app473381;

final class Radio124098$17 implements Runnable {
    final /* synthetic */ Radio124098 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio124098$17(Radio124098 radio124098, AudioItem audioItem) {
        this.this$0 = radio124098;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // updateTrackInfoUi runs here before the fields are set, while Radio124098$16 calls it
        // after refreshTrackInfoView.
        this.this$0.updateTrackInfoUi();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
