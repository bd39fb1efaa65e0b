/*
 * Shows track info for an item that has no lookup data. It removes dialog 3, finishes the pending
 * request, refreshes the owner's state, and fills only the title and description, leaving the
 * other fields blank. Then it prepares and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class ShowTrackInfoRunnable implements Runnable {
	private final Shoutcastradio_1585269272_3bb0074773 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Shoutcastradio_1585269272_3bb0074773 owner, final AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Shoutcastradio_1585269272_3bb0074773.finishTrackInfoRequest(owner);
		// The refresh happens before showingTrackInfo is set, whereas ShoutcastTrackInfoCallback
		// refreshes afterwards.
		Shoutcastradio_1585269272_3bb0074773.refreshTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Shoutcastradio_1585269272_3bb0074773.prepareTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
