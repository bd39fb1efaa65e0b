/*
 * Passes parsed track info for one audio item on to the activity, and keeps the raw text of
 * responses whose bitrate is -3 or -1 in the activity's lastBadHtml field.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoListener implements TrackInfoFetcher.TrackListener {
	final Shoutcastradio_1585269826_68ab84e96d activity;
	final AudioItem item;
	
	ShowTrackInfoListener(Shoutcastradio_1585269826_68ab84e96d parentActivity, AudioItem audioItem) {
		activity = parentActivity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onRawTrackInfo(String rawTrackInfo, int bitrate)
	{
		if ((bitrate == -3) || (bitrate == -1)) {
			activity.lastBadHtml = rawTrackInfo;
		}
	}
	
}
