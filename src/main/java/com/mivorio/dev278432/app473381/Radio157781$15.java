/*
 * Forwards the TrackInfoTask outcome for one AudioItem to its Radio157781. A loaded result goes to
 * updateTrackInfo together with the stored receiver and item. An error only changes
 * receiver.lastError, and only for the statuses listed.
 */
package com.mivorio.dev278432.app473381;

final class Radio157781$15 implements TrackInfoTask.TrackInfoCallback {
		
	final Radio157781 receiver;
	final AudioItem item;
	
	Radio157781$15(
			final Radio157781 receiver, 
			final AudioItem item) {
		super();
		this.receiver = receiver;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfoResult trackInfoResult) {
		Radio157781.updateTrackInfo(receiver, item, trackInfoResult);
	}
	
	@Override
	public final void onError(String message, int errStatus) {
		// Only these error statuses keep their message as the last error.
		switch (errStatus) {
			case -3:
			case -1: 
				receiver.lastError = message;
				break;
			default:
				// Currently ignored.
				break;
		}
	}
	
}
