/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

   final Radio170301 radio;

   TrackInfoErrorTask( final Radio170301 radio170301 ) {
      this.radio = radio170301;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }

}
