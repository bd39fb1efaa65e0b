package com.mivorio.dev278432.app473381;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file among the app's assets, executed
 * with the asset's file descriptor; the result is null when the file cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(final AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor can point into a
			// larger file that holds other data around the asset.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release runs before close, and an IOException from close is dropped because the
				// result is already decided.
				retriever.release();
				file.close();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}
}
