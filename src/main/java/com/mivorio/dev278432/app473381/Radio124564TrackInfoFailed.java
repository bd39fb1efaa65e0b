/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124564TrackInfoFailed implements Runnable {
	final Radio124564 radio;

	Radio124564TrackInfoFailed(Radio124564 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
