/*
 * Callback that passes each track-info result to Radio188214.access$3100 with its item, and keeps
 * the response HTML in lastBadHtml only when the status code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio188214 radio;
    final AudioItem item;

    TrackDownloadListener(Radio188214 radio
            , AudioItem item
            ) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        Radio188214.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
