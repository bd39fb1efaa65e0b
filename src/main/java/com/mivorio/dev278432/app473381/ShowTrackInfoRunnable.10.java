/*
 * Shows track info built only from one audio item's title and description: it removes dialog 3,
 * resets and refreshes the radio's track-info state, blanks the other fields, updates the views
 * and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable
implements Runnable {
	final Radio265568 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Radio265568 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfoState();
										 
		radio.refreshTrackInfoDisplay();
		
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
