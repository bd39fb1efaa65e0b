/*
 * Closes dialog 3 and shows a long toast from R.string.unable_to_get_track_info; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio241256$18 implements Runnable
{
    final Radio241256 this$0;

    Radio241256$18(Radio241256 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
