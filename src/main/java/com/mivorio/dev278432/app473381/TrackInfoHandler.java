package com.mivorio.dev278432.app473381;

final class TrackInfoHandler implements TrackInfoCallback {
	final Radio123603 radio;
	final AudioItem item;
	
	TrackInfoHandler(Radio123603 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Dialog 3 is dismissed before the track info dialog, id 2, is shown.
		radio.removeDialog(3);
		
		Radio123603.clearTrackInfo(radio);
		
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

		Radio123603.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Here the fields are reset after the views are updated, whereas ShowTrackRunnable resets
		// them before filling them in.
		Radio123603.resetTrackInfoFields(radio);
		radio.showDialog(2);
	}
}
