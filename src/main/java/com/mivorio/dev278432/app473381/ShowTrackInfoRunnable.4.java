package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
	/** The enclosing class instance. */
	final Radio124096 outer;
	/** Track info for this track is being displayed. */
	final AudioItem item;

	/**
	 * Create a <code>Runnable</code> to show the user what's playing.
	 * @param outer The enclosing class instance (owner).
	 * @param item The item for which we want to show track info.
	 */
	ShowTrackInfoRunnable(final Radio124096 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as TrackInfoCallbackHandler, but with no gathered info; only the item title
		// and description are shown.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.removeTrackInfoErrorDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.addTrackToList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
