/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

/**
 * Callback/listener implementation.
 */
final class Radio124562$18 implements Runnable {

	final Radio124562 owner;

	Radio124562$18(Radio124562 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
