/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static query methods can read progress without a service
 * instance. Results go out as local broadcasts, and a playlist that loads or expands successfully
 * is kept in a static slot and handed to AudioService. A CANCEL intent is caught in onStartCommand
 * on the main thread, so it can flag the loader and expander that the worker thread is running.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import android.text.format.DateUtils;

public class Shoutcastradio_1584877120_67323cca62_PlaylistManager extends IntentService {

	/**
	 * Static, so the last loaded or expanded playlist outlives one service instance; expand reads
	 * it as its input and save writes it out.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the NOT_LOADED broadcast copy its current name, so it must be set before
	 * they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the job in progress so onStartCommand and onDestroy, on the main thread, can
	 * cancel it; each load or save replaces the loader with a new one.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so after a cancel every later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested = false;

	/**
	 * Created in onCreate; every broadcast goes through it, so results stay within the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	/**
	 * Intent actions this service handles, each followed by the extras it reads.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Actions of the local broadcasts sent back to receivers.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared preferences file that holds the persisted status under PREFS_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public Shoutcastradio_1584877120_67323cca62_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Shoutcastradio_1584877120_67323cca62_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of zero, which accepts a saved file of any age;
	 * without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1584877120_67323cca62_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the loader neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null and leaves the reason in status. Example: with maxAge
	 * 86,400,000 and a file stamped 90,000,000 ms before timecheck, the result is STALE and null,
	 * while maxAge 0 skips the age test. A cancelled load leaves status as LOADING, and
	 * onHandleIntent then reports the cancel.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// its age.
				long timecheck = System.currentTimeMillis();
				loader.load(Shoutcastradio_1584877120_67323cca62_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A negative age, meaning a timestamp later than timecheck, fails the check
					// unless the maximum age is zero or less.
					long currentAgeMilliseconds = timecheck - loader.timestamp;
					// a maximum age of zero or less accepts a file of any age
					if (maxAgeMilliseconds <= 0L || (currentAgeMilliseconds >= 0L && currentAgeMilliseconds <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(Shoutcastradio_1584877120_67323cca62_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, or UNKNOWN if nothing was stored; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the preferences file name with a dot appended, which is not the exact name this
	 * class passes to getSharedPreferences.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Shoutcastradio_1584877120_67323cca62_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Shoutcastradio_1584877120_67323cca62_PlaylistManager.this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and preferences, so the static queries see every transition; commit
	 * writes synchronously on the calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS, this.status);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the enum by name, which readStatus converts back with valueOf.
	 */
	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, adding filename and playlist ID only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These static checks read the persisted status, so they reflect the last transition even when
	 * no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service's context is attached after construction, so the manager is fetched here and
		// not in the field initializer.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed; a load or
		// expand in progress is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one intent at a time, so load, expand and save never
		// overlap within this service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day; createLoadIntent always passes 0, meaning
				// no age limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING, before any new loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
					// The result is treated as cancelled if a CANCEL intent arrived, or if the
					// loader or an expander left from an earlier expand reports cancellation, even
					// when a playlist was read.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static slot is set before the broadcast, so receivers that
								// call getLoadedPlaylist see the new playlist.
								Shoutcastradio_1584877120_67323cca62_PlaylistManager.this.loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylistFile, telling receivers why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works on the playlist already in the static slot; if none is loaded,
				// the request ends in ERROR_EXPANDING without a playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Shoutcastradio_1584877120_67323cca62_PlaylistManager.this.loadedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					Playlist playlist = null;

					// All four resource IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply every one.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save is then attempted and
					// savePlaylist reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	
									// Metadata is carried over from the current playlist onto the
									// expander before building, while the track data comes from
									// the four resource arrays.
									expander.description = currentPlaylist.description;
									expander.genre = currentPlaylist.genre;
									expander.author = currentPlaylist.author;
									expander.image = currentPlaylist.image;
	
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked first, so a playlist built before a cancel arrived
					// is dropped rather than published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// intent writes the expanded version.
							Shoutcastradio_1584877120_67323cca62_PlaylistManager.this.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inline after the EXPANDED broadcast and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static slot; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Requests that the service stop, which leads to onDestroy and its own cancellation
			// checks.
			stopSelf();
		}

		// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
