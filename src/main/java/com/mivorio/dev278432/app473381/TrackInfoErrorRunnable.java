package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio123603 radio;

	TrackInfoErrorRunnable(Radio123603 radio) {
		this.radio = radio;
	}
	
	public final void run() {
		
		radio.removeDialog(Radio123603.DIALOG_GETTING_TRACK_INFO);
		// The message is shown after the progress dialog has been dismissed.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
