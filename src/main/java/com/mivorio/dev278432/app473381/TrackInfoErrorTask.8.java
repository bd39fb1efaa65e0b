/*
 * Runnable that closes dialog 3 on Radio241261 and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio241261 radio;
	TrackInfoErrorTask(Radio241261 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
