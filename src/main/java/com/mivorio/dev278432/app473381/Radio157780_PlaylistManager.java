/*
 * Loads, expands and saves a playlist, one queued intent at a time, on the IntentService worker
 * thread. The latest playlist is kept in a static field that other classes reach through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers at the end can read it from any
 * ContextWrapper. Results go out as local broadcasts that carry a filename, a playlist ID and/or a
 * status name. A cancel intent is acted on in onStartCommand on the main thread. Expand works on
 * whatever currentPlaylist holds, so a successful load or a setCurrentPlaylist call must come
 * first.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import android.text.format.DateUtils;

public class Radio157780_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.";
	/**
	 * Used whole as the shared preferences file name by getStatus and putStatusPref, not as a
	 * prefix of a key.
	 */
	private static final String PREFS_KEY_PREFIX = "com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.";
	
	// Actions
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // features both a filename and a playlist ID.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // features a status and a filename but no playlist ID.
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // features a playlist ID but no filename.
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; // features a filename but no playlist ID.
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // features a status and a filename and/or a playlist ID.
	
	// Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras hold IDs of string-array resources that expand reads in files, titles,
	 * descriptions, track types order; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; a missing filename still
	 * reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Preference Keys
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * These three fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrored into shared preferences by setStatus; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, so a stored playlist
	 * of any age is read; without the extra the limit would be one day.
	 */
	static Intent createLoadIntent(
			final Context context, 
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio157780_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefsKeyPrefix(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) { 
				final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getPrefsKeyPrefix() {
		return PREFS_KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio157780_PlaylistManager() {
		super(Radio157780_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast below finds the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left alone while a save is under way so that the write is not flagged cancelled;
	 * a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (!(PlaylistStatus.SAVING.equals(status))) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending()
						|| playlistLoader.isRunning()) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Load the playlist.
				if ((filename != null) && (!("".equals(filename)))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					// A null or empty filename stops at once with ERROR_LOADING; a null filename
					// is simply left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading because onStartCommand can set these flags while
				// loadPlaylist runs; on cancel any loaded playlist is dropped and currentPlaylist
				// keeps its old value.
				if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast.
							final String broadcastAction = BROADCAST_PLAYLIST_LOADED;
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that the playlist could not be loaded.
						final String broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastAction);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist last set, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came
						// back.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand.
				setStatus(PlaylistStatus.EXPANDING);
				// Taken from the static field; when it is null the branch at the end reports
				// ERROR_EXPANDING with neither filename nor playlist ID.
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					// Expand current playlist.
					final String playlistId = playlist.id;
					final int rFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean resaveAfterExpanding = (!("".equals(filename))) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Early cancel check so that no expander is built after a cancel has already
					// arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] rFiles = resources.getStringArray(rFilesArrayId);
								final String[] rTitles = resources.getStringArray(titlesArrayId);
								final String[] rDescriptions = resources.getStringArray(descriptionsArrayId);
								final String[] rTrackTypes = resources.getStringArray(trackTypesArrayId);
								// The playlist's properties are copied to the expander.
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								newPlaylist = playlistExpander.expand(rFiles, rTitles, rDescriptions, rTrackTypes).build();
							}
						}
					}
					// Checked after expand returns: a cancel that arrives mid-expansion discards
					// newPlaylist even when it was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast goes
							// out and before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Broadcast.
								final String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(broadcastAction);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (resaveAfterExpanding) {
								// The save uses the expanded playlist, which is now also
								// currentPlaylist.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	// Handles cancellation right away, before the queued intents reach onHandleIntent.
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The cancelled flag is never reset on this instance, so any later load or expand it
		// handles reports a cancel status. stopSelf() stops the whole service, which also runs
		// onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, which then reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the stored timestamp is within
	 * maxAgeMillisecs; every other outcome returns null and leaves its reason in status. Example:
	 * with a one-day limit of 86,400,000 ms and a file saved 90,000,000 ms ago, age exceeds the
	 * limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Initialize loader.
		playlistLoader = new PlaylistLoader();
		// Load playlist.
		if (playlistLoader != null) {
			try {
				// now is read before load so that the time spent loading is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// isCancelled is checked here as well as isFailed, so a cancelled loader returns null
				// and no stale or fresh status is set; a failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Only read the playlist if the stored file is not too old.
					final long age = now - playlistLoader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if ((maxAgeMillisecs > 0L) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Return playlist.
		return playlist;
	}
	
	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!("".equals(filename))) {
					setStatus(PlaylistStatus.SAVING);
					// Replaces the loader field, so onDestroy sees this loader, and the SAVING
					// status keeps onDestroy from flagging it cancelled.
					playlistLoader = new PlaylistLoader(playlist);
					if (playlistLoader != null) {
						try {
							playlistLoader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							// Broadcast.
							broadcastPlaylistSaved(filename);
							return;
						} catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the stored preference are updated together, so getStatus and the field agree
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final String broadcastAction = BROADCAST_PLAYLIST_SAVED;
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastAction);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(getPrefsKeyPrefix(), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	// playlistId and filename can be null if there is no current playlist or it is unknown which playlist file is queried.
	private void broadcastError(final String filename, final String playlistId) {
		// The status name comes from the field, so callers set the status first; every caller here
		// calls setStatus just before this.
		final String broadcastAction = BROADCAST_ERROR;
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcastAction);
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored preference, not a live instance, so they answer even when no
	 * service is running, with whatever setStatus stored last.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING));
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus.equals(PlaylistStatus.LOADING) 
				|| currentStatus.equals(PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus.equals(PlaylistStatus.SAVING) 
				|| currentStatus.equals(PlaylistStatus.EXPANDING));
	}
	
}
