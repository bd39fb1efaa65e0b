package com.mivorio.dev278432.app473381;

final class TrackInfoHandler implements TrackInfoTask.Listener {
	final Radio123603 radio;
	final AudioItem item;
	
	TrackInfoHandler(Radio123603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		
		// The progress dialog is dismissed before the track info dialog is shown.
		radio.removeDialog(Radio123603.DIALOG_GETTING_TRACK_INFO);
		
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings stand in when no track info arrived, so the views never display values
			// left from an earlier track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		// The dialog opens at its top; preparing it fills its views from these fields.
		radio.trackInfoScrollY = 0;
		radio.showDialog(Radio123603.DIALOG_TRACK_INFO);
	}
}
