package com.mivorio.dev278432.app473381;

import android.widget.Toast;

// Shows an error when the track info could not be fetched
final class Shoutcastradio_1584011012_f2c84833cb$18 implements Runnable {
	final Shoutcastradio_1584011012_f2c84833cb activity;
	
	Shoutcastradio_1584011012_f2c84833cb$18(Shoutcastradio_1584011012_f2c84833cb a) {
		this.activity = a;
	}

	@Override
	public void run() {
		// Dialog 3 is removed on failure too, so it is never left open once the toast appears.
		activity.removeDialog(3);
		Toast errorToast = Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		errorToast.show();
	}
};
