/*
 * Listener that hands stream track info for one AudioItem on to its Radio123606.
 */
package com.mivorio.dev278432.app473381;

// Receives stream track info for an item of Radio123606
final class TrackInfoListener implements StreamInfoTask.TrackListener
{
	final Radio123606 radio;
	final AudioItem item;
	
	TrackInfoListener(final Radio123606 r, final AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info)
	{
		radio.getAndShowStationData(item, info);
	}
	
	@Override
	public final void onError(final String html, final int trackType)
	{
		// Only track types -3 and -1 keep the error HTML in lastBadHtml; other errors are dropped.
		if (trackType == -3 || trackType == -1)
			radio.lastBadHtml = html;
	}
}
