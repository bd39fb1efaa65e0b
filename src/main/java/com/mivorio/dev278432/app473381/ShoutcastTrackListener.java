/*
 * Passes stream track results to the owner's static handler, together with the item this listener
 * was made for, and stores on the owner the raw HTML of any response whose code is -3 or -1.
 */
package com.mivorio.dev278432.app473381;

final class ShoutcastTrackListener implements StreamInfoTask.TrackListener {
	private final AudioItem item;
	private final Shoutcastradio_1585269272_3bb0074773 owner;

	ShoutcastTrackListener(final Shoutcastradio_1585269272_3bb0074773 owner, final AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamTrackInfo track) {
		Shoutcastradio_1585269272_3bb0074773.handleStreamTrackInfo(owner, item, track);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		if(responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = html;
	}
}
