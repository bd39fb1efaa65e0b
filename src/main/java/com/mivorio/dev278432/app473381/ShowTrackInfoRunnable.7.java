/*
 * Shows track info for an AudioItem using only its title and description: it removes dialog 3,
 * clears and refreshes the owner's track info, blanks the other fields, sets the text, then shows
 * dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio141072 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio141072 radio, AudioItem audioItem) {
		owner = radio;
        item = audioItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.updateTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the text is built from this item's values.
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
