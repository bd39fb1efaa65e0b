/*
 * Receives StreamInfoTask results for one AudioItem: track info is passed with that item to
 * handleStreamTrackInfo, and for status codes -3 or -1 the accompanying string is kept in
 * lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class StreamTrackListener implements StreamInfoTask.TrackListener {
    final Radio130596 radio;
    final AudioItem item;

    StreamTrackListener(Radio130596 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackinfo)
    {
        radio.handleStreamTrackInfo(item, trackinfo);
    }

    @Override
    public void onStatus(String s, int i)
    {
        // Other codes are ignored, and each matching call overwrites the previous string.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
