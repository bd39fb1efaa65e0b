package com.mivorio.dev278432.app473381;

/**
 * Relays a StreamInfoTask result for one AudioItem to the Radio124546 screen.
 */
final class StreamLoadListener implements TrackInfoTask.Listener {
    /**
     * Fixed per listener, so a late result updates the item it was asked for, not the one shown
     * now.
     */
    private final AudioItem item;

    StreamLoadListener(Radio124546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // No statistics from the stream's server: its uri is kept, so the next request shows
        // empty info without reading it again.
        if (trackInfo == null) {
            radio.lastBadHtml = item.uri;
        }
        // Called for null too, so the screen always learns the request ended.
        radio.showTrackInfo(item, trackInfo);
    }

    private final Radio124546 radio;
}
