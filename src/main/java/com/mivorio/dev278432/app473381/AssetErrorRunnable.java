package com.mivorio.dev278432.app473381;

/**
 * Shows track info with only title and description, clearing every other field.
 */
final class AssetErrorRunnable implements Runnable {
		final Radio124094 radio;
		final AudioItem item;

		AssetErrorRunnable(Radio124094 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			// The task and the pending item are cleared before updatePlaybackUi, so that refresh
			// sees no track-info load in progress.
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.updatePlaybackUi();
			radio.trackInfoTitle = item.title;
			// The fields the asset cannot supply are set to "", so nothing from the previous track
			// is left in them.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			// Set after the fields are filled; unlike the callback adapter, the playback UI was
			// refreshed earlier.
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
