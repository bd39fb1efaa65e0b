package com.mivorio.dev278432.app473381;

/**
 * Passes stream-info results for one item back to the radio screen.
 */
final class TrackListenerAdapter implements StreamInfoTask.TrackListener {
		final Radio124094 radio;
		final AudioItem item;

		TrackListenerAdapter(Radio124094 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onFailure(String badHtml, int failType) {
			// remember the html only for these two failure types
			if ((failType == -3)
				|| (failType == -1)) {
				radio.lastBadHtml = badHtml;
			}
		}

		@Override
		public void onTrackInfo(TrackInfo2 track) {
			radio.showTrackInfo(item, track);
		}
	}
