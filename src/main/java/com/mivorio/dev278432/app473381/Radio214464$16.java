/*
 * Track info callback that closes dialog 3, fills the owner's track info fields from the loaded
 * TrackInfo, or blanks artist, album and year when it is null, then opens dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio214464$16 implements TrackInfoCallback {
	final Radio214464 owner;
	final AudioItem item;

	Radio214464$16(Radio214464 radio214464, AudioItem audioItem) {
		owner = radio214464;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.getModeFromUI();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked, and title and description always come from the
		// AudioItem.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoText();
		owner.showingTrackInfo = true;
		owner.setUIFromMode();
		owner.showDialog(2);
	}
}
