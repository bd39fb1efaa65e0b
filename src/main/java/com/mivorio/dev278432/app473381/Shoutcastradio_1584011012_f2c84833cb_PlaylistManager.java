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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Shoutcastradio_1584011012_f2c84833cb_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager." +
			"action.";
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	static final String EXTRA_BASE = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	static final String BROADCAST_BASE = "com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Shoutcastradio_1584011012_f2c84833cb_PlaylistManager() {
		super("Shoutcastradio_1584011012_f2c84833cb_PlaylistManager");
	}

	/**
	 * Creates an intent that asks the service to load the given playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age is accepted; without
		// this extra the default is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from a file, if it exists.
	 *
	 * @param filename Name of the file to load
	 * @return Loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;

		// The loader is kept in a field so onDestroy and a cancel request can mark it CANCELLED
		// while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long beforeTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// File was found and loaded with no error. Now get the age to decide what to do.
					long ageMilliSecs = beforeTime - loader.timestamp;

					// With maxAge 86400000 (one day), a file 90000000 ms old is STALE. A negative
					// age also counts as stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// The file is too old, so return null
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the playlist
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the Audio internals
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Get the current status of the playlist
	 *
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored text is not a PlaylistStatus name.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left running, so an in-progress write is not cut short by
		// the service shutting down.
		if (this.status != PlaylistStatus.SAVING) {
			// Tell any loaders to cancel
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
		if (intent != null) {
			final String action = intent.getAction();
			Playlist plToSave;
			String filename;
			Intent creatorIntent;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max age given, a file older than one day is treated as
				// stale.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// An empty or missing filename fails at once, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Stop here if loading or expanding was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						creatorIntent = new Intent();
						creatorIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						creatorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Loaded playlists are kept in a static field that later EXPAND and SAVE
						// intents read.
						loadedPlaylist = playlist;
						creatorIntent.putExtra(EXTRA_FILENAME, filename);
						creatorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(creatorIntent);
					}
					return;
				}
				// Reached when the file was stale, missing or failed to read; the status extra
				// tells these cases apart.
				creatorIntent = new Intent();
				creatorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				creatorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				creatorIntent.putExtra(EXTRA_STATUS, status.name());
				creatorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(creatorIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist the last load or expand left in the static
				// field. With none there, it reports ERROR_EXPANDING.
				plToSave = loadedPlaylist;
				if (plToSave != null) {
					// These resource ids default to 0 when absent, and getStringArray would then
					// fail.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both the flag and a filename that is not empty.
					boolean shouldSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToSave.id);
						return;
					} else {
						if (plToSave != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(plToSave.id, plToSave.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									// The expander copies image URL, description, author and genre so
									// the expanded playlist carries the same metadata.
									playlistExpander.imageUrl = plToSave.imageUrl;
									playlistExpander.description = plToSave.description;
									playlistExpander.author = plToSave.author;
									playlistExpander.genre = plToSave.genre;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToSave.id);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the Audio internals
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							creatorIntent = new Intent();
							creatorIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							creatorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one, so a later SAVE
							// writes the expanded form.
							loadedPlaylist = expandedPlaylist;
							creatorIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(creatorIntent);
						}
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plToSave.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save begins, so onDestroy leaves the loader alone while
				// it runs.
				setStatus(PlaylistStatus.SAVING);
				plToSave = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(plToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives. onHandleIntent would
			// only see it after the current work, so cancelling there would be too late.
			if (ACTION_CANCEL.equals(action)) {
				// Flag for cancel
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The super call still queues the cancel intent, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		// The super call is what queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the status of the playlist and stores in shared prefs
	 *
	 * @param status PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is also written to preferences, so static callers can read it
		// without binding.
		persistStatus("STATUS", status);
	}

	/**
	 * Saves the playlist
	 *
	 * @param playlist   Playlist
	 * @param filename   Name of the file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid playlist or filename goes straight to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a loader held in the same field, so a cancel during the save
			// marks this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error path; reaching it means the save succeeded.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast via LocalBroadcastManager that an error has occurred
	 *
	 * @param playlistId if not null add to intent extra
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent creatorIntent = new Intent();
		creatorIntent.setAction(BROADCAST_ERROR);
		creatorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the status
		creatorIntent.putExtra(EXTRA_STATUS, status.name());
		// Add the filename, if not null
		if (filename != null) {
			creatorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Add the playlist id, if not null
		if (playlistId != null) {
			creatorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(creatorIntent);
	}

	/**
	 * Broadcast via LocalBroadcastManager that a playlist has been saved
	 *
	 * @param filename The file name the playlist was saved as
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent creatorIntent = new Intent();
		creatorIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		creatorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		creatorIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(creatorIntent);
	}

	/**
	 * Puts a PlaylistStatus into shared preferences so that a client can tell what the
	 * service is doing.
	 *
	 * @param prefKey The preference key to store it in
	 * @param plStatus The status to store
	 */
	private void persistStatus(String prefKey, PlaylistStatus plStatus) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, plStatus.name());

				// Commit the editor
				editor.commit();
			}
		}
	}

	/**
	 * Gets the loaded playlist.
	 *
	 * @return Loaded playlist or null
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Are we currently expanding?
	 *
	 * @param contextWrapper ContextWrapper
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reads the stored status, which keeps its last value even after the service has
		// stopped.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Are we currently loading or expanding?
	 *
	 * @param contextWrapper ContextWrapper
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Are we currently saving or expanding?
	 *
	 * @param contextWrapper ContextWrapper
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
