package com.mivorio.dev278432.app473381;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Shoutcastradio_1585269826_68ab84e96d activity;
	final AudioItem item;
	
	ShowTrackInfoCallback(Shoutcastradio_1585269826_68ab84e96d parentActivity, AudioItem audioItem) {
		activity = parentActivity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoResult(final com.mivorio.dev278432.app473381.TrackInfo trackInfo)
	{
		// we're done downloading the track info, so remove the waiting dialog
		activity.removeDialog(3);
		
		// clear variables and fields
		activity.resetTrackInfo();

		// set fields with obtained/derived results
		activity.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// update track info labels with obtained/derived results
		activity.updateTrackInfoViews();

		// set the flag to display the track info
		activity.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are filled, and before it is
		// shown.
		activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}
	
}
