package com.mivorio.dev278432.app473381;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast; a duration of 1
 * is Toast.LENGTH_LONG.
 */
final class Radio162925$18 implements Runnable {
	final Radio162925 radio;
	Radio162925$18(Radio162925 radio) {
		this.radio = radio;
	}
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
