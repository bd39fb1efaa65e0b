/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio214464$18 implements Runnable {
	final Radio214464 owner;

	Radio214464$18(Radio214464 radio214464) {
		owner = radio214464;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
