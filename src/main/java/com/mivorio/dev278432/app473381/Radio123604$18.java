/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio123604$18 implements Runnable {

	final Radio123604 outer;
	
	Radio123604$18(Radio123604 radio)
	{
		this.outer = radio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
