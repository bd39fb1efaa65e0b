package com.mivorio.dev278432.app473381;

final class Radio157781$17 implements Runnable {
		
	final Radio157781 receiver;
	final AudioItem item;
	
	/**
	 * Fills the track info dialog from the audio item alone and shows it.
	 */
	Radio157781$17(
			final Radio157781 receiver, 
			final AudioItem item) {
		super();
		this.receiver = receiver;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Initialize info dialog fields.
		receiver.removeDialog(3);
		Radio157781.clearTrackInfo(receiver);
		// Unlike $16, the state is refreshed before the fields are filled in.
		Radio157781.refreshTrackInfoState(receiver);
		receiver.trackTitle = item.title;
		receiver.trackArtist = "";
		receiver.trackAlbum = "";
		receiver.trackYear = "";
		receiver.trackShoutcast = "";
		receiver.trackDescription = item.description;
		Radio157781.prepareTrackInfo(receiver);
		receiver.showingTrackInfo = true;
		receiver.showDialog(2);
	}
	
}
