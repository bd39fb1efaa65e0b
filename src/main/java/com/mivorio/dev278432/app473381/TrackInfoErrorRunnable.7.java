/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio157779 radio;

	TrackInfoErrorRunnable(Radio157779 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
