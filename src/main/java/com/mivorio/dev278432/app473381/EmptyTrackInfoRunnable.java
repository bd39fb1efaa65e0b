/*
 * Shows the track info dialog for an item when no track details are available: dialog 3 is
 * removed, title and description come from the item, and every other field is blanked.
 */
package com.mivorio.dev278432.app473381;

final class EmptyTrackInfoRunnable implements Runnable {
	final Radio124548 radio;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Radio124548 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
