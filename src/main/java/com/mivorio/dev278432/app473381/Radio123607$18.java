/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123607$18 implements Runnable {
	final Radio123607 owner;

	Radio123607$18(Radio123607 r) {
		this.owner = r;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
