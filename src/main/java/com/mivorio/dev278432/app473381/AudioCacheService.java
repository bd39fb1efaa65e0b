/*
 * Runs as an Android service that keeps one active in-memory cache map of audio items, keyed by
 * file URI, and drives separate loader, saver, updater and downloader services through intents.
 * Their results come back as local broadcasts to four inner receivers registered in onCreate.
 * These receivers update the active map, the pending-download set and a foreground counter, then
 * re-broadcast status to the rest of the app. Maps are shared through a static filename-to-map
 * registry, so another service can find a map object by name. One save and one load are tracked at
 * a time through savingFileName and loadingFileName, and the foreground notification is removed,
 * with a save of unsaved changes, when the counter falls to zero.
 */
package com.mivorio.dev278432.app473381;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {
	/**
	 * Name of the private SharedPreferences file that holds the notfound_ flags written by
	 * markNotFound and read by requestLoadAndDelete.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * Capacity passed to every AudioCacheMap this service creates; getMaxCacheSize exposes it to
	 * other classes.
	 */
	private static final int MAX_CACHE_ITEMS = 1024;

	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the map file a saver was last started for, or empty. startSaver refuses to start a
	 * second save for the same name, and the saver receiver only acts on results whose filename
	 * matches it.
	 */
	private String savingFileName;
	/**
	 * Name of the map file a normal load was started for. loadFile skips a repeat request for it,
	 * and the loader receiver clears it on a LOADED result for currentKey or on a matching
	 * CANCELLED, FILE_NOT_FOUND or ERROR.
	 */
	private String loadingFileName;
	/**
	 * Filename of the active map, empty until a file is chosen. It is also sent as the cache
	 * filename with each download and cancel request, so replies can be matched against it.
	 */
	private String currentKey = "";
	/**
	 * When non-empty, names a load that is started as soon as the current save ends, whether it
	 * succeeds, is cancelled or fails.
	 */
	private String queuedLoadName = "";
	/**
	 * lastSavedTime and lastChangeTime hold wall-clock milliseconds. hasUnsavedChanges compares
	 * them, so any status change after the last confirmed save marks the map dirty.
	 */
	private long lastSavedTime;
	private long lastChangeTime;
	/**
	 * Optional outside listener that receives each status change after the STATUS_CHANGE broadcast
	 * has been sent.
	 */
	private TrackInfoLoader.StatusListener statusListener;
	/**
	 * Handed to every map this service builds or adopts, so that deletions the map performs are
	 * reported as a DELETED broadcast on success, or as an ERROR broadcast that carries the path
	 * on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@SuppressWarnings("BooleanParameter")
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Initial active map, created before onCreate runs. onCreate only replaces it when it is null
	 * or the shared EMPTY map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_ITEMS, deleteListener);
	/**
	 * Attached as the statusListener of whichever map is active. Each change stamps
	 * lastChangeTime, which is what makes hasUnsavedChanges true and lets a later saveCurrent
	 * start a save.
	 */
	private TrackInfoLoader.StatusListener mapItemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			// Send broadcast
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev278432.app473381.extra.STATUS", status.name());
			broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcast);

			// Call listener (if set)
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and reused for every download notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads started or seen by this service. It is null whenever empty, so null means
	 * nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download starts not yet matched by a finishing event. Each finish decrements it
	 * and clamps it at zero before the foreground state is stopped.
	 */
	private int foregroundCount;

	/**
	 * Returns the capacity of each cache map
	 * @return Maximum number of items in a cache map
	 */
	static int getMaxCacheSize() {
		return MAX_CACHE_ITEMS;
	}

	/**
	 * Every download start goes through here, so the counter and the single notification id stay
	 * in step. Repeated calls post to the same id and replace the shown notification.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static registry shared within the process and created lazily on first registration. It is a
	 * ConcurrentHashMap, so reads and writes from other threads do not corrupt it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers a cache map
	 * @param filename Cache map file
	 * @param map Cache map object
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		// Empty or null names are ignored, so nothing is ever registered under an empty key. A
		// null map removes the entry instead of storing null, which ConcurrentHashMap would
		// reject.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Retrieves a cache map
	 * @param filename Cache map file
	 * @return Cache map object
	 */
	public static AudioCacheMap getCache(String filename) {
		// Returns null when the name is empty or nothing has been registered yet. setCurrentFile
		// treats that null as meaning the map has not been loaded.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Records in preferences that a map file could not be found, so requestLoadAndDelete skips it
	 * later. For example, the name a.map stores the key notfound_a.map as true. apply() writes in
	 * the background.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// The saver looks the map up by name in the static registry, so the map is registered
		// before the intent goes out. A request for the name already being saved is dropped. A
		// different name replaces savingFileName, so a result for the earlier save is then ignored
		// by the receiver.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			saverIntent.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Sets the currently active cache map/file
	 * @param filename Cache map file
	 * @param useCurrent Should the current cache map be merged into the new one
	 */
	private void setCurrentFile(String filename, boolean useCurrent) {
		// With no map registered for the name, a fresh empty map becomes active at once, is
		// registered, and a load is started to fill it. The loader's LOADED result later calls
		// back here with useCurrent true, so whatever map is then registered under the name
		// absorbs this one's items. When a map already exists, it adopts this service's listeners
		// before becoming active.
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(MAX_CACHE_ITEMS, deleteListener);
			cacheMap.statusListener = mapItemListener;
			registerCache(filename, cacheMap);

			// Load the mapped items so they can be used
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = mapItemListener;
			// Merging a map into itself is skipped. A null active map, as after onDestroy, means
			// nothing is merged.
			if (useCurrent && cacheMap != null) {
				if (map != cacheMap) {
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentKey = filename;
	}

	/**
	 * Merges a loaded cache map into the current one and deletes its file
	 * @param filename Cache map file
	 * @return True if the map was already loaded
	 */
	private boolean loadAndDelete(String filename) {
		// Handles merge-and-delete loads. The map loaded from another file absorbs the active
		// map's items, becomes the active map and is re-registered under currentKey, so later
		// saves write it to the current file. The other file is then deleted, flagged as not found
		// and removed from the registry. The current file is rejected here, so it never merges
		// into itself this way.
		if (filename == null || filename.length() <= 0 || filename.equals(currentKey)) {
			return false;
		}

		// Returning false means the loader reported LOADED but nothing is registered under the
		// name, so the caller sends no broadcast.
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			return false;
		}
		if (map != null) {
			map.deleteListener = deleteListener;
			map.statusListener = mapItemListener;
			if (map != cacheMap && cacheMap != null) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
			// Registered under currentKey rather than filename, because that is the name the
			// active map is saved under.
			registerCache(currentKey, cacheMap);
		}

		// Delete the file
		File mapFile = getFileStreamPath(filename);
		final String filePath = mapFile.getAbsolutePath();
		if (mapFile.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {}
			}).execute(filePath);
		}

		// Flagged as not found whether or not the file existed, so requestLoadAndDelete will not
		// request this name again.
		markNotFound(this, filename);
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(filename);
		}
		return true;
	}

	private void saveCurrent() {
		// Saves only when a status change happened after the last confirmed save, under the
		// current file name.
		if (hasUnsavedChanges()) {
			startSaver(currentKey, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Tells listeners that a requested download was skipped because the file is already on
		// disk at toPath.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns true if there are unsaved changes in the cache
	 * @return True if there are unsaved changes
	 */
	private boolean hasUnsavedChanges() {
		// Example: a change at 1000 ms and a confirmed save at 1200 ms gives false. A later change
		// at 1500 ms makes it true again. Both fields start at zero, so a fresh service has
		// nothing to save.
		return (lastChangeTime > lastSavedTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id matches the channel created in onCreate on Android O and later. Being
			// ongoing and alert-once, the notification can be updated on each progress broadcast
			// without sounding again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Extracts a file name from a path
	 * @param path File path
	 * @return File name
	 */
	static String getFileName(String path) {
		// Takes the text after the last forward slash, or after the last backslash only when there
		// is no forward slash. Example: /music/a/song.mp3 gives song.mp3. A path ending in a slash
		// gives an empty string, and null also gives an empty string.
		if (path == null) {
			return "";
		}

		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}

		return path;
	}

	/**
	 * Requests a save for a specific file
	 * @param filename Cache map file
	 */
	private void requestSave(String filename) {
		// Always pairs the given name with the active map. The named file therefore receives the
		// active map's contents, and the map is registered under that name.
		startSaver(filename, cacheMap);
	}

	private void addPendingDownload(String key) {
		// The set is created lazily and set back to null wherever it empties. Adding a key twice
		// keeps a single entry.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final void loadFile(String filename) {
		// Skips a name already being loaded. The loader reports back through
		// AudioCacheLoaderReceiver, and only a LOADED result for currentKey makes the map active.
		// Clearing queuedLoadName here keeps the saver receiver from starting the same load a
		// second time.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
			return;
		}

		// Load the cache map
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(loaderIntent);
		if (filename.equals(queuedLoadName)) {
			queuedLoadName = "";
		}
	}

	/**
	 * Handles the saver's results. Only a result whose filename matches savingFileName counts.
	 * Each of SAVED, CANCELLED and ERROR clears savingFileName and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Was the cache map saved?
			if ("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only SAVED stamps lastSavedTime. After CANCELLED or ERROR the map stays
					// dirty, so the next saveCurrent tries again.
					lastSavedTime = System.currentTimeMillis();

					// Send broadcast indicating cache map is saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);

					savingFileName = "";

					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadFile(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * A LOADED result with MERGE_AND_DELETE goes to loadAndDelete and leaves loadingFileName
	 * alone. A plain LOADED result only takes effect for currentKey, so a load that finishes after
	 * a switch to another file is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Was the cache map loaded?
			if ("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.MERGE_AND_DELETE", false)) {
						if (loadAndDelete(filename)) {
							// Stamping lastChangeTime marks the merged map dirty, so the next
							// saveCurrent writes it to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentKey)) {
						// useCurrent is true, so items added to the placeholder map while the load
						// ran are merged into the loaded map and kept.
						setCurrentFile(filename, true);
						if (filename.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				// For merge-and-delete loads a missing file is only remembered as not found, with
				// no error broadcast. For normal loads the error is reported only when it matches
				// the file being loaded.
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
				// Errors from merge-and-delete loads produce no broadcast and leave
				// loadingFileName untouched.
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts to record a
	 * finished download in a map file other than the active one. For a key in the pending set,
	 * each result removes it and releases one foreground reference. SAVED also fires the autoplay
	 * intent and broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.PATH");

					if (intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, so the rest of the
								// bookkeeping still runs.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}

					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						// When the last tracked download ends, the counter is clamped at zero, any
						// unsaved map changes are saved, and stopForeground(true) removes the
						// notification along with the foreground state.
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						// Downloads not tracked here are still announced, so listeners learn the
						// file path.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. isMapCurrent is true when the download was started for
	 * the active map file. For other files, an event is acted on only if the active map already
	 * marks the URI as downloaded. Otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR are
	 * ignored, and DOWNLOADED is only passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheMapFile = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.AUDIO_CACHE_FILENAME");
			boolean isMapCurrent = (cacheMapFile != null && cacheMapFile.equals(currentKey));

			if ("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isMapCurrent && !cacheMap.isDownloaded(fromUri)) {
						return;
					}

					String toPath = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Recording the URI as pending lets later updater or downloader results
					// release a foreground reference for it.
					addPendingDownload(fromUri);

					// Broadcast downloading
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}

			if ("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isPendingDownload = false;

					if (isMapCurrent || cacheMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.TO_PATH");
						// Both the downloaded flag and the DOWNLOADED status are written to the
						// active map before listeners are told.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}

						// For the active file the download counts as tracked even if its key never
						// entered the pending set, so the foreground count is still released.
						isPendingDownload = isMapCurrent || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (isPendingDownload) {
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// A download made for another map file is handed to AudioCacheUpdater. It
					// receives all of the downloader's extras, plus the map name, key and path,
					// and its result comes back through AudioCacheUpdaterReceiver.
					if (!isMapCurrent) {
						String toPath = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.TO_PATH");
						if (cacheMapFile != null && cacheMapFile.length() > 0 && fromUri != null && fromUri.length() > 0
							&& toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.mivorio.dev278432.app473381.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								Bundle updateExtras = intent.getExtras();
								updateIntent.putExtras(updateExtras);
							}
							updateIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUDIO_CACHE_FILENAME", cacheMapFile);
							updateIntent.putExtra("com.mivorio.dev278432.app473381.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivorio.dev278432.app473381.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || (!isMapCurrent && !cacheMap.isDownloaded(fromUri))) {
					return;
				}
				// Sizes default to zero when missing. They are cast to int for the progress bar,
				// with the expected total as the maximum.
				long bytesReceived = intent.getLongExtra("com.mivorio.dev278432.app473381.extra.PROGRESS_BYTES", 0);
				long bytesExpected = intent.getLongExtra("com.mivorio.dev278432.app473381.extra.TOTAL_BYTES", 0);

				String toPath = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.TO_PATH");
				// The notification shows only the file-name part of the target path, or nothing
				// when there is no path.
				String fileName = (toPath != null) ? getFileName(toPath) : "";
				Notification notification = getNotificationBuilder().setContentText(fileName)
					.setProgress((int) bytesExpected, (int) bytesReceived, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.mivorio.dev278432.app473381.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Cancelled and failed downloads are written to the active map only under the
					// same rule as the other events. Otherwise the event is dropped with no
					// bookkeeping.
					if (isMapCurrent || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					} else {
						return;
					}

					if (isMapCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isMapCurrent || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					} else {
						return;
					}
					// A message from the downloader is sent in the FILE extra of the ERROR
					// broadcast. Without one, broadcastError sends an empty FILE.
					String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILE", error);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}

					if (isMapCurrent || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the progress level of an item in the currently active cache map
	 * @param fromUri File URI or cache map key
	 * @param progress Loading progress
	 */
	@Override
	public final void setItemProgress(String fromUri, int progress) {
		// These TrackInfoLoader setters all act on whichever map is active at call time. They do
		// nothing when no map is set, as after onDestroy.
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}


	/**
	 * Sets both the progress level and status of an item in the currently active cache map
	 * @param fromUri File URI or cache map key
	 * @param progress Loading progress
	 * @param status File status
	 */
	@Override
	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(fromUri, progress, status);
		}
	}

	/**
	 * Sets the status of an item in the currently active cache map
	 * @param fromUri File URI or cache map key
	 * @param status File status
	 */
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Sets the downloaded flag of an item in the currently active cache map
	 * @param fromUri File URI or cache map key
	 * @param downloaded Whether the item's file is in the cache
	 */
	@Override
	public final void setItemFlag(String fromUri, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	/**
	 * Downloads a file to the local cache
	 * @param fromUri File URI or key
	 * @param overwrite Should the file be overwritten if it has already been downloaded
	 * @param autoPlay Should the file automatically play after downloading
	 * @param autoPlayIntent Pending intent to fire to cause autoplay to occur when download is complete
	 * @return True if file is being downloaded
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A URI that is already pending returns true at once without restarting. This check comes
		// before the null checks, and isPendingDownload itself handles a null key.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		// Fast-fail
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// See if the file is already cached
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String path = cacheMap.getFilePath(fromUri);
			if (new File(path).exists()) {
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		// With no network the method returns false and changes no status.
		if (!NetworkState.isConnected()) {
			return false;
		}

		// Start downloading in the foreground; the requests above start no download and stay out of it
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

		// Be sure the target directory exists
		//noinspection ResultOfMethodCallIgnored
		new File(cacheMap.getCacheDirectory()).mkdirs();

		// Rebuild the unique local name
		String toLocalName = cacheMap.buildLocalName(fromUri);
		cacheMap.setLocalName(fromUri, toLocalName);

		// Start downloading the file
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", autoPlay);
		// Tagging the request with currentKey lets the receivers tell whether a result belongs to
		// the active map, even if the service has switched files since.
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUDIO_CACHE_FILENAME", currentKey);
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoPlayIntent != null) {
			downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}

		// The downloader request always carries false here. The overwrite argument only decides
		// the already-cached check above.
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.OVERWRITE", false);
		ArrayList<String> errorTypes = new ArrayList<>();

		// Fail if the URL returns HTML
		errorTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev278432.app473381.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);

		startService(downloadIntent);
		// The key is marked pending after the downloader is started; the matching foreground
		// reference was taken before QUEUED was set.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Downloads a file to the local cache
	 * @param fromUri File URI or key
	 * @return True if the file is being downloaded
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns the path to the cache directory
	 * @return Path to the directory that is used for local cache
	 */
	public final String getCacheDirectory() {
		// Returns an empty string when no map is active.
		return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries an empty FILE extra, so listeners cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the given item from the cache
	 * @param fromUri File URI
	 * @return Information about the file
	 */
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// Falls back to CacheItem.empty() when no map is active, so callers are not handed null
		// from here.
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns true if the file has been downloaded
	 * @param fromUri File URI
	 * @return True if the file has been downloaded to local storage
	 */
	@Override
	public final boolean isDownloaded(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	/**
	 * Returns true if the file is in the local cache
	 * @param fromUri File URI
	 * @return True if the file is cached
	 */
	@Override
	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	/**
	 * Returns the local storage path for the file
	 * @param fromUri Remote file URI or cache key
	 * @return Path to file in local cache
	 */
	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Returns the cache key for the file
	 * @param uri Remote file URI
	 * @return Cache key
	 */
	@Override
	public final String getCacheKey(String uri) {
		if (cacheMap != null) {
			return cacheMap.getCacheKey(uri);
		}
		return "";
	}

	/**
	 * Requests that a cache map be loaded from the specified file
	 * @param filename Cache map file
	 */
	public final void switchToFile(String filename) {
		// Switching saves the outgoing map under its own name before the new file becomes active,
		// and the new file's map is not merged with it. If no current file was set yet, the
		// existing items are merged into the new file's map instead, so items added before a file
		// was chosen are kept.
		if (filename.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentKey)) {
				return;
			}
			if (currentKey == null || currentKey.length() <= 0) {
				setCurrentFile(filename, true);
				return;
			}
			// Re-registering lets the saver find the outgoing map by its name.
			registerCache(currentKey, cacheMap);
			requestSave(currentKey);
		}
		setCurrentFile(filename, false);
	}

	/**
	 * Starts a merge-and-delete load of another map file, whose result arrives through
	 * AudioCacheLoaderReceiver and ends in loadAndDelete. Names flagged as not found and the
	 * current file are skipped. loadingFileName is not set, so this can run alongside a normal
	 * load.
	 */
	public final void requestLoadAndDelete(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		if (notFound) {
			return;
		}
		if (filename.equals(currentKey)) {
			return;
		}

		// Load the cache map
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.mivorio.dev278432.app473381.extra.FILENAME", filename);
		loaderIntent.putExtra("com.mivorio.dev278432.app473381.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}

	final boolean isPendingDownload(String key) {
		// Membership check that returns false for a null key or a null set.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Cancels a pending download for the given file
	 * @param fromUri File URI
	 */
	public final void cancelDownload(String fromUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader, and
		// its CANCELLED broadcast then updates the status and the foreground count in
		// FileDownloaderReceiver.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		CacheItem.CacheState status = cacheMap.getStatus(fromUri);
		if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
			return;
		}

		// Cancel the download
		Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.TIMESTAMP", System.currentTimeMillis());
		downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUDIO_CACHE_FILENAME", currentKey);
		startService(downloadIntent);
	}

	/**
	 * Deletes a file from the local cache
	 * @param fromUri File URI or key
	 * @return True if the file is being deleted
	 */
	public final boolean deleteFromCache(String fromUri) {
		// Returns false with no active map, no key, no network connection, or an item that is not
		// cached. A cached item with no path returns true without changing anything.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isConnected() || !cacheMap.isCached(fromUri)) {
			return false;
		}

		final String key = fromUri;
		final String path = cacheMap.getFilePath(key);
		if (path == null || path.length() <= 0) {
			return true;
		}
		// An existing file is deleted in the background, and the item is reset to READY and
		// broadcast as DELETED only after success. A file that is already gone is reset at once,
		// with no broadcast.
		if (new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					if (success) {
						cacheMap.setDownloaded(key, false);
						cacheMap.setStatus(key, CacheItem.CacheState.READY);
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		} else {
			cacheMap.setDownloaded(key, false);
			cacheMap.setStatus(key, CacheItem.CacheState.READY);
		}
		return true;
	}

	/**
	 * Unlike broadcastError, this carries both the item key in FILE and a readable message in
	 * ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev278432.app473381.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.mivorio.dev278432.app473381.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager has to exist before any receiver registration or broadcast below.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On Android O and later a channel must exist before notifications are posted. Its id
		// matches the one used by getNotificationBuilder, and low importance with no lights, badge
		// or vibration keeps progress updates quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the field initializer is normally kept. It gets the status listener here,
		// so changes made before a file is chosen still mark the map dirty.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(MAX_CACHE_ITEMS, deleteListener);
		}
		cacheMap.statusListener = mapItemListener;

		// Each receiver is registered at most once per instance, guarded by its field. onDestroy
		// unregisters each one and sets its field back to null.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev278432.app473381.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starting with no save or load in flight means no result can match a name until
				// this instance starts its own.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev278432.app473381.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so no late result can change the map while
		// it is being saved and detached.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache map if needed
		saveCurrent();

		// Remove listeners from active cache map
		if (cacheMap != null) {
			// Listeners are cleared so that a map still held in the static registry no longer
			// calls back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Perform the requested task.
		String action = intent.getAction();

		// Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentKey when
		// no filename extra is given. DOWNLOAD and DELETE pass their extras to startDownload and
		// deleteFromCache, while START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.SAVE_CACHE")) {
			// Save the current cache map
			String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			// Without ONLY_IF_CHANGED the save always runs; with it the save runs only when
			// hasUnsavedChanges is true.
			if (!intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				requestSave(filename);
			}
		} else if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.LOAD_CACHE")) {
			// Load a new cache map
			String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FILENAME");
			loadFile(((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) ? currentKey : filename);
		} else if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD")) {
			// Cache the file specified by the extras
			startDownload(
				intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev278432.app473381.AudioCache.action.DELETE")) {
			// Remove a file from the cache
			deleteFromCache(
				intent.getStringExtra("com.mivorio.dev278432.app473381.extra.FROM_URI"));
		}
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}
}
