/*
 * On a failed track lookup, removes dialog 3 from the owner and shows a long toast saying track
 * info could not be fetched, using the owner as the Context.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Shoutcastradio_1585269272_3bb0074773 owner;

	TrackInfoErrorRunnable(final Shoutcastradio_1585269272_3bb0074773 owner){
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
