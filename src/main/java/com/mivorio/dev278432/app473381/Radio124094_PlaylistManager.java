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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, reporting each
 * outcome through local broadcasts and a status persisted in shared preferences.
 */
public class Radio124094_PlaylistManager extends IntentService {
	/**
	 * The FILENAME extra field for the LOAD, EXPAND and SAVE actions.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	/**
	 * The MAX_AGE extra field for the LOAD action.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The FILES_RES_ID extra field for the EXPAND action.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The TITLES_RES_ID extra field for the EXPAND action.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The DESCRIPTIONS_RES_ID extra field for the EXPAND action.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The TRACK_TYPES_RES_ID extra field for the EXPAND action.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The SAVE_AFTER_EXPANDING extra field for the EXPAND action.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The STATUS extra field for the ERROR and PLAYLIST_NOT_LOADED broadcast actions.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	/**
	 * The PLAYLIST_ID extra field for the PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcast actions.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The LOAD action.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.LOAD";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
	 * intent is accepted however old its file is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio124094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Must stay a long; getLongExtra would not read an int extra and would fall back to the
		// one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The EXPAND action.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.EXPAND";

	/**
	 * The SAVE action.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.SAVE";

	/**
	 * The CANCEL action.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.action.CANCEL";

	/**
	 * The PLAYLIST_LOADED broadcast action.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * The PLAYLIST_NOT_LOADED broadcast action.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The PLAYLIST_EXPANDED broadcast action.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The PLAYLIST_SAVED broadcast action.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The ERROR broadcast action.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.broadcast.ERROR";

	/**
	 * The prefix shared by the action and broadcast names of this service.
	 */
	public static String getActionPrefix() {
		// Matches the action and broadcast constants up to their last segment, so receivers can
		// test a name with startsWith against this prefix.
		return "com.mivorio.dev278432.app473381.Radio124094.PlaylistManager.";
	}

	/**
	 * This is the play list that has been loaded and/or expanded.
	 * It stays accessible until another list is loaded or expanded.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Set the play list that is held by this manager.
	 * @param playlist The play list to hold.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// Static, so the held playlist outlives each service instance and is shared by every
		// caller in the process.
		loadedPlaylist = playlist;
	}

	/**
	 * Get the play list that was loaded and/or expanded by this manager.
	 * @return The play list that was loaded and/or expanded by this manager,
	 *         or <code>null</code> if none is held yet.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Set to true when a cancellation request is received.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Read on the main thread in onDestroy while the worker thread writes it, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create an object which is ready to perform its work.
	 */
	public Radio124094_PlaylistManager() {
		super("Radio124094_PlaylistManager");
	}

