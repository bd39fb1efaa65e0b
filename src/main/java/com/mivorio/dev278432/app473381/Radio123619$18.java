/*
 * A Runnable that removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123619$18
  implements Runnable
{

    final Radio123619 theStreamPlayerActivity;

    Radio123619$18(Radio123619 radio123619)
    {
        theStreamPlayerActivity = radio123619;
    }

    @Override
    public final void run()
    {
        theStreamPlayerActivity.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(theStreamPlayerActivity, R.string.unable_to_get_track_info, 1).show();
    }
}
