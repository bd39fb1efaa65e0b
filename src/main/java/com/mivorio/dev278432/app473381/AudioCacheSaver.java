package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra (AudioCacheService.registerCache) to
 * that file in the app's private storage. Answers with a local broadcast naming the file: SAVED,
 * CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		// onCreate runs once per service start, while onHandleIntent runs once for each queued
		// request, so one foreground notice covers the whole queue.
		super.onCreate();
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
		// Only a map registered in memory is written; with none, the file is left untouched and
		// CANCELLED is sent.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.SAVED";
		if (map == null) {
			result = "com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			// MODE_PRIVATE replaces the file's whole content rather than appending to it.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				// save holds the map's lock during the write, so changes to the map wait until the
				// file is written.
				map.save(out);
			} catch (IOException e) {
				e.printStackTrace();
				result = "com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME goes back, not the request's other extras.
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
