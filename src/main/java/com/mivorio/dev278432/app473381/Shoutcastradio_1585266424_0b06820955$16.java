/*
 * Fills the activity's track-info fields when track details arrive for the item bound at
 * construction, then refreshes the views, marks the info as showing, prepares the dialog and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266424_0b06820955$16 implements TrackInfoCallback {

	final Shoutcastradio_1585266424_0b06820955 activity;
	final AudioItem item;

	Shoutcastradio_1585266424_0b06820955$16(Shoutcastradio_1585266424_0b06820955 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Shoutcastradio_1585266424_0b06820955.resetTrackInfoState(activity);
		activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, whatever the result holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Shoutcastradio_1585266424_0b06820955.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Shoutcastradio_1585266424_0b06820955.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
