/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus twice: in the volatile status field and in private SharedPreferences,
 * so other components can poll progress through the static status helpers. A successful load or
 * expand replaces the static current playlist, which later EXPAND and SAVE requests work on, so
 * those requests need an earlier load or a setCurrentPlaylist call. A CANCEL intent is handled on
 * the main thread in onStartCommand, where it marks the running loader or expander cancelled so
 * the worker reports a CANCELLED status instead of a result.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio265568_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it holds the result of LOAD and EXPAND, is
	 * the input of EXPAND and SAVE, and is also read and replaced through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
	 * (onHandleIntent) both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Load action - Load the specified playlist.
	 * 
	 * @param context Application context.
	 * @param fileName filename of playlist to load.
	 * @return loadIntent
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.LOAD", null, context, Radio265568_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
		// is accepted.
		loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}


	public Radio265568_PlaylistManager() {
		super("Radio265568_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper below sends through this instance, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue it behind the running load or expansion it is meant to stop.
		if ((intent != null) && "com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels any loader or expander that is still
			// running or pending.
			stopSelf();
		}

		// The CANCEL intent is still queued by the base class; onHandleIntent receives it later
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day counts as stale;
				// createLoadIntent always sets 0, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty file name is not loaded; it goes straight to ERROR_LOADING and
				// an error broadcast.
				if ((fileName != null) && (fileName.length() > 0)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// if the process was cancelled while loading, report the cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the current playlist so that later EXPAND and SAVE
							// requests use it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local so that a concurrent setCurrentPlaylist cannot change
				// the source partway through the expansion.
				final Playlist source = currentPlaylist;
				Playlist expanded = null;
				if (source != null) {
					final String sourcePlaylistId = source.id;
					// An absent resource id stays 0, and Resources.getStringArray then throws
					// Resources.NotFoundException.
					final int fileArrayId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleArrayId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descArrayId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeArrayId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty file name keeps saving off even if SAVE_AFTER_EXPANDING is set.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
					}
					// if the process was cancelled before expanding, report the cancellation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// from the main thread.
							expander = new PlaylistExpander(source.id, source.title);
							if (expander != null) {
								final String[] fileArray = res.getStringArray(fileArrayId);
								final String[] titleArray = res.getStringArray(titleArrayId);
								final String[] descriptions = res.getStringArray(descArrayId);
								final String[] typeArray = res.getStringArray(typeArrayId);
								// Metadata is copied from the source so the expanded playlist
								// keeps the description, author, image and genre.
								expander.description = source.description;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.genre = source.genre;
								// The four resource arrays are handed to the expander together,
								// and build() produces a new playlist object.
								expanded = expander.expand(fileArray, titleArray, descriptions, typeArray).build();
							}
						}
					}
					// if the process was cancelled while expanding, report the cancellation
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed to AudioService.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one as current, so a later
							// SAVE writes the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and sends its own
						// PLAYLIST_SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither file
					// name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null current playlist or a null or empty name leads
				// to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.CANCEL".equals(action)) {
				// No need to do anything, this action is processed in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding operation
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load the playlist from the given file.
	 *
	 * @param fileName    Name of the file to load.
	 * @param maxAgeMillisecs Maximum age of the saved playlist; 0 or less accepts any age.
	 * @return Playlist object if successfully loaded and not too old; otherwise null.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL arriving on the main thread can mark this load cancelled.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from the moment loading began.
				final long loadStartTimeMS = System.currentTimeMillis();
				loader.load(Radio265568_PlaylistManager.this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or failed: nothing to return
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: start 100000 ms and saved timestamp 40000 ms give an age of 60000
					// ms, which is within a one-day maximum of 86400000 ms, so the playlist is
					// fresh.
					final long playlistAge = loadStartTimeMS - loader.timestamp;
					// A timestamp later than the start gives a negative age, which also counts as
					// stale; a max age of 0 or less skips the check.
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						// too old - don't return it
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Radio265568_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is passed on to AudioService; a stale, failed or
						// cancelled one is not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException ioe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && ( ! "".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees the saving loader and, during SAVING,
			// does not cancel it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio265568_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field serves this instance's broadcasts; the persisted copy serves the static getters,
	 * which may run without a service instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}


	/**
	 * Reads the persisted status, so it works whether or not the service is running; returns
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		// Equals the SharedPreferences file name used for the status, plus a trailing dot.
		return "com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.";
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was current when the error was sent; the file name and playlist
		// id are added only when they are not null.
		broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist to the given playlist.
	 *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status, so they reflect the last recorded step, even one left
	 * behind by a service that has since stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
