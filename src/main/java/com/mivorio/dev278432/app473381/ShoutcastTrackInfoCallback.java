/*
 * Fills the owner's track-info fields once a track lookup answers, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the playlist item. Artist, album and year come
 * from the lookup, or are blank when it returns null.
 */
package com.mivorio.dev278432.app473381;

final class ShoutcastTrackInfoCallback implements TrackInfoCallback {
	private final AudioItem item;
	private final Shoutcastradio_1585269272_3bb0074773 owner;

	ShoutcastTrackInfoCallback(final Shoutcastradio_1585269272_3bb0074773 owner, final AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		Shoutcastradio_1585269272_3bb0074773.finishTrackInfoRequest(owner);
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is cleared in both branches, so no value from an earlier station
		// stays on screen.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Shoutcastradio_1585269272_3bb0074773.prepareTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		Shoutcastradio_1585269272_3bb0074773.refreshTrackInfoState(owner);
		owner.showDialog(2);
	}
}
