/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the activity.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124086$18
  implements Runnable
{
  final Radio124086 radio;

  Radio124086$18(Radio124086 paramRadio124086)
  {
    this.radio = paramRadio124086;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
