/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast blank. Here access$5400 is called before the fields are set.
 */
package com.mivorio.dev278432.app473381;

final class Radio214288$17
	implements Runnable
{
	final Radio214288 outer;
	final AudioItem item;
	
	Radio214288$17(Radio214288 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio214288.access$5200(outer);
		Radio214288.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio214288.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
