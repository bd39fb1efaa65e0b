/*
 * Opens the track-info dialog for one item without looked-up details: title and description come
 * from the item, and artist, album, year and the shoutcast field are blank. Unlike the
 * TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.mivorio.dev278432.app473381;

final class Shoutcastradio_1585266424_0b06820955$17 implements Runnable {

	final Shoutcastradio_1585266424_0b06820955 activity;
	final AudioItem item;

	Shoutcastradio_1585266424_0b06820955$17(Shoutcastradio_1585266424_0b06820955 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Shoutcastradio_1585266424_0b06820955.resetTrackInfoState(activity);
		Shoutcastradio_1585266424_0b06820955.prepareTrackInfoDialog(activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Shoutcastradio_1585266424_0b06820955.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

}
