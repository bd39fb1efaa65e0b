/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, as a Runnable
 * bound to the activity.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Shoutcastradio_1585266424_0b06820955$18 implements Runnable {

	final Shoutcastradio_1585266424_0b06820955 activity;

	Shoutcastradio_1585266424_0b06820955$18(Shoutcastradio_1585266424_0b06820955 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
