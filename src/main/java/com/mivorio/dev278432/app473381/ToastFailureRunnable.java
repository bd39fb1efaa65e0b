/*
 * Closes the radio's dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {

    final Radio142438 radio;

    ToastFailureRunnable(Radio142438 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
