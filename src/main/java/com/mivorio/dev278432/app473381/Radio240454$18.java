/*
 * Runnable that removes dialog 3 and shows a long toast from the unable_to_get_track_info string
 * resource.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio240454$18 implements Runnable {
	final Radio240454 radio;

	Radio240454$18(Radio240454 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
