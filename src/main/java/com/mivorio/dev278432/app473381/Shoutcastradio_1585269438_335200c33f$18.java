/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a toast; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585269438_335200c33f$18 implements Runnable {

    final Shoutcastradio_1585269438_335200c33f this$0;

    Shoutcastradio_1585269438_335200c33f$18(Shoutcastradio_1585269438_335200c33f audioplayer1) {
        this$0 = audioplayer1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
