/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio161710$18
	implements Runnable {

	Radio161710$18(Radio161710 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
	
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio161710 radio;
}
