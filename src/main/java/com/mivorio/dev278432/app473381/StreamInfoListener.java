package com.mivorio.dev278432.app473381;

/** A listener for events during stream information gathering. */
final class StreamInfoListener implements StreamInfoDownloader.Listener {
	/** The enclosing class. */
	final Radio124096 outer;
	/** The audio item for which we're interested in gathering more information. */
	final AudioItem item;

	/** Create a callback handler for stream information. */
	StreamInfoListener(final Radio124096 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final StreamTrackInfo trackInfo) {
		outer.onTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStreamError(final String html, final int error) {
		// Only error codes -3 and -1 keep the returned text.
		if ((error == -3) || (error == -1)) {
			// Only error codes -3 and -1 store the text in lastBadHtml; any other code leaves the
			// earlier value in place.
			outer.lastBadHtml = html;
		}
	}
}
