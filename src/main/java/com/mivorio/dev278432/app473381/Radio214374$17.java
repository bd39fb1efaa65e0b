/*
 * Shows dialog 2 for one audio item with only its title and description. It first removes dialog
 * 3, advances the track-info index and blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev278432.app473381;

final class Radio214374$17 implements Runnable {
final Radio214374 outer;
final AudioItem item;

Radio214374$17(Radio214374 radio214373, AudioItem item) {
	this.outer = radio214373;
	this.item = item;
}

@Override
public final void run() {
	outer.removeDialog(3);
	outer.incCurrentTrackInfoIx();
	outer.setTrackInfoCurrentlyPlaying();
	outer.trackInfoTitle = this.item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.setTrackInfoButtons();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
