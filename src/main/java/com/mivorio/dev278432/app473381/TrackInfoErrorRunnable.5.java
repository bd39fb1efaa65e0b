/*
 * Runnable that removes dialog 3 from the given Radio130596 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio130596 radio;
	
	TrackInfoErrorRunnable(Radio130596 radio)
    {
        this.radio = radio;
    }

    @Override
    public void run()
    {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
