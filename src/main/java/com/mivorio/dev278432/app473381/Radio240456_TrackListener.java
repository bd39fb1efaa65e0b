/*
 * Passes download results for one audio item to the owner's handleDownloadedInfo, and copies
 * status text to the owner only for codes -3 and -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio240456_TrackListener implements InfoDownloader.DownloadListener2
{
    Radio240456_TrackListener(Radio240456 radio240456, AudioItem audioitem)
    {
        owner = radio240456;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2)
    {
        owner.handleDownloadedInfo(item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other code is ignored, so statusMessage keeps its previous text.
        if(i == -3 || i == -1)
        {
            owner.statusMessage = s;
        }
    }

    final Radio240456 owner;
    private final AudioItem item;
}
