/*
 * Removes outer's dialog 3 and shows a long Toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

/*package*/ final class Shoutcastradio_1585270619_b3d89b6770$18 implements Runnable {
    final Shoutcastradio_1585270619_b3d89b6770 outer;

    Shoutcastradio_1585270619_b3d89b6770$18(Shoutcastradio_1585270619_b3d89b6770 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // outer serves as the Context for the Toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
