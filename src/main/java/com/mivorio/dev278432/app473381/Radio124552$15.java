/*
 * Receives the track-info lookup result for one AudioItem and passes it on to the Radio124552
 * instance, keeping the last HTML for certain error codes.
 */
package com.mivorio.dev278432.app473381;

final class Radio124552$15 implements TrackInfoFetcher.TrackListener {
    Radio124552$15(
            final Radio124552 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio124552 radio;
    final AudioItem item;

   	@Override
   	public final void onTrackInfo(final TrackInfo info) {
		radio.finishGetTrackInfo(item, info);
	}

	@Override
	public final void onError(final String lastHtml, final int error) {
		// Only these error codes keep the received HTML
		if (error == -3 || error == -1) {
			radio.lastBadHtml = lastHtml;
		}
	}
}
