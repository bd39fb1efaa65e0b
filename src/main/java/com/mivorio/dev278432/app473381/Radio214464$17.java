/*
 * Closes dialog 3 and opens dialog 2 showing only the AudioItem's title and description, with
 * artist, album, year and Shoutcast blanked.
 */
package com.mivorio.dev278432.app473381;

final class Radio214464$17 implements Runnable {
	final Radio214464 owner;
	final AudioItem item;

	Radio214464$17(Radio214464 radio214464, AudioItem audioItem) {
		owner = radio214464;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.getModeFromUI();
		// Unlike the loaded-info callback, this restores the UI from the mode before the fields
		// are set.
		owner.setUIFromMode();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
