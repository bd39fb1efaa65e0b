/*
 * Listener holding a Radio123604 and an AudioItem: it passes received track info to
 * Radio123604.access$3100 with that item and, for error codes -3 or -1, stores the HTML in
 * lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio123604$15 implements TrackInfoTask.TrackListener {

	final Radio123604 outer;
	final AudioItem item;
	
	Radio123604$15(Radio123604 radio, AudioItem audioItem)
	{
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo)
	{
		Radio123604.access$3100(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onTrackInfoError(String html, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
		{
			this.outer.lastBadHtml = html;
		}
	}
}
