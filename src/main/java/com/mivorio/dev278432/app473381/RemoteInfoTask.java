package com.mivorio.dev278432.app473381;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote audio file, executed with its URL; the
 * result is null when the file cannot be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	RemoteInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(final String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map selects the overload for remote URLs; a URL that cannot be read
			// throws IllegalArgumentException, caught below.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A null result tells the listener that no tags could be read.
			return null;
		} finally {
			try {
				// Runs on every path, so the native retriever is freed even after a failed read.
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}
}
