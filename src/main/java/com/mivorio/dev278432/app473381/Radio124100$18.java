/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124100$18 implements Runnable {
	final Radio124100 radio;

	Radio124100$18(Radio124100 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
