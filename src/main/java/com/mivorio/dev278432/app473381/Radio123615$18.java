/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123615$18 implements Runnable {
    final Radio123615 activity;

    Radio123615$18(Radio123615 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
