/*
 * Listener for one audio item's StreamInfoTask: on track info it asks the owning
 * Shoutcastradio_1585267767_3d04d21f35 to show the info dialog for that item, and on bad HTML it
 * keeps the error text on the owner for attempt numbers -3 and -1.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585267767_3d04d21f35$15 implements StreamInfoTask.DownloadListener2 {
    final Shoutcastradio_1585267767_3d04d21f35 this$0;
    final AudioItem val$item;

    Shoutcastradio_1585267767_3d04d21f35$15(Shoutcastradio_1585267767_3d04d21f35 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override // com.mivorio.dev278432.app473381.StreamInfoTask.DownloadListener2
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfoDialog(this.val$item, trackInfo);
    }

    @Override // com.mivorio.dev278432.app473381.StreamInfoTask.DownloadListener2
    public final void onBadHtml(String error, int attemptNumber) {
        // Other attempt numbers leave trackInfoError with whatever value it already held.
        if (attemptNumber == -3 || attemptNumber == -1) {
            this.this$0.trackInfoError = error;
        }
    }
}
