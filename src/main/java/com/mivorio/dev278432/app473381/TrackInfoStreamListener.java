/*
 * Stream listener that passes track info to the owner's showTrackInfo for its AudioItem and keeps
 * only some error messages.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoStreamListener implements StreamInfoTask.TrackListener {
    final Radio123620 owner;
    final AudioItem item;

    TrackInfoStreamListener(Radio123620 radio123620, AudioItem audioItem) {
        owner = radio123620;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Radio123620.showTrackInfo(owner, item, trackInfo2);
    }

    @Override
    public final void onError(String str, int errCode) {
        // Only codes -3 and -1 store the message; any other code leaves lastErrorMessage
        // unchanged.
        if (errCode == -3 || errCode == -1) {
            owner.lastErrorMessage = str;
        }
    }
}
