/*
 * Dismisses the owner's dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio124090 owner;

    TrackInfoErrorTask(Radio124090 owner){
        this.owner = owner;
    }

     @Override
     public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
