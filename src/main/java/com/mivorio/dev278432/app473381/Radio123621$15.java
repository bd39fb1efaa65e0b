/*
 * Listener for the stream-info result of one AudioItem: a resolved track is passed with that item
 * to Radio123621.access$3100, and a failure only updates the radio's lastErrorMessage.
 */
package com.mivorio.dev278432.app473381;

final class Radio123621$15 implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio123621 radio;
    
    Radio123621$15(Radio123621 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFailure(String reason, int errorType) {
        // only these error types record the failure message
        if (errorType == -3
        	|| errorType == -1) {
            radio.lastErrorMessage = reason;
        }
    }

    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        Radio123621.access$3100(radio, item, trackInfo);
    }
}
