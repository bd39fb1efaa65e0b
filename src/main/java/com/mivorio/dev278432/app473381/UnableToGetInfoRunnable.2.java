/*
 * Runnable that removes dialog 3 and shows a failure toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio123620 owner;

    UnableToGetInfoRunnable(Radio123620 radio123620) {
        owner = radio123620;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
