/*
 * TrackResolver listener that passes a resolved track to Radio124092.showTrackInfo. On a resolve
 * error it keeps the returned HTML in lastFailedHtml only for status codes -3 and -1, and ignores
 * every other code.
 */
package com.mivorio.dev278432.app473381;

final class TrackResolveCallback 
		implements TrackResolver.TrackListener
{
	final private Radio124092 radio;
	final private AudioItem item;
	
	TrackResolveCallback(
			final Radio124092 radio, 
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final TrackInfo2 trackInfo2)
	{
		Radio124092.showTrackInfo(radio, item, trackInfo2);
	}

	@Override
	public final void onResolveError(
			final String html, 
			final int statusCode)
	{
		switch (statusCode)
		{
		case -3:
		case -1:
			radio.lastFailedHtml = html;
			break;
		default:
			break;
		}
	}
}
