/*
 * Removes dialog 3 and fills Radio214288's track-info fields from the item's title and
 * description. Artist, album and year come from trackInfo, or are blanked when it is null. It then
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio214288$16
	implements TrackInfoCallback
{
	final Radio214288 outer;
	final AudioItem item;
	
	Radio214288$16(Radio214288 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Radio214288.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio214288.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio214288.access$5400(outer);
		outer.showDialog(2);
	}
}
