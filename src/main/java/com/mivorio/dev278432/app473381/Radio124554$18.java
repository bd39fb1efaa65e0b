/*
 * Removes dialog 3 and shows a toast that track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124554TrackInfoFailure implements Runnable {
    final Radio124554 radio;
    Radio124554TrackInfoFailure(Radio124554 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