	/**
	 * Do all the work for the LOAD, EXPAND and SAVE actions.
	 * A <code>null</code> <code>Intent</code> or an unknown action is ignored.
	 * @param intent The <code>Intent</code> that triggered this execution.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default works out as 86,400,000 ms, one day, and applies only when the extra is
			// absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// An empty or missing filename is reported as a loading error, and that error
			// broadcast carries no filename.
			if ((null == filename) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			// A cancel that arrives during the load still wins, even when a playlist came back.
			if (cancelRequested) {
				// Load operation cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A loader marked CANCELLED by onDestroy or a cancel request ends in the finished
			// state, so it is reported as a cancelled load.
			if (null != loader) {
				// The loader reports that loading has been aborted.
				if (loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			if ((null != expander) && (expander.isCancelled())) {
				// Expansion has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached on failure, staleness or a missing file; the STATUS extra says which one
			// applied.
			if (null == loadedPlaylist) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			if (null != loadedPlaylist) {
				Intent callbackIntent = new Intent();
				callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is replaced only after the cancel checks, so a cancelled load
				// keeps the previously held playlist.
				Radio124094_PlaylistManager.loadedPlaylist = loadedPlaylist;
				callbackIntent.putExtra(EXTRA_FILENAME, filename);
				callbackIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(callbackIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			// Captured before expansion so the error broadcasts below still name the playlist that
			// was being expanded.
			final String playlistId = ((loadedPlaylist != null) ? loadedPlaylist.id : "");
			if (null == loadedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With an empty filename, saving is never done; a missing filename still lets
			// SAVE_AFTER_EXPANDING through, and savePlaylist then reports the error.
			final boolean saveAfterExpanding =
				("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelRequested) {
				// Expansion cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				// Create an expander that fills the play list from the resource arrays.
				Resources resources = getResources();
				if (null == resources) {
					expandedPlaylist = null;
				} else {
					expander =
						new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (null != expander) {
						// Every resource id must be valid; a missing extra defaults to 0, and
						// getStringArray throws on it.
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.imageUrl = loadedPlaylist.imageUrl;
						expander.genre = loadedPlaylist.genre;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expansion, since a cancel can arrive while expandWith is running.
			if ((null != expander) && (expander.isCancelled())) {
				// Expansion has been cancelled. Return now.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passed the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent callbackIntent = new Intent();
					callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio124094_PlaylistManager.loadedPlaylist = expandedPlaylist;
					callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(callbackIntent);
				}
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so listeners can see the expanded
					// playlist before it is written.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getLoadedPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand(), but after that,
			// there's nothing to do.
		}
	}

	/**
	 * Save the given play list to the given file.
	 * @param playlist The play list to be saved.
	 * @param filename Where to put the saved play list.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Must come before save starts, because onDestroy skips cancelling the loader while the
		// status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Parse the given file at the given location, giving up if the file
	 * is too old.
	 * @param filename the file to examine.
	 * @param maxAge the maximum age of the file, in milliseconds.
	 * @return <code>null</code> if loading the play list fails, or is
	 *         stopped. Otherwise the loaded play list.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new PlaylistLoader();
		if (null == loader) {
			return null;
		}
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				// Loading has either been aborted, or failed.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// The loader's startTime is compared with this call's start time; a negative age is
			// treated as stale, like one over maxAge.
			long age = startTime - loader.timestamp;
			// maxAge of 0 or less disables the check.
			if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
				// The loaded file is too old to be used.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Set the status of playlist processing.
	 * @param newStatus The new status value, which is also persisted
	 *                  to shared preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit writes synchronously, so other components calling readStatus see the new value as
		// soon as this returns.
		this.status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	/**
	 * Broadcast the fact that the given file has been successfully saved.
	 * @param filename the file that was successfully saved.
	 */
	private void broadcastSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	/**
	 * Persist the given status to shared preferences.
	 * @param key The shared preferences key for which to persist the status.
	 * @param status The status to be persisted.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read the current status from shared preferences.
	 * @param context The context to use for reading the status.
	 * @return The status that was read, or {@link com.mivorio.dev278432.app473381.PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		String defaultStatusName = defaultStatus.name();
		PlaylistStatus status = defaultStatus;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio124094.PlaylistManager", MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(key))) {
			String statusName = prefs.getString(key, defaultStatusName);
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Broadcast that an error has occurred.
	 * @param filename The file that was being loaded, saved, or
	 *                 expanded to, when the error occurred.
	 * @param playlistId The play list that was being loaded, saved, or
	 *                   expanded when the error occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status first and broadcastError
		// reports it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (null != playlistId) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any loading or expanding that is still under way.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to run so the file is not left half-written.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && ((loader.isRunning()) || (loader.isPending()))) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * On a cancellation request, set the "cancelRequested" field, cancel
	 * the loader and expander, and stop this service.
	 * @param intent the Intent that was passed in.
	 * @param flags Passed on to the parent.
	 * @param startId Passed on to the parent.
	 * @return The result of letting our parent do its work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			// Handled here, not in onHandleIntent, because the worker thread runs intents one at a
			// time and would only see CANCEL after the current job.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return <code>true</code> if loading or expanding is in progress,
	 *         or <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return <code>true</code> if expanding is in progress,
	 *         or <code>false</code> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return <code>true</code> if saving or expanding is in progress,
	 *         or <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
}
