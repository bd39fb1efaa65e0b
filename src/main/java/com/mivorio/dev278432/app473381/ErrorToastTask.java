/*
 * Runnable that closes dialog 3 on the given Radio188214 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Radio188214 radio;

    ErrorToastTask(Radio188214 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
