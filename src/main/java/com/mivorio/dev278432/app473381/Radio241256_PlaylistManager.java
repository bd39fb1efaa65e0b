/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. The three
 * jobs are loading a playlist file, expanding the current playlist with string-array resources,
 * and saving it. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static is...() helpers can read progress from other components. Each
 * outcome is reported through local broadcasts carrying filename, playlist id or status extras. A
 * loaded or expanded result goes into the static currentPlaylist, which later EXPAND and SAVE
 * intents read. A CANCEL intent is caught in onStartCommand on the main thread, where it flags and
 * cancels the loader or expander while a queued job runs.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio241256_PlaylistManager extends IntentService {

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.broadcast.ERROR";
	/**
	 * Request actions matched in onHandleIntent; CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.action.CANCEL";

	// Parameters
	public static final String EXTRA_PARAM_BASE = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";

	private static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_BASE + "FILENAME";

	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_BASE + "PLAYLIST_ID";

	private static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_BASE + "STATUS";

	/**
	 * Read as a long; 0 or less turns off the staleness check in loadPlaylist, and a missing extra
	 * means 24 hours.
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_BASE + "MAX_AGE_MILLISECS";

	/**
	 * Int extras read in the EXPAND branch and passed straight to Resources.getStringArray; a
	 * missing extra reads as 0.
	 */
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_BASE + "FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_BASE + "TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * Boolean extra; when true and the FILENAME extra is not empty, a successful expansion is
	 * followed by savePlaylist with that filename.
	 */
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_BASE + "SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager";

	/**
	 * Key under which setStatus stores the enum constant name, e.g. "LOADING", which readStatus
	 * reads back.
	 */
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the current job are kept so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name, so
	 * it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Currently loaded playlist, shared across service runs
	private static Playlist currentPlaylist;

	public Radio241256_PlaylistManager() {
		super("Radio241256_PlaylistManager");
	}
	
	static private Intent createActionIntent(final Context context, final String action) {
		return new Intent(action, null, context, Radio241256_PlaylistManager.class);
	}

	/**
	 * Only builds the intent; the caller must pass it to startService for the load to run.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = createActionIntent(context, ACTION_LOAD);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// Force load (a max age of 0 skips the staleness check)
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0 * 1000L * 86400);
		
		return intent;
	}

	/**
	 * Loads filename through a new PlaylistLoader and returns the playlist only when the load
	 * neither failed nor was cancelled and the file is fresh enough. Every other path returns
	 * null, with status STALE, ERROR_LOADING or NOT_FOUND, or with LOADING left in place after a
	 * cancelled load. Example: with the default max age of 86,400,000 ms, a file stamped
	 * 172,800,000 ms before now gives an age above the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long age = now - playlistStore.timestamp;
					// A negative age means the stored timestamp lies in the future, and it is
					// treated as stale too.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance. It
	 * returns UNKNOWN when no status has been written, and Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus runtimeStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			final String status = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			runtimeStatus = PlaylistStatus.valueOf(status);
		}

		return runtimeStatus;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio241256.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE intents read; the worker thread also
	 * writes this field after a load or an expansion.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and reports SAVED with a SAVED broadcast. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in playlistStore while status is SAVING, so onDestroy leaves this save
			// running instead of marking it cancelled.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// The return skips the error reporting below, which runs both for bad input and
				// for a failed write.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status used by broadcasts and the persisted one read by the static
	 * helpers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		Intent loadBroadcastIntent = new Intent();
		loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(loadBroadcastIntent);
	}

	private void writeStatus(final String preferenceName, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(preferenceName, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns; callers run on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name; the filename and playlist id extras are added only
	 * when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent loadBroadcastIntent = new Intent();
		loadBroadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadBroadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null)
			loadBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
			loadBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(loadBroadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers answer from the persisted status, so they reflect only the last value written
	 * by setStatus; for example, EXPANDING stays true until that job writes its outcome.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast in onHandleIntent goes
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, except while status is SAVING,
		// when it is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Each branch first sets an in-progress status and then reports its result by broadcast.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Without the extra, a stored file may be at most 24 hours old (86,400,000 ms).
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				{
					if (filename != null && !"".equals(filename)) {
						newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

						// Any cancel flag overrides the load result, including one left on an
						// expander from an earlier EXPAND; a loaded playlist is then not stored in
						// currentPlaylist.
						if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
							// Cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (newPlaylist != null) {
							// Success
							if (newPlaylist != null) {
								Intent loadBroadcastIntent = new Intent();
								loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								loadBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
								loadBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(loadBroadcastIntent);
							}
						} else {
							// Failed
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Copies the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							loadBroadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
							loadBroadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							localBroadcastManager.sendBroadcast(loadBroadcastIntent);
						}
					} else {
						// No filename given
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the shared playlist; without one, it ends in ERROR_EXPANDING
				// with an error broadcast that has no id.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes the empty check, so saving can still be requested,
					// and it then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that arrived while
					// earlier intents ran skips the work.
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Copies id, title, description, author, image URL and genre from the
							// old playlist before expand is given the four string arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// Each id must name a string-array resource; otherwise
								// Resources.getStringArray throws NotFoundException, including for
								// a missing extra that read as 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.genre = oldPlaylist.genre;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander's own cancel flag is checked before the result, so a cancelled
					// expansion is reported even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, before currentPlaylist is replaced
						// with it.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							loadBroadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(loadBroadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so receivers hear of the new
						// playlist before SAVED or an error broadcast.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						// Failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a CANCEL
		// reaches a job that onHandleIntent is still working on.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Ask the service to stop
			stopSelf();
		}

		// Passing every intent to super queues it for onHandleIntent, where CANCEL itself does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
