/*
 * Shows the track-info dialog from the item's own title and description, clearing artist, album,
 * year and shoutcast fields because no fetched metadata is available.
 */
package com.mivorio.dev278432.app473381;

final class Radio124560ShowTrackInfoRunnable implements Runnable {
	
	final Radio124560 owner;
	final AudioItem item;
	
	Radio124560ShowTrackInfoRunnable(Radio124560 owner,AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoContent();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
