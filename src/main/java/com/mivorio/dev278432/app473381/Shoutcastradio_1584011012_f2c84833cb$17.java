/*
 * Runs the fill-and-show sequence with no lookup data, so artist, album, year and shoutcast all
 * end up as empty strings.
 */
package com.mivorio.dev278432.app473381;

// Shows the track info dialog with only the audio item's own title and description
final class Shoutcastradio_1584011012_f2c84833cb$17 implements Runnable {
	final Shoutcastradio_1584011012_f2c84833cb activity;
	final AudioItem audioItem;
	
	Shoutcastradio_1584011012_f2c84833cb$17(Shoutcastradio_1584011012_f2c84833cb a, AudioItem ai) {
		this.activity = a;
		this.audioItem = ai;
	}
	
	@Override
	public void run(){
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Unlike the lookup result path, the image is updated here before the fields are assigned.
		activity.updateTrackInfoImage();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Called after every field above is assigned, and before showingTrackInfo is set and
		// dialog 2 is shown.
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
