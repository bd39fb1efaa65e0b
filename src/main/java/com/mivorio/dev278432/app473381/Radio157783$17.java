package com.mivorio.dev278432.app473381;

final class Radio157783$17 implements Runnable {
	Radio157783$17(final Radio157783 radio, final AudioItem item) {
		super();
		outer = radio;
		this.item = item;
	}

	@Override
	public void run() {
		// fill out the trackInfo variables and display
		// dialog for this figured out track info now.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.removeTrackReminderNotification();

        //Now get the track album and other information.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.getBrowserLink();

		outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
	final private AudioItem item;
	final private Radio157783 outer;
}
