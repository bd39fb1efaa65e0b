package com.mivorio.dev278432.app473381;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Shoutcastradio_1585269826_68ab84e96d activity;
	
	TrackInfoErrorTask(Shoutcastradio_1585269826_68ab84e96d parentActivity) {
		activity = parentActivity;
	}
	
	@Override
	public final void run()
	{
		// we're done downloading the track info, so remove the waiting dialog
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
