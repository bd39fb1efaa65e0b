/*
 * A Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio166108$18
  implements Runnable
{
  final Radio166108 radio;

  Radio166108$18(Radio166108 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
