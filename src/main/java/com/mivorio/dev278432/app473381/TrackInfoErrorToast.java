/*
 * Runnable that removes dialog 3 from radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio123609 radio;

    TrackInfoErrorToast(Radio123609 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
