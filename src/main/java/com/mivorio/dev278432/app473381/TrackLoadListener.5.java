/*
 * Passes a loaded TrackInfo2 and its item to the owner for display, and keeps some status
 * messages.
 */
package com.mivorio.dev278432.app473381;

final class TrackLoadListener implements TrackInfo2Callback {
    final Radio141072 owner;
    final AudioItem item;

    TrackLoadListener(Radio141072 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onStatusChanged(String message, int statusCode) {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastTrackInfoMessage = message;
        }
    }
}
