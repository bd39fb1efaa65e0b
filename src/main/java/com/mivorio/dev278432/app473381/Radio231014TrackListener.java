package com.mivorio.dev278432.app473381;

/**
 * Forwards stream track info for one audio item to its Radio231014 activity.
 */
final class Radio231014TrackListener implements StreamInfoTask.TrackListener {

	final Radio231014 this$0;
	final AudioItem val$audioItem;
	
	Radio231014TrackListener(Radio231014 radio, AudioItem audioItem)
	{
		this$0 = radio;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		// Pass the track info on to the activity
		Radio231014.access$3100(this$0, val$audioItem, info);
	}
	
	@Override
	public final void onFailure(String html, int code)
	{
		// Remember the text only for error codes -3 and -1
		if ((code == -3) || (code == -1))
			this$0.lastBadHtml = html;
	}
	
}
