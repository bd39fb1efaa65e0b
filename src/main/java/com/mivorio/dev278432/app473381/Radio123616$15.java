/*
 * Track-info listener bound to a Radio123616 and one AudioItem. On error codes -3 or -1 it stores
 * the error text in lastBadHtml; other codes are ignored. When track info arrives, it passes the
 * item and the info to showTrackInfoDialog.
 */
package com.mivorio.dev278432.app473381;

final class Radio123616$15
        implements StreamInfoTask.TrackListener {
    final Radio123616 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(final String error, final int errorCode) {
        if (errorCode == -3 ||
                        -1 == errorCode) {
            this$0.lastBadHtml = error;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this$0.showTrackInfoDialog(val$item, trackInfo);
    }

    Radio123616$15(final Radio123616 radio123616,
            final AudioItem audioItem) {
        this$0 = radio123616;
        val$item = audioItem;
    }
}
