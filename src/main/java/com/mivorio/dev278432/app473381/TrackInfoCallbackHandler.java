package com.mivorio.dev278432.app473381;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	/** The enclosing class instance. */
	final Radio124096 outer;
	/** Track info for this track is being gathered. */
	final AudioItem item;

	/**
	 * Create a callback handler for finding what's playing
	 * on the stream. Nothing will happen until
	 * {@link com.mivorio.dev278432.app473381.TrackInfoCallbackHandler#onTrackInfo(com.mivorio.dev278432.app473381.TrackInfo)} is called.
	 * @param outer The enclosing class instance.
	 * @param item The item for which we want info.
	 */
	TrackInfoCallbackHandler(final Radio124096 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Get the track information from the gatherer
	 * and report it to the user.
	 * @param info The gathered info.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Closes dialog 3 before dialog 2 is shown with the new details.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year are cleared rather than left from the previous
		// track.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.addTrackToList();
		outer.showingTrackInfo = true;
		outer.removeTrackInfoErrorDialog();
		outer.showDialog(2);
	}
}
