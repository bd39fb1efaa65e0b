/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    
    final Radio214285 owner;
    
    UnableToGetTrackInfoRunnable(Radio214285 owner) {
        this.owner = owner;
    }
    
    @Override public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
    
}
