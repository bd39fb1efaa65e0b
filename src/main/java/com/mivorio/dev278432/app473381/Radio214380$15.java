/*
 * Forwards track info found for one audio item to the radio screen, and keeps the page text on
 * some errors.
 */
package com.mivorio.dev278432.app473381;

final class Radio214380$15 implements StreamInfoTask.TrackListener {
    final Radio214380 radio;
    final AudioItem audioItem;

    Radio214380$15(Radio214380 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo info) {
        radio.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 store the text; any other error is dropped.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
