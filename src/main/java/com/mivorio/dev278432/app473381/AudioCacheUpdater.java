package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache map that is not the current one
 * (AUDIO_CACHE_FILENAME): the registered map, or else the one in its file, gets the item marked
 * downloaded and is written back. Answers with a local broadcast carrying the request's extras:
 * SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		// The foreground notice is posted once per service start and covers every queued update.
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.PATH");
		Intent broadcast = new Intent("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.SAVED");
		try {
			// A registered map is updated in memory too, so the map and its file agree; otherwise
			// a map is read from the file for this one update.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				// When the file is missing, the map starts empty, and the file written below holds
				// only this item.
				map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				File file = getFileStreamPath(filename);
				if (file.exists()) {
					try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
						map.load(in);
					}
				}
			}
			// Only the file name in PATH is kept. getFilePath rebuilds the full path from the
			// cache directory, so PATH must point inside that directory.
			map.setLocalName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// The status is set last, so the local name and the cached flag are already in place
			// when a status listener hears DOWNLOADED.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				map.save(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.setAction("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go back, so the receiver knows which KEY was recorded.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
