/*
 * Handles a track info lookup for one AudioItem: it closes dialog 3, stops listening, fills the
 * activity's track info fields, and opens dialog 2. Title and description always come from the
 * item, and the artist, album and year fields from the response.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585270157_3d23f92229$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Shoutcastradio_1585270157_3d23f92229 this$0;

    Shoutcastradio_1585270157_3d23f92229$16(Shoutcastradio_1585270157_3d23f92229 shoutcastradio_1585270157_3d23f92229, AudioItem audioItem) {
        this.this$0 = shoutcastradio_1585270157_3d23f92229;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo response) {
        this.this$0.removeDialog(3);
        this.this$0.unregisterTrackInfoListener();
        this.this$0.trackInfoTitle = this.item.title;
        // A null response blanks artist, album and year, so nothing from an earlier lookup is left
        // in the dialog.
        if (response != null) {
            this.this$0.trackInfoArtist = response.artist;
            this.this$0.trackInfoAlbum = response.album;
            this.this$0.trackInfoYear = response.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";

        }
        // Cleared on both paths; this callback never fills it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoQuery();
        this.this$0.showDialog(2);
    }
}
