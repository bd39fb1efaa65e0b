/*
 * Removes dialog 3 on the owner and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio141072 owner;

    TrackInfoErrorRunnable(Radio141072 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
