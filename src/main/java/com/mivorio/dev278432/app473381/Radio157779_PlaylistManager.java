/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. The loaded or expanded playlist
 * lives in the static lastPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * call has to come before them. Progress is kept both in the volatile status field and in shared
 * preferences, so the static isLoading, isExpanding and getStatus helpers can answer from any
 * context without a service instance. CANCEL is handled in onStartCommand on the main thread: it
 * sets a flag and cancels the live loader or expander, which the worker checks after its work
 * returns. AudioService is told about each fresh load and each expansion.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio157779_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process receive them.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR				= getActionPrefix() + "broadcast.ERROR";

	/**
	 * Filename to load/save the playlist to/from.
	 */
	public static final String	EXTRA_FILENAME				= getExtraPrefix() + "FILENAME";
	/** Max age of loaded playlist in milli-seconds */
	public static final String	EXTRA_MAX_AGE_MILLISECS		= getExtraPrefix() + "MAX_AGE_MILLISECS";
	/**
	 * Playlist ID. This is the ID of the playlist that has been loaded or
	 * expanded.
	 */
	public static final String	EXTRA_PLAYLIST_ID			= getExtraPrefix() + "PLAYLIST_ID";
	/**
	 * Playlist status. This is the current state of the playlist manager
	 */
	public static final String	EXTRA_STATUS				= getExtraPrefix() + "STATUS";
	public static final String	EXTRA_FILES_RES_ID			= getExtraPrefix() + "FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID			= getExtraPrefix() + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= getExtraPrefix() + "TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= getExtraPrefix() + "SAVE_AFTER_EXPANDING";

	/**
	 * The action prefix without its trailing dot, used as the shared preferences file name for the
	 * persisted status.
	 */
	public static final String			PREFS						= getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public static final String			KEY_STATUS					= "STATUS";
	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistLoader		playlistLoader;
	private volatile PlaylistExpander	playlistExpander;
	private volatile PlaylistStatus		status						= PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist				lastPlaylist;
	/**
	 * Only onStartCommand sets this and nothing in this class clears it, so after a CANCEL every
	 * later LOAD or EXPAND handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean			cancelled;
	private LocalBroadcastManager		localBroadcastManager;

	public Radio157779_PlaylistManager() {
		super("Radio157779_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio157779.PlaylistManager.";
	}

	private static String getExtraPrefix() {
		return "com.mivorio.dev278432.app473381.PlaylistManager.extra.";
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the status persisted by saveStatus, so it reflects the last state written by any
	 * instance; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// restore saved state
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so its file is still written; the expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every branch sets a status first, so the persisted state and any broadcast carry the current
	 * step.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result: even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(Radio157779_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}

						} else {
							// Playlist could not be loaded, so notify listeners
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each extra names a string-array resource; the four arrays are passed to the
					// expander together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving only happens when the caller asks for it and the filename is not the
					// empty string.
					final boolean saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Author, image URL, description and genre are copied from the current
							// playlist, so the expanded playlist keeps its metadata.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a null result, so a cancelled run is never
					// reported as ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// We've been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the playlist expanded
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later SAVE writes the expanded
							// playlist rather than the original one.
							lastPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION.CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION.CANCEL.equals(action)) {
				cancelled = true;
				// Interrupt the current task
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The superclass still queues the intent; for CANCEL the worker then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when loading succeeded and its saved timestamp is within the age
	 * limit; every other path returns null and records why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus stat = null;
			try {
				// Taken before loading so the time spent reading the file does not count towards
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Check the playlist has an acceptable age
					long age = now - playlistLoader.timestamp;
					// A limit of zero or less disables the check. Example: limit 86,400,000 and a
					// timestamp 7,200,000 ms before now gives an age of 7,200,000, which is
					// accepted as FRESH; a timestamp ahead of now gives a negative age and is
					// treated as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// update the service with the playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					stat = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fileNotFoundException) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioException) {
				ioException.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			// Exceptions and a failed load override the status; a cancelled load leaves LOADING in
			// place and returns null.
			if (stat != null) {
				setStatus(stat);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, while the
			// status is SAVING, leaves it running.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast, so receivers that call getStatus see
					// the final state.
					broadcastPlaylistSaved(filename);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and the preference together so the in-process value and the persisted
	 * value agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Remember the status for later
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Remember the status for later
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell a cancellation, a missing file and a
	 * failed save apart; filename and playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Intent actions accepted by onHandleIntent and onStartCommand.
	 */
	public interface ACTION {
		public static final String	LOAD	= getActionPrefix() + "action.LOAD";
		public static final String	EXPAND	= getActionPrefix() + "action.EXPAND";
		public static final String	SAVE	= getActionPrefix() + "action.SAVE";
		public static final String	CANCEL	= getActionPrefix() + "action.CANCEL";
	}

	/**
	 * Holds the same key strings as the EXTRA_ constants above, so an extra put under one can be
	 * read under the other.
	 */
	public interface EXTRA {
		/**
		 * Filename to load the playlist to/from.
		 */
		public static final String	FILENAME				= getExtraPrefix() + "FILENAME";
		/** Max age of loaded playlist in milli-seconds */
		public static final String	MAX_AGE_MILLISECS		= getExtraPrefix() + "MAX_AGE_MILLISECS";
		/**
		 * Playlist ID. This is the ID of the playlist that has been loaded or
		 * expanded.
		 */
		public static final String	PLAYLIST_ID				= getExtraPrefix() + "PLAYLIST_ID";
		/**
		 * Playlist status. This is the current state of the playlist manager
		 */
		public static final String	STATUS					= getExtraPrefix() + "STATUS";
		public static final String	FILES_RES_ID			= getExtraPrefix() + "FILES_RES_ID";
		public static final String	TITLES_RES_ID			= getExtraPrefix() + "TITLES_RES_ID";
		public static final String	DESCRIPTIONS_RES_ID		= getExtraPrefix() + "DESCRIPTIONS_RES_ID";
		public static final String	TRACK_TYPES_RES_ID		= getExtraPrefix() + "TRACK_TYPES_RES_ID";
		public static final String	SAVE_AFTER_EXPANDING	= getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	}

	/**
	 * Passes a max age of 0, which turns off the age check, so any stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio157779_PlaylistManager.ACTION.LOAD, null, context,
				Radio157779_PlaylistManager.class);
		intent.putExtra(Radio157779_PlaylistManager.EXTRA.FILENAME, filename);
		intent.putExtra(Radio157779_PlaylistManager.EXTRA.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
}
