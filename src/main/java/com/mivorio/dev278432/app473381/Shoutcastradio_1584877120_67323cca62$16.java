/*
 * Copies a lookup result plus the captured audio item's title and description into the activity's
 * track info fields, then shows dialog 2; setTrackInfoText is called only after every field is
 * assigned.
 */
package com.mivorio.dev278432.app473381;

// Fills in and shows the track info dialog once the track info lookup is done
final class Shoutcastradio_1584877120_67323cca62$16 implements TrackInfoCallback {
	final Shoutcastradio_1584877120_67323cca62 activity;
	final AudioItem audioItem;
	
	Shoutcastradio_1584877120_67323cca62$16(Shoutcastradio_1584877120_67323cca62 a, AudioItem ai) {
		this.activity = a;
		this.audioItem = ai;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoImage();
		activity.showDialog(2);
	}
}
