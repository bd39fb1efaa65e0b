/*
 * Callback bound to one Radio123606 and AudioItem; onTrackInfo merges the received TrackInfo with
 * the item's own title and description.
 */
package com.mivorio.dev278432.app473381;

// Fills the track info fields and shows the track info dialog
final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Radio123606 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Radio123606 r, final AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);
		
		radio.recordFavoriteOMLink();
		
		radio.trackInfoTitle = item.title;
		
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.createTrackInfoDialog();
		
		radio.showingTrackInfo = true;
		
		// Unlike ShowTrackInfoRunnable, refreshTrackInfo runs only after the fields are filled and
		// showingTrackInfo is set.
		radio.refreshTrackInfo();
		
		radio.showDialog(2);
	}
}
