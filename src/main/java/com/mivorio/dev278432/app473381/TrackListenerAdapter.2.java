package com.mivorio.dev278432.app473381;

/**
 * Passes stream-info results for one item back to the radio screen.
 */
final class StreamInfoListener implements TrackInfoTask.Listener {
		final Radio124094 radio;
		final AudioItem item;

		StreamInfoListener(Radio124094 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo2 track) {
			// no info from the stream's server: remember its uri, so the next request shows
			// empty info without reading it again
			if (track == null) {
				radio.lastBadHtml = item.uri;
			}
			radio.showTrackInfo(item, track);
		}
	}
