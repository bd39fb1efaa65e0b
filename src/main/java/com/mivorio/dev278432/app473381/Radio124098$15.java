/*
 * Receives track results from StreamInfoTask for one AudioItem: info goes to showTrackInfo
 * together with that item.
 */
package com.mivorio.dev278432.app473381;

final class Radio124098$15 implements StreamInfoTask.TrackListener {
    final /* synthetic */ Radio124098 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio124098$15(Radio124098 radio124098, AudioItem audioItem) {
        this.this$0 = radio124098;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$audioItem, trackInfo2);
    }

    @Override
    public final void onError(String htm, int errorCode) {
        // Only error codes -1 and -3 keep the returned htm in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -1 || errorCode == -3) {
            this.this$0.lastBadHtml = htm;
        }
    }
}
