/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Radio123605 owner;

    TrackInfoErrorTask(Radio123605 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
