/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio214380$18 implements Runnable {
    final Radio214380 radio;

    Radio214380$18(Radio214380 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
