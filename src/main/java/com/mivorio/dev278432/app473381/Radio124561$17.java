/*
 * Shows the item's title and description with empty artist, album, year and shoutcast fields. It
 * closes dialog 3, calls access$5200 and access$5400, fills the fields, sets showingTrackInfo and
 * opens dialog 2; unlike Radio124561$16, access$5400 runs before the fields are filled.
 */
package com.mivorio.dev278432.app473381;

final class Radio124561$17 implements Runnable {
    final Radio124561 this$0;
    final AudioItem val$item;
    
    Radio124561$17(final Radio124561 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio124561.access$5200(this.this$0);
        Radio124561.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio124561.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
