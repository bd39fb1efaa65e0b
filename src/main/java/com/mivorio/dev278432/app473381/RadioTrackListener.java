/*
 * Download callback bound to one radio and one audio item; successful results go to showTrackInfo,
 * and errors only ever update lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class RadioTrackListener implements TrackHelper2.DownloadListener2
{
    final Radio188216 radio;
    final AudioItem item;

    RadioTrackListener(final Radio188216 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo)
    {
        // Passes the item along so the display pairs the fetched info with the item that requested
        // it.
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String data, int status)
    {
        // Only the status codes -3 and -1 keep the returned text
        if (status == -3 || status == -1)
        {
            radio.lastBadHtml = data;
        }
    }
}
