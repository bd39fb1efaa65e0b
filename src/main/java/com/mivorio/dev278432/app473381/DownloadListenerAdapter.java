/*
 * Forwards track-info callbacks for one AudioItem to the Radio142438 screen, and stores the
 * response HTML in radio.lastBadHtml when the response code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class DownloadListenerAdapter implements StreamInfoTask.TrackListener {

    final Radio142438 radio;
    final AudioItem item;

    DownloadListenerAdapter(Radio142438 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onResponse(String htmlLines, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = htmlLines;
        }
    }

}
