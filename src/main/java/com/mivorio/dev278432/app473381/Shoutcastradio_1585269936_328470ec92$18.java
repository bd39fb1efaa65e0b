/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585269936_328470ec92$18
implements Runnable {
    final Shoutcastradio_1585269936_328470ec92 activity;

    Shoutcastradio_1585269936_328470ec92$18(Shoutcastradio_1585269936_328470ec92 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
