/*
 * Removes dialog 3 from Radio188215 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio188215$18 implements Runnable {
	final
	Radio188215 radio;

	Radio188215$18(Radio188215 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
