/*
 * Listener for one AudioItem: a resolved track is passed with the item to Radio123611.access$3100,
 * and for codes -3 and -1 the message is stored on the owner.
 */
package com.mivorio.dev278432.app473381;

final class Radio123611$15 implements StreamInfoTask.DownloadListener2 {
    private final Radio123611 owner;
    private final AudioItem item;
    Radio123611$15(Radio123611 owner, AudioItem item){ this.owner=owner; this.item=item;}
    @Override
    public final void onTrackResolved(TrackInfo2 trackInfo) {
        Radio123611.access$3100(owner, item, trackInfo);
    }
    @Override
    public final void onResolveCode(String resolveCodeString, int resolveCode) {
        // Any other code is ignored, and the previously stored message stays as it was.
        if (resolveCode == -3 || resolveCode == -1) {
            // Kept on the activity so it can be shown later.
            owner.resolveMessage = resolveCodeString;
        }
    }
}
