package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file named by the FILENAME extra from the app's private storage and
 * registers the map under that name (AudioCacheService.registerCache). Answers with a local
 * broadcast carrying the request's extras: LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
		// The action starts as LOADED and changes only when the file is missing or cannot be read.
		Intent broadcast = new Intent("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.LOADED");
		// getFileStreamPath names the same file that openFileInput opens, so the existence check
		// matches the read.
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			broadcast.setAction("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} else {
			// The map is new and is registered only after load completes, so a failed read
			// registers nothing.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				map.load(in);
				AudioCacheService.registerCache(filename, map);
			} catch (IOException e) {
				e.printStackTrace();
				broadcast.setAction("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.ERROR");
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras go back, so a receiver can match the reply to its request by
		// FILENAME.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
