/*
 * Removes dialog 3 on its owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio124560ErrorToastRunnable implements Runnable {
	
	final Radio124560 owner;
	
	Radio124560ErrorToastRunnable(Radio124560 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
