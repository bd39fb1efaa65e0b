/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1584010225_b1817ad0e1$18
  implements Runnable
{
  final Shoutcastradio_1584010225_b1817ad0e1 owner;

  Shoutcastradio_1584010225_b1817ad0e1$18(Shoutcastradio_1584010225_b1817ad0e1 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
