/*
 * Removes dialog 3 from the captured Radio231014 activity and shows the unable-to-get-track-info
 * string as a toast.
 */
package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class Radio231014UnableToast implements Runnable {

	final Radio231014 this$0;
	
	Radio231014UnableToast(Radio231014 radio)
	{
		this$0 = radio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
}
