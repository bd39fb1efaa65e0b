package com.mivorio.dev278432.app473381;

/**
 * Relays a StreamInfoTask result for one AudioItem to the Radio124546 screen.
 */
final class TrackLoadListener implements StreamInfoTask.DownloadListener2 {
    private final AudioItem item;

    TrackLoadListener(Radio124546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Other error codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }

    private final Radio124546 radio;
}
