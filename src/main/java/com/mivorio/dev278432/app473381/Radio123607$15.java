/*
 * Forwards track info with the captured item to Radio123607.access$3100, and keeps a message in
 * streamInfoMessage only when taskExtra is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class Radio123607$15 implements StreamInfoTask.TrackListener {
	final Radio123607 owner;
	final AudioItem item;

	Radio123607$15(Radio123607 r, AudioItem i) {
		this.owner = r;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio123607.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onMessage(String message, int taskExtra) {
		if (taskExtra == -3 || taskExtra == -1) {
			owner.streamInfoMessage = message;
		}
	}
}
