/*
 * Like Radio123607$16 with no track result: every track field is emptied, but access$5400 runs
 * before the fields are set rather than after.
 */
package com.mivorio.dev278432.app473381;

final class Radio123607$17 implements Runnable {
	final Radio123607 owner;
	final AudioItem item;

	Radio123607$17(Radio123607 r, AudioItem i) {
		this.owner = r;
		this.item = i;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio123607.access$5200(owner);
		Radio123607.access$5400(owner);
		owner.infoItemTitle = item.title;
		owner.infoTrackTitle = "";
		owner.infoTrackArtist = "";
		owner.infoTrackAlbum = "";
		owner.infoTrackComment = "";
		owner.infoItemDescription = item.description;
		Radio123607.access$5000(owner);
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}
