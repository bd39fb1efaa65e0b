/*
 * Listener made for one audio item. Track info from the stream is handed to the activity together
 * with that item. A failure with code -3 or -1 keeps the response text in the activity's
 * lastBadHtml field, and other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585269936_328470ec92$15
implements StreamInfoTask.TrackListener {
    final Shoutcastradio_1585269936_328470ec92 activity;
    final AudioItem audioItem;

    Shoutcastradio_1585269936_328470ec92$15(Shoutcastradio_1585269936_328470ec92 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamTrackInfo trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onFailure(String response, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = response;
        }
    }
}
