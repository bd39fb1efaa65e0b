/*
 * Runnable bound to one Radio123606 and one AudioItem, whose run method sets the radio's track
 * info state in a fixed order before showing a dialog.
 */
package com.mivorio.dev278432.app473381;

// Shows the track info dialog with only the item's title and description
final class ShowTrackInfoRunnable implements Runnable
{
	final Radio123606 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio123606 r, final AudioItem i)
	{
		radio = r;
		item = i;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		radio.recordFavoriteOMLink();
		radio.refreshTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier item do not
		// carry over.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.createTrackInfoDialog();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
