/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast with duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio214288$18
	implements Runnable
{
	final Radio214288 outer;
	
	Radio214288$18(Radio214288 radio)
	{
		outer = radio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
