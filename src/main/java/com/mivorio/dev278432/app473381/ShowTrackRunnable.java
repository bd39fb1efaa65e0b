/*
 * Shows the track info dialog for an item from the item's own title and description only: it
 * closes the progress dialog, clears the pending request and leaves artist, album, year and
 * shoutcast empty.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackRunnable implements Runnable {

	final Radio123603 radio;
	final AudioItem item;
	ShowTrackRunnable(Radio123603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(Radio123603.DIALOG_GETTING_TRACK_INFO);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		// The scroll resets so the dialog opens at its top.
		radio.trackInfoScrollY = 0;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		radio.showDialog(Radio123603.DIALOG_TRACK_INFO);
	}
}
