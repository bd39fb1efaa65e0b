package com.mivorio.dev278432.app473381;

import android.widget.Toast;

// Hides the progress dialog and reports that no track info could be retrieved
final class UnableToGetInfoRunnable implements Runnable
{
	final Radio123606 radio;
	
	UnableToGetInfoRunnable(final Radio123606 r)
	{
		radio = r;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		// Runs on the UI thread, as Toast and removeDialog require.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
