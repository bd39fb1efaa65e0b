/*
 * Receives track info for one AudioItem on behalf of its Radio157784 owner: info goes to
 * showTrackInfo, and only result codes -3 and -1 store the error text.
 */
package com.mivorio.dev278432.app473381;

final class Radio157784$15 implements TrackInfoTask.TrackListener {
	private final AudioItem item;
	private final Radio157784 owner;
	Radio157784$15(Radio157784 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		Radio157784.showTrackInfo(owner, item, info);
	}

	@Override
	public void onError(String result, int resultCode) {
		switch (resultCode) {
			case -3:
			case -1:
				// Save the html for examination
				owner.lastBadHtml = result;
		}
	}
}
