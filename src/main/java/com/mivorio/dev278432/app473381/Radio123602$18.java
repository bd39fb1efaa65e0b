/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

// Unable to get track info error handler
final class Radio123602$18 implements Runnable {
	final Radio123602 radio;

	Radio123602$18(Radio123602 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
	
}
