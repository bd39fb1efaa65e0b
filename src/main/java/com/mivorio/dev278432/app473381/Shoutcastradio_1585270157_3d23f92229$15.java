/*
 * Listens for stream track results for one AudioItem and passes successful results to the
 * activity's showNewTrackInfo.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585270157_3d23f92229$15 implements StreamInfoTask.TrackListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Shoutcastradio_1585270157_3d23f92229 this$0;

    Shoutcastradio_1585270157_3d23f92229$15(Shoutcastradio_1585270157_3d23f92229 shoutcastradio_1585270157_3d23f92229, AudioItem audioItem) {
        this.this$0 = shoutcastradio_1585270157_3d23f92229;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 response) {
        this.this$0.showNewTrackInfo(this.item, response);
    }

    @Override
    public final void onError(String response, int status) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml; other codes are
        // ignored.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
