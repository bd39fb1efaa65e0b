/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124545$18
        implements Runnable
{
    final Radio124545 radio;

    Radio124545$18(Radio124545 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
