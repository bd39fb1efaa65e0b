/*
 * Shows track info for one AudioItem with only its title and description, every other field empty,
 * replacing dialog 3 with dialog 2, the same steps Radio188215$16 takes for a null result.
 */
package com.mivorio.dev278432.app473381;

final class Radio188215$17 implements Runnable {
	final
	Radio188215 radio;
	
	final
	AudioItem item;
	
	Radio188215$17(Radio188215 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); 
		radio.clearTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfoViews();
		radio.trackInfoShowing = true;
		radio.notifyTrackInfoChanged();
		radio.showDialog(2);
	}
}
