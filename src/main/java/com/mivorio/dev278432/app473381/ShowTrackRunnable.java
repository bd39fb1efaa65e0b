package com.mivorio.dev278432.app473381;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ShowTrackRunnable implements Runnable {

	final Radio123603 radio;;
	final AudioItem item;
	ShowTrackRunnable(Radio123603 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Radio123603.clearTrackInfo(radio);
		Radio123603.resetTrackInfoFields(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio123603.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
