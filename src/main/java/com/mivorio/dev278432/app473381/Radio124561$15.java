/*
 * Receives the track-info result for one AudioItem: a result is passed with that item to
 * Radio124561.access$3100, and on failure the page text is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio124561$15 implements TrackInfoFetcher.Listener {
    final Radio124561 this$0;
    final AudioItem val$item;
    
    Radio124561$15(final Radio124561 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoAvailable(final TrackInfo2 trackInfo2) {
        Radio124561.access$3100(this.this$0, this.val$item, trackInfo2);
    }
    
    @Override
    public final void onNoTrackInfoAvailable(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
