/*
 * Removes dialog 3 on Radio157780 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio157780 owner;
	TrackInfoErrorTask(Radio157780 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
