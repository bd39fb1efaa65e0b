package com.mivorio.dev278432.app473381;

final class Radio157783$16 implements TrackInfoCallback {
	Radio157783$16(final Radio157783 radio, final AudioItem item) {
		super();
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// fill out the trackInfo variables and display
		// dialog for this figured out track info now.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        //Now get the track artist, and other information.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
		} else {
        	// Empty strings instead of null keep the dialog fields defined when no track info is
        	// found.
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
		}
        // The Shoutcast field is always cleared; this path never fills it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.getBrowserLink();
	
		outer.showingTrackInfo = true;
		// The reminder notification is dropped because its track info is now shown in the dialog.
		outer.removeTrackReminderNotification();
        outer.showDialog(2);
	}
	final private AudioItem item;
	final private Radio157783 outer;
}
