/*
 * Runnable for one audio item that closes dialog 3, unregisters callbacks, blanks the artist,
 * title, album and details fields while keeping the item's title and description, applies them and
 * opens dialog 2; unlike the callback path, updateControls runs before showingTrackInfo is set.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585267767_3d04d21f35$17 implements Runnable {
    final Shoutcastradio_1585267767_3d04d21f35 this$0;
    final AudioItem val$item;

    Shoutcastradio_1585267767_3d04d21f35$17(Shoutcastradio_1585267767_3d04d21f35 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.unregisterCallbacks();
        this.this$0.updateControls();
        this.this$0.infoItemTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoTitle = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoDetails = "";
        this.this$0.infoItemDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
