/*
 * Takes the track-info lookup result. It clears the activity's pending task and item, then fills
 * the track-info fields from the item and the result, using empty strings when the result is null.
 * Finally it resets the scroll, refreshes the playback UI and shows dialog 2.
 */
package com.mivorio.dev278432.app473381;

final class TrackInfoCallbackAdapter implements TrackInfoTask.Listener {
		final Radio124094 radio;
		final AudioItem item;

		TrackInfoCallbackAdapter(Radio124094 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo2 track) {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
			if (track != null) {
				radio.trackInfoArtist = track.artist;
				radio.trackInfoAlbum = track.album;
				radio.trackInfoYear = track.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			// Set before updatePlaybackUi, so the refresh already sees the info view as showing.
			radio.showingTrackInfo = true;
			radio.updatePlaybackUi();
			radio.showDialog(2);
		}
	}
