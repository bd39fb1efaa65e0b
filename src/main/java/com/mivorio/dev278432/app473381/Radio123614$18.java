/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123614$18 implements Runnable {
    final Radio123614 radio;

    Radio123614$18(Radio123614 radio)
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
