/*
 * Passes track-info callbacks for one AudioItem to Radio214288's showTrackInfo. Responses with
 * code -3 or -1 are kept in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev278432.app473381;

final class Radio214288$15
	implements StreamInfoTask.TrackListener
{
	final Radio214288 outer;
	final AudioItem item;
	
	Radio214288$15(Radio214288 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onResponse(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
		
	}
}
