package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio157781$18 implements Runnable {
		
	final Radio157781 receiver;
	
	/**
	 * Dismisses the progress dialog and reports that the track info is not available.
	 */
	Radio157781$18(
			final Radio157781 receiver) {
		super();
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		receiver.removeDialog(3);
		Toast.makeText(
				receiver, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
