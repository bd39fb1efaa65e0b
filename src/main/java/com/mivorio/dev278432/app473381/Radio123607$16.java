/*
 * On a result, removes dialog 3, fills the owner's info fields from the item and the track (empty
 * strings when trackInfo is null, comment always empty), sets trackInfoLoaded and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class Radio123607$16 implements TrackInfoCallback {
	final Radio123607 owner;
	final AudioItem item;

	Radio123607$16(Radio123607 r, AudioItem i) {
		this.owner = r;
		this.item = i;
	}

	@Override
	public final void onTrackInfoResult(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio123607.access$5200(owner);
		owner.infoItemTitle = item.title;
		if (trackInfo != null) {
			owner.infoTrackTitle = trackInfo.title;
			owner.infoTrackArtist = trackInfo.artist;
			owner.infoTrackAlbum = trackInfo.album;
		} else {
			owner.infoTrackTitle = "";
			owner.infoTrackArtist = "";
			owner.infoTrackAlbum = "";
		}
		owner.infoTrackComment = "";
		owner.infoItemDescription = item.description;
		Radio123607.access$5000(owner);
		owner.trackInfoLoaded = true;
		Radio123607.access$5400(owner);
		owner.showDialog(2);
	}
}
