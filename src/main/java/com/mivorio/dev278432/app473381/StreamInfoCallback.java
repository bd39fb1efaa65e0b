package com.mivorio.dev278432.app473381;

/**
 * Relays a StreamInfoTask result to the Radio214285 screen for the AudioItem the task was started
 * for, even when the result arrives late.
 */
final class StreamInfoCallback implements TrackInfoTask.Listener {
    
    final Radio214285 owner;
    final AudioItem item;
    
    StreamInfoCallback(Radio214285 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override public final void onResult(TrackInfo2 result) {
        this.owner.showTrackInfo(item, result);
        // No statistics from the stream's server: its uri is kept on the owner, so the next
        // request shows empty info without reading it again.
        if(result == null) {
            this.owner.lastBadHtml = item.uri;
        }
    }
    
}
