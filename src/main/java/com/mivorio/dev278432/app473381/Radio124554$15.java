/*
 * Passes track info results for one AudioItem to Radio124554 through access$3100. Error codes -1
 * and -3 store the returned HTML in lastBadHtml, and other error codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class Radio124554TrackInfoListener implements TrackInfoFetcher.TrackListener {
    final Radio124554 radio;
    final AudioItem item;
    Radio124554TrackInfoListener(Radio124554 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Radio124554.access$3100(this.radio, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
