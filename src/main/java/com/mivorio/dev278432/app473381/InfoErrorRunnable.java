/*
 * When run, removes dialog 3 from the given Radio124546 and shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
    InfoErrorRunnable(Radio124546 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio124546 radio;
}
