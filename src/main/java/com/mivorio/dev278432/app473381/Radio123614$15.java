/*
 * Relays a stream track lookup to the Radio123614 instance: track info goes to showTrackInfo for
 * the captured audio item.
 */
package com.mivorio.dev278432.app473381;

final class Radio123614$15 implements StreamInfoTask.TrackListener {
    final Radio123614 radio;
    final AudioItem audioItem;

    Radio123614$15(Radio123614 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
        radio.showTrackInfo(audioItem, trackInfo2);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the HTML; other error codes are ignored.
        if(code == -3 || code == -1)
            radio.lastBadHtml = html;
    }
}
