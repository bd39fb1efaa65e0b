/*
 * Forwards fetcher results for one AudioItem to Radio124088, pairing each track-info result with
 * the item it was requested for.
 */
package com.mivorio.dev278432.app473381;

final class TrackListenerAdapter implements TrackInfoFetcher.TrackListener {
    final Radio124088 radio;
    final AudioItem item;

    TrackListenerAdapter(Radio124088 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.onTrackInfoReceived(item, trackInfo);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; any other error is dropped.
        if (code == -3 || code == -1)
            radio.lastBadHtml = error;
    }
}
