/*
 * Handles the case with no looked-up info: it removes dialog 3, takes the title and description
 * from the captured audio item, empties the other info fields, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio231014TrackInfoRunnable implements Runnable {

	final Radio231014 this$0;
	final AudioItem val$audioItem;
	
	Radio231014TrackInfoRunnable(Radio231014 radio, AudioItem audioItem)
	{
		this$0 = radio;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		Radio231014 r = this$0;
		r.removeDialog(3);
		Radio231014.access$5200(r);
		Radio231014.access$5400(r);
		r.infoTitle = val$audioItem.title;
		r.infoArtist = "";
		r.infoAlbum = "";
		r.infoYear = "";
		r.infoShoutcast = "";
		r.infoDescription = val$audioItem.description;
		Radio231014.access$5000(r);
		r.showingTrackInfo = true;
		r.showDialog(2);
	}
	
}
