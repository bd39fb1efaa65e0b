/*
 * Runnable that removes dialog 3 on Radio124558 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio124558 radio;
	
	TrackInfoErrorRunnable(Radio124558 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, R.string
		.unable_to_get_track_info,
	android.widget.Toast.LENGTH_LONG).show();
	}
}
