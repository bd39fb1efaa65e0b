/*
 * A Runnable that shows track info for an AudioItem using only its title and description. It
 * clears the artist, album, year and shoutcast fields, removes dialog 3, sets the showing flag and
 * shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio124107ShowInfoRunnable implements Runnable
{
	private final Radio124107 radio;
	private final AudioItem item;

	Radio124107ShowInfoRunnable(Radio124107 radio124107, AudioItem item) {
		radio = radio124107;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio124107.access$5200(radio);
		Radio124107.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// Cleared so that values from a previously shown track do not carry over into this dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio124107.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
