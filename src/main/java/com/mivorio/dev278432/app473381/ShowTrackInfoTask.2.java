package com.mivorio.dev278432.app473381;

final class ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1585269826_68ab84e96d activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Shoutcastradio_1585269826_68ab84e96d parentActivity, AudioItem audioItem) {
		activity = parentActivity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// no track info was returned, so just prepare and show track info
		// without it
		// we're done downloading the track info, so remove the waiting dialog
		activity.removeDialog(3);
		
		// clear variables and fields
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		
		// set fields with obtained/derived results
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// update track info labels with obtained/derived results
		activity.updateTrackInfoViews();

		// set the flag to display the track info
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
