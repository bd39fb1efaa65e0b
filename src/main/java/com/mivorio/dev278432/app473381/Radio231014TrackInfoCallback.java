/*
 * Fills the Radio231014 activity's track info fields from the looked-up TrackInfo, using the
 * captured audio item's title and description, with empty artist, album and year when info is
 * null. It then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev278432.app473381;

final class Radio231014TrackInfoCallback implements TrackInfoCallback {

	final Radio231014 this$0;
	final AudioItem val$audioItem;
	
	Radio231014TrackInfoCallback(Radio231014 radio, AudioItem audioItem)
	{
		this$0 = radio;
		val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		Radio231014 r = this$0;
		r.removeDialog(3);
		Radio231014.access$5200(r);
		r.infoTitle = val$audioItem.title;
		if (info != null) {
			r.infoArtist = info.artist;
			r.infoAlbum = info.album;
			r.infoYear = info.year;
		} else {
			r.infoArtist = "";
			r.infoAlbum = "";
			r.infoYear = "";
		}
		r.infoShoutcast = "";
		r.infoDescription = val$audioItem.description;
		Radio231014.access$5000(r);
		r.showingTrackInfo = true;
		Radio231014.access$5400(r);
		r.showDialog(2);
	}
	
}
