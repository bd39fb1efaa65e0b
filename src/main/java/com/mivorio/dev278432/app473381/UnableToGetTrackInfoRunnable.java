/*
 * Runnable that removes the owner's dialog 3, then tells the user with a long toast that track
 * info could not be got.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	/** The enclosing class instance. */
	final Radio124096 outer;

	UnableToGetTrackInfoRunnable(final Radio124096 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The owner serves as the context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
