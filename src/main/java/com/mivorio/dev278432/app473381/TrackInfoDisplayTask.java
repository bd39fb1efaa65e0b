/*
 * Runnable that fills Radio124092's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast empty. It then refreshes the views, marks track info as showing, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoDisplayTask implements Runnable 
{
	private final Radio124092 radio;
	private final AudioItem item;
	
	TrackInfoDisplayTask(
			final Radio124092 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Radio124092.clearTrackInfo(radio);
		Radio124092.resetTrackInfoDisplay(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio124092.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
