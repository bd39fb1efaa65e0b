/*
 * Runs playlist work on an IntentService worker thread, one request at a time, and reports each
 * outcome as a local broadcast. The work is loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it. Every state change goes through setStatus,
 * which keeps a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * query helpers can check progress without a service instance. A loaded or expanded playlist is
 * stored in a static field shared across the package and is also handed to AudioService.
 * Cancellation arrives through onStartCommand on the calling thread, and the worker honours it
 * through cancelRequested and the loader's and expander's cancelled states.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio124558_PlaylistManager extends IntentService {

	/**
	 * Names the SharedPreferences file that holds the status, and is also the base of every action
	 * and broadcast name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio124558.PlaylistManager";

	/**
	 * All request actions and result broadcasts share this prefix, so a receiver can match them by
	 * it.
	 */
	private static final String ACTIONPREFIX = PREFERENCES_NAME + '.';

	// Intent extras use a prefix without the component number.
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";

	private static final String BROADCAST_ACTION_ERROR = ACTIONPREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTIONPREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_FILES_RESID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * The only preference key written; readStatus and the is... helpers read it back.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;

	/**
	 * The broadcast helpers send this field as EXTRA_STATUS, so setStatus must run before the
	 * matching broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Sets max age to 0, which turns off the age check in loadPlaylist, so any file that is read
	 * successfully is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio124558_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	public Radio124558_PlaylistManager() {
		super("Radio124558_PlaylistManager");
	}

	/**
	 * commit() writes synchronously, so a readStatus on another thread right afterwards sees the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key was never written; otherwise it maps the stored enum name back
	 * to a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper application) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = application.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Replaced just before a LOADED or EXPANDED broadcast goes out, so a receiver calling
	 * getCurrentPlaylist already sees the new playlist.
	 */
	private static Playlist currentPlaylist;

	// package-private
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// package-private
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the status ends as FRESH; it returns null when the file is
	 * missing, fails, is cancelled or is out of age, and the status tells which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		// Stored in the field rather than a local, so a cancel from onStartCommand or onDestroy
		// can mark this loader while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {

				long nowMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					// dt is measured against the time taken before load(), so time spent loading
					// the file does not count toward its age.
					long dt = nowMillisecs - playlistLoader.timestamp;
					// Example: with max age 86,400,000 and a file stamped 3,600,000 ms before now,
					// dt is 3,600,000 and the file is FRESH; a stamp two days old or later than
					// now gives STALE.
					if (maxAgeMillisecs > 0
							&& (dt < 0 || dt > maxAgeMillisecs)) {
						// Too young (future?) or too old (past?).
						setStatus(PlaylistStatus.STALE);
					} else { 

						newPlaylist = playlistLoader.getPlaylist(this);

						// Mark it ready.
						setStatus(PlaylistStatus.FRESH);

						// Inform AudioService of the newly loaded playlist.
						AudioService.onPlaylistLoaded(newPlaylist);

					}
				}

			} catch (FileNotFoundException e1) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Any failure ends in ERROR_SAVING and an error broadcast with the filename, which may be
	 * null. Failures are a null playlist, a null or empty filename, or an IOException. Success
	 * sends SAVED.
	 */
	private void savePlaylist(Playlist currentPlaylist, String outputFilename) {
		boolean saved = false;

		if (currentPlaylist != null && outputFilename != null
				&& !"".equals(outputFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a new loader, which replaces any loader left from an earlier
			// load.
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, outputFilename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFilename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone, so destroying the service does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/*
	 * Runs on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its in-progress status first, so the static helpers report LOADING,
		// EXPANDING or SAVING while the work runs.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Each negated test means "exists and is cancelled", so the result counts as
					// cancelled if the flag is set or either worker object reports cancellation.
					if (cancelRequested
							|| !(playlistLoader == null || !playlistLoader
									.isCancelled())
							|| !(playlistExpander == null || !playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result without cancellation still gets a NOT_LOADED broadcast,
						// whose status extra tells NOT_FOUND, STALE and ERROR_LOADING apart.
						if (newPlaylist != null)
							broadcastPlaylistLoaded(filename, newPlaylist);
						else
							broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once from the static field, so a concurrent setCurrentPlaylist cannot
				// change the source partway through expanding.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist newPlaylist = null;
					final String playlistId = sourcePlaylist.id;
					// The IDs default to 0, which names no resource, and getStringArray throws
					// Resources.NotFoundException for an invalid ID, so all four extras must be
					// supplied.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off even if the extra asks for it; a null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(filename) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel arriving on the main thread can stop
							// expand() partway.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Take these from sourcePlaylist
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.genre = sourcePlaylist.genre;

								newPlaylist = playlistExpander.expand(files, titles,
														descriptions,
														trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is discarded.
					if (!(playlistExpander == null || !playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Inform AudioService of the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
							broadcastPlaylistExpanded(newPlaylist);
						// Saving runs after the EXPANDED broadcast, so listeners hear about the
						// expansion even if the save fails.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null current playlist or filename
				// by reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Either identifier may be null, and its extra is then left out; the status extra always
	 * carries the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(result);
	}

	private void broadcastPlaylistLoaded(String filename,
			Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before sendBroadcast, so receivers reading
			// getCurrentPlaylist get this playlist.
			currentPlaylist = newPlaylist;
			result.putExtra(EXTRA_FILENAME, filename);
			result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent result = new Intent();
			result.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(result);

		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * An ACTION_CANCEL arrives here rather than waiting for the worker thread: it marks the loader
	 * cancelled and stops the expander, then stops the service.
	 * Any other request is passed along to our parent (which will in turn call onHandleIntent). 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, a cancel included, still goes to the superclass to be queued; a queued
		// CANCEL does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the persisted status, so any component with a context can query it
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper application) {
		return readStatus(application) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper application) {
		PlaylistStatus status = readStatus(application);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
