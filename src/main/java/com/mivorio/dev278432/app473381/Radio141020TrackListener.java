/*
 * Relays a stream info task's results for one AudioItem back to the Radio141020 instance: track
 * info goes to access$3100 together with the item, while errors only record a path.
 */
package com.mivorio.dev278432.app473381;

final class Radio141020TrackListener implements StreamInfoTask.TrackListener {

    final Radio141020 radio;
    final AudioItem item;

    Radio141020TrackListener(final Radio141020 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String path, final int errorCode) {

        // Only codes -3 and -1 store the path, and any other code is ignored; a later matching
        // error overwrites the earlier path.
        if (errorCode == -3 || errorCode == -1) {

            radio.errorPath = path;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {

        Radio141020.access$3100(this.radio, this.item, trackInfo2);
    }
}
