package com.mivorio.dev278432.app473381;

final class TrackDownloadListener implements TrackInfoDownloader.TrackListener {
    
    final Radio214285 owner;
    final AudioItem item;
    
    TrackDownloadListener(Radio214285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onTrackInfo(TrackInfo2 result) {
        this.owner.showTrackInfo(item, result);
    }
    
    /**
     * Only the -3 and -1 error codes store the response text on the owner; all other codes are
     * ignored.
     */
    @Override public final void onError(String badResponse, int statusCode) {
        if(statusCode == -3 ||
            statusCode == -1) {
            this.owner.lastBadHtml = badResponse;
        }
    }
    
}
