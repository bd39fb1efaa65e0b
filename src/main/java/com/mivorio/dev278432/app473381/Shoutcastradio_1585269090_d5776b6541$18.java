/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585269090_d5776b6541$18
    implements Runnable
{

    final Shoutcastradio_1585269090_d5776b6541 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG, so the message stays up longer.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1585269090_d5776b6541$18(Shoutcastradio_1585269090_d5776b6541 shoutcastradio_1585269090_d5776b6541)
    {
        this$0 = shoutcastradio_1585269090_d5776b6541;
    }
}
