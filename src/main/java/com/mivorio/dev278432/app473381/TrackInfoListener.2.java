/*
 * Hands stream track info to radio.showTrackInfo along with the item it was requested for, and
 * keeps the HTML from some metadata errors on radio.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio123609 radio;

    TrackInfoListener(Radio123609 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamTrackInfo info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onMetadataError(final String html, final int metaTitleLength) {
        // Other length codes drop the HTML without storing it.
        if (metaTitleLength == -3 || metaTitleLength == -1) {
            radio.lastBadHtml = html;
        }
    }
}
