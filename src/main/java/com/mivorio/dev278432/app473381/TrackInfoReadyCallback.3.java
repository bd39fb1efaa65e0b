/*
 * Callback that removes dialog 3 and refills the activity's track-info fields: title and
 * description come from the item, and artist, album and year come from the info, or are left empty
 * when the info is null. It then refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio241260 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio241260 activity, final AudioItem audioItem){
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo info) {
		radio.removeDialog(3);
		Radio241260.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (info == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {              
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio241260.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio241260.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
