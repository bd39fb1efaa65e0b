/*
 * Runs once track info arrives for one audio item: it removes dialog 3, advances the outer
 * track-info index and fills the outer track-info fields from the item and the info. It then marks
 * track info as showing and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio214374$16 implements TrackInfoCallback {
final Radio214374 outer;
final AudioItem item;

Radio214374$16(Radio214374 radio214373, AudioItem item) {
	this.outer = radio214373;
	this.item = item;
}

@Override
public final void onTrackInfoLoaded(TrackInfo info) {
	outer.removeDialog(3);
	outer.incCurrentTrackInfoIx();
	TrackInfo trackInfo = info;
	outer.trackInfoTitle = this.item.title;
	
	if (trackInfo != null) {
		outer.trackInfoArtist = trackInfo.artist;
		outer.trackInfoAlbum = trackInfo.album;
		outer.trackInfoYear = trackInfo.year;
	}
	else {
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	}
	
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.setTrackInfoButtons();
	outer.showingTrackInfo = true;
	outer.setTrackInfoCurrentlyPlaying();
	outer.showDialog(2);
}
}
