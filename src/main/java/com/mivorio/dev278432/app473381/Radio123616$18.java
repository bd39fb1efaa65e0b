/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123616$18
        implements Runnable {
    final Radio123616 this$0;

    Radio123616$18(final Radio123616 radio123616) {
        this$0 = radio123616;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
