/*
 * Runs when track info cannot be fetched: it removes dialog 3 from the Radio141020 instance and
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio141020TrackInfoErrorRunnable implements Runnable {

    final Radio141020 radio;

    Radio141020TrackInfoErrorRunnable(final Radio141020 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);

        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
