/*
 * Callback for one audio item that closes dialog 3, unregisters the owner's callbacks, and copies
 * the item's title and description plus the artist, title and album from the result into the
 * owner's info fields, then applies them and opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585267767_3d04d21f35$16 implements TrackInfoCallback {
    final Shoutcastradio_1585267767_3d04d21f35 this$0;
    final AudioItem val$item;

    Shoutcastradio_1585267767_3d04d21f35$16(Shoutcastradio_1585267767_3d04d21f35 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // com.mivorio.dev278432.app473381.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.unregisterCallbacks();
        this.this$0.infoItemTitle = this.val$item.title;
        // A null result blanks artist, title and album, so only the item's own title and
        // description remain.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoTitle = info.title;
            this.this$0.infoAlbum = info.album;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoTitle = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoDetails = "";
        this.this$0.infoItemDescription = this.val$item.description;
        // Applied only after every field is set; showingTrackInfo is set before updateControls and
        // showDialog(2) run.
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateControls();
        this.this$0.showDialog(2);
    }
}
