/*
 * Relays a track lookup to the activity: a result goes to showTrackInfo with the audio item
 * captured at construction, and some failures store their message instead.
 */
package com.mivorio.dev278432.app473381;

// Callback for track info queries
final class Shoutcastradio_1584877120_67323cca62$15 implements TrackQuery.TrackListener {
	final Shoutcastradio_1584877120_67323cca62 activity;
	final AudioItem audioItem;
	
	Shoutcastradio_1584877120_67323cca62$15(Shoutcastradio_1584877120_67323cca62 a, AudioItem item) {
		this.activity = a;
		this.audioItem = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo2 trackInfo2) {
		activity.showTrackInfo(audioItem, trackInfo2);
	}

	@Override
	public void onError(String message, int error) {
		// Only codes -3 and -1 record the message; any other error is ignored and leaves
		// lastBadHtml unchanged.
		if(error==-3 || error==-1) {
			activity.lastBadHtml = message;
		}
	}
}
