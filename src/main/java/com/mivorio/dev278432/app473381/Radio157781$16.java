/*
 * Called once track info for one AudioItem is loaded. It rebuilds the receiver's track info fields
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev278432.app473381;

final class Radio157781$16 implements TrackInfoListener {
		
	final Radio157781 receiver;
	final AudioItem item;
	
	/**
	 * Fills the track info dialog from the loaded track info and shows it.
	 */
	Radio157781$16(
			final Radio157781 receiver, 
			final AudioItem item) {
		super();
		this.receiver = receiver;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Initialize info dialog fields.
		receiver.removeDialog(3);
		Radio157781.clearTrackInfo(receiver);
		receiver.trackTitle = item.title;
		if (trackInfo != null) {
			receiver.trackArtist = trackInfo.artist;
			receiver.trackAlbum = trackInfo.album;
			receiver.trackYear = trackInfo.year;
		} else {
			receiver.trackArtist = "";
			receiver.trackAlbum = "";
			receiver.trackYear = "";
		}
		// The shoutcast field is blank here whether or not a TrackInfo arrived.
		receiver.trackShoutcast = "";
		receiver.trackDescription = item.description;
		Radio157781.prepareTrackInfo(receiver);
		receiver.showingTrackInfo = true;
		Radio157781.refreshTrackInfoState(receiver);
		// Show it.
		receiver.showDialog(2);
	}
	
}
