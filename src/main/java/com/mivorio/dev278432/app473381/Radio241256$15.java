/*
 * Listener tied to one Radio241256 and one AudioItem: received track info is passed with that item
 * to Radio241256.access$3100, and page text reported with status -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio241256$15 implements TrackInfoDownloader.DownloadListener2 {
    final Radio241256 this$0;
    final AudioItem val$item;

    Radio241256$15(Radio241256 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackInfo2) {
    	Radio241256.access$3100(this$0, val$item, trackInfo2);
    } // End of onTrackInfoReceived()

	@Override
    public final void onTrackInfoPageReceived(String html, int status) {
        if ((status == -3) || (status == -1))
        {
        	this$0.lastBadHtml = html;
        }
    } // End of onTrackInfoPageReceived
}
