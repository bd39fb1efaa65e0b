/*
 * Removes dialog 3 from the radio and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
	final Radio265568 radio;

	TrackInfoErrorRunnable(final Radio265568 radio) {
		this.radio = radio;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
