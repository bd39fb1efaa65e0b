/*
 * Runnable that removes dialog 3 of a Radio123621 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123621$18 implements Runnable {
	final Radio123621 radio;

	Radio123621$18(Radio123621 r) {
		this.radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
