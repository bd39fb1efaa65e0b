/*
 * TrackInfoCallback that fills Radio124092's track-info fields from the AudioItem's title and
 * description plus the loaded artist, album and year. It then refreshes the views and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackMetadataCallback 
		implements TrackInfoCallback 
{
	final private Radio124092 radio;
	final private AudioItem item;
	
	TrackMetadataCallback(
			final Radio124092 radio,
			final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio124092.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// When trackInfo is null, the dialog still opens, showing the item's own title and
		// description and empty artist, album and year.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio124092.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio124092.resetTrackInfoDisplay(radio);
		radio.showDialog(2);
	}	
}
