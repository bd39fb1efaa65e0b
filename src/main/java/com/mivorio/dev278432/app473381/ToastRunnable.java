/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
		final Radio124094 radio;

		ToastRunnable(Radio124094 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
