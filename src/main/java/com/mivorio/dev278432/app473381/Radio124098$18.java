/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast of duration 1,
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124098$18 implements Runnable {
    final /* synthetic */ Radio124098 this$0;

    Radio124098$18(Radio124098 radio124098) {
        this.this$0 = radio124098;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
