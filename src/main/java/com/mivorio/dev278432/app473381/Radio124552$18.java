/*
 * Removes dialog 3 from Radio124552 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124552$18 implements Runnable {
    Radio124552$18(final Radio124552 radio) {
        this.radio = radio;
    }

    final Radio124552 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
