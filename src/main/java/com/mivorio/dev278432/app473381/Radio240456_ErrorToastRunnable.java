/*
 * Removes dialog 3 from its owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio240456_ErrorToastRunnable implements Runnable
{

    Radio240456_ErrorToastRunnable(Radio240456 radio240456)
    {
        owner = radio240456;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio240456 owner;
}
