/*
 * Listener tied to one activity and audio item that passes stream metadata to the activity's
 * handler. For error codes -3 and -1 it stores the raw response in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio123615$15 implements StreamInfoTask.TrackListener {
    final Radio123615 activity;
    final AudioItem item;

    Radio123615$15(Radio123615 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Radio123615.handleStreamMetadata(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Any other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = response;
            return;
        }

    }
}
