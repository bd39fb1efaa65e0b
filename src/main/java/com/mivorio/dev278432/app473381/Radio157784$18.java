/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio157784$18 implements Runnable {
	private final Radio157784 owner;
	Radio157784$18(Radio157784 owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
