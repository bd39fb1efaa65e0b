/*
 * Relays a track-info request result for one audio item to the radio: success goes to
 * showTrackInfo with the item, and failure codes -3 or -1 store the title in lastBadHtml; other
 * codes do nothing.
 */
package com.mivorio.dev278432.app473381;

final class NowPlayingTrackListener
implements WsTrackInfoRequestTask.TrackListener {
	final Radio265568 radio;
	final AudioItem item;

	NowPlayingTrackListener(final Radio265568 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(
				this.item,
				trackInfo);
	}

	@Override
	public final void onTrackInfoFailed(final String trackTitle,
			final int extendCharacterLookupErrorCode) {
		if (extendCharacterLookupErrorCode == -3 ||
				extendCharacterLookupErrorCode == -1) {
			radio.lastBadHtml = trackTitle;
		}
	}
}
