/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long Toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124107TrackInfoErrorRunnable implements Runnable {
  private final Radio124107 radio;

  Radio124107TrackInfoErrorRunnable(Radio124107 radio124107) {
    radio = radio124107;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // The duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        1).show();
  }
}
