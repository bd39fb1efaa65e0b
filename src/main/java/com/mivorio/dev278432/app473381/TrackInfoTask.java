package com.mivorio.dev278432.app473381;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that get a track's information in the background (StreamInfoTask,
 * AssetInfoTask, RemoteInfoTask) and hand it to a {@link Listener} on the main thread.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {

	/** Receives the result on the main thread: the information, or null when it could not be got. */
	interface Listener {
		void onResult(TrackInfo2 info);
	}

	private final Listener listener;

	/**
	 * The listener is held strongly until the task finishes.
	 */
	TrackInfoTask(final Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(final TrackInfo2 info) {
		// Runs on the main thread and is also called with null. It is not called when the task is
		// cancelled.
		listener.onResult(info);
	}

	/** The title, artist, album and year tags of the retriever's data source; a missing tag is empty. */
	static TrackInfo2 readTags(final MediaMetadataRetriever retriever) {
		// The statistics stay 0 and the song title is empty.
		TrackInfo2 info = new TrackInfo2();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag. Mapping it to "" keeps the tag fields
		// non-null.
		return value != null ? value : "";
	}
}
