/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast; the 1
 * passed to makeText is Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585266940_8317b88168$18
    implements Runnable
{

    final Shoutcastradio_1585266940_8317b88168 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1585266940_8317b88168$18(Shoutcastradio_1585266940_8317b88168 shoutcastradio_1585266940_8317b88168)
    {
        outer = shoutcastradio_1585266940_8317b88168;
    }
}
