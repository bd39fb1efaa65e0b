/*
 * Runnable that removes dialog 3 and fills the activity's track-info fields from the audio item
 * alone: its title and description, with artist, album, year and shoutcast left empty. It then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoFallbackTask implements Runnable {

	final Radio241260 radio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Radio241260 radio, final AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {                
		radio.removeDialog(3);
		Radio241260.clearTrackInfo(radio);
		Radio241260.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio241260.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
