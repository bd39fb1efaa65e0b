/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes a
 * playlist to a file. Each outcome goes out as a local broadcast. LOAD, on success, and EXPAND, on
 * success, replace the static currentPlaylist, which EXPAND and SAVE then work on, so an EXPAND
 * needs an earlier LOAD or setCurrentPlaylist. Every status change is kept in a field and also
 * committed to shared preferences, where the static readStatus helpers read it. CANCEL is acted on
 * in onStartCommand by flagging the live loader and expander, which the worker checks after each
 * step.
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

public class Radio123606_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names; getActionPrefix returns it with "PlaylistManager."
	 * appended.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio123606.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

	/**
	 * The filename of the playlist to load or save.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	/**
	 * Longest acceptable age of a cached playlist, in milliseconds. A playlist which is older than this
	 * won't be accepted.
	 * <p/>
	 * If this extra isn't passed, then a default age of one day will be used. Zero or a negative number
	 * will cause a cached playlist to be accepted regardless of age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The status of the playlist manager when the PLAYLIST_NOT_LOADED was broadcast.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	/**
	 * The res ID of the String array containing all the file names of the tracks in the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The ID of the playlist that's broadcast when it's loaded, or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader most recently made by loadPlaylist or savePlaylist, kept so that a cancel or
	 * onDestroy can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives one service instance; getCurrentPlaylist and setCurrentPlaylist share
	 * it with other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Local broadcast manager - used to broadcast results and errors to receivers in the same app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Radio123606_PlaylistManager() {
		super("Radio123606_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is handled here because IntentService runs queued intents one at a time, so a cancel
	 * would otherwise wait until the running load or expansion had ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, CANCEL included, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread: each action sets a working status, does the work, then sets a
	 * final status and sends exactly one result or error broadcast, plus a save broadcast when
	 * EXPAND also saves.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int
				// before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of the three sources wins over the result, so even a
					// playlist that loaded is dropped and CANCELLED_LOADING reported.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_FILENAME, filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(newIntent);
							}
						} else {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status as left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING),
							// so receivers can tell why nothing loaded.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion works on one playlist even if the static is
				// replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four IDs must name string-array resources; the default 0 is not a valid
					// resource ID and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets the flag through, and savePlaylist then reports
					// ERROR_SAVING; an empty one turns saving off.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so that a CANCEL arriving in
							// onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata the resource arrays don't carry is copied from the
								// loaded playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.repeatMode = playlist.repeatMode;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE writes the expanded
							// one.
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(newIntent);
						}
						// Happens after the EXPANDED broadcast; savePlaylist sends its own SAVED
						// or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND with no current playlist reports an error carrying neither filename
					// nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand, through the `cancelled` instance variable.
			}
		}
	}

	/**
	 * Success returns early after broadcasting SAVED; every other path, including an IOException,
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy targets this save's
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS always carries the current status; filename and playlist ID are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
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

	/**
	 * Returns a playlist only when it loads without failure or cancel and its age passes;
	 * otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load. With the default maxAgeMillisecs of
				// 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds the limit and the
				// result is STALE; a timestamp after the start gives a negative age, which is
				// rejected unless maxAgeMillisecs is 0 or less.
				final long startMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = startMillisecs - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load here, before the caller's cancellation
						// check.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					// A loader that failed without throwing records ERROR_LOADING and the method
					// then returns null; a cancelled one is recorded by the caller.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, as FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	/**
	 * Saves a specific key-status association.
	 * @param key
	 *            the key to use.
	 * @param status
	 *            the status to save.
	 */
	private void saveStatusPref(final String key, final PlaylistStatus status) {
		// This file name must match the one readStatus uses.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the field, so it can be called without a service
	 * instance and shows the last status set even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Radio123606.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored string that is not a
			// PlaylistStatus name; only saveStatusPref writes this key.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the current playlist which this component holds a reference to.
	 *
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes the load accept a cached playlist of any age.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent newIntent = new Intent(ACTION_LOAD, null, context, Radio123606_PlaylistManager.class);
		newIntent.putExtra(Radio123606_PlaylistManager.EXTRA_FILENAME, filename);
		newIntent.putExtra(Radio123606_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The expander is cancelled whatever the status, while a loader is spared during SAVING.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
