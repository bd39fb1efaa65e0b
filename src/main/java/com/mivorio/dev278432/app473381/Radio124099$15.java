/*
 * Track listener tied to one Radio124099 and one AudioItem: loaded info is passed with the item to
 * Radio124099.access$3100, and messages at level -3 or -1 are kept in lastBadHtml.
 */
package com.mivorio.dev278432.app473381;

final class Radio124099$15 implements TrackInfoLoader.TrackListener
{
	final Radio124099 outer_Radio124099_this;
	final AudioItem val$item;

	Radio124099$15(Radio124099 paramRadio124099, AudioItem paramAudioItem)
	{
		outer_Radio124099_this = paramRadio124099;
		val$item = paramAudioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo2 trackInfo)
	{
		Radio124099.access$3100(outer_Radio124099_this, val$item, trackInfo);
	}

	@Override
	public final void onMessage(String message, int level)
	{
		// Messages at any other level are dropped.
		if ((level == -3) || (level == -1))
			outer_Radio124099_this.lastBadHtml = message;
	}
}
