/*
 * Shows track info for one AudioItem without any lookup result, as on a null response in the
 * callback path.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585270157_3d23f92229$17 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Shoutcastradio_1585270157_3d23f92229 this$0;

    Shoutcastradio_1585270157_3d23f92229$17(Shoutcastradio_1585270157_3d23f92229 shoutcastradio_1585270157_3d23f92229, AudioItem audioItem) {
        this.this$0 = shoutcastradio_1585270157_3d23f92229;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.unregisterTrackInfoListener();
        // Here the query is cleared before the fields are set, while the callback path clears it
        // only after showTrackInfoDialog.
        this.this$0.clearTrackInfoQuery();
        this.this$0.trackInfoTitle = this.item.title;
        // Every response-derived field is blanked, so only the item's title and description appear
        // in dialog 2.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
