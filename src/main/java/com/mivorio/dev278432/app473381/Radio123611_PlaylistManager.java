/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand builds a
 * new playlist from lastPlaylist plus four string-array resources through
 * Playlist.PlaylistExpander, and a save writes lastPlaylist back to a file. Each status change is
 * stored in private SharedPreferences, so the static helpers can read progress from any context.
 * Expand and save depend on lastPlaylist, which only a successful load or expand sets, and cancel
 * requests reach the running loader or expander through onStartCommand on the main thread.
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
import android.text.format.DateUtils;

public class Radio123611_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Every action and broadcast name starts with this prefix; the extra keys use a shorter one
	 * without the Radio123611 segment.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev278432.app473381.Radio123611.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * In-memory copy of the last status given to setStatus; sendError and sendPlaylistNotLoaded
	 * put its name into their broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; holds the loader of the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance; set by a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in onStartCommand and never cleared, so once set, every later intent handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;  //if true then we abort loading, expanding, or saving as soon as possible

	public Radio123611_PlaylistManager() {
		super("Radio123611_PlaylistManager");
	}

	/** creates an intent to load a playlist from the given file and returns it */
	static Intent createLoadIntent(Context context, final String filename)	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio123611_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);  //max age 0 skips the staleness check
		return intent;
	}

	/** loads a playlist from the given file; returns null if it is missing, stale or could not be read */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count towards
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.isFailed()) {
					long creationTime = loader.timestamp;
					long playlistAge = now - creationTime;
					// With the default one-day maxAge of 86,400,000 ms, a file stamped 30 hours
					// ago has an age of 108,000,000 ms and is STALE; a timestamp in the future
					// gives a negative age and is STALE as well.
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built; a stale one leaves playlist null, so
						// onHandleIntent broadcasts NOT_LOADED carrying status STALE.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename fails at once with ERROR_SAVING and no file is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader for writing and kept in the field so a cancel
		// request can reach it; onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio123611_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	/** returns true if passed context is currently trying to expand a playlist. */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** returns true if passed context is currently trying to load or expand a playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** returns true if passed context is currently trying to save or expand a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status from preferences rather than the field, so it works from any context and
	 * still returns the last state after the service has stopped; UNKNOWN when nothing was ever
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio123611.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			stat = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any send method runs; onCreate always precedes onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {  //saving is not interrupted by onDestroy()
			// The loader is cancelled by setting its state directly, the same way onStartCommand
			// does it.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check, so even an empty request moves from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without an explicit max age a load rejects files older than one day (24
			// hours).
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence over the result: even a loaded playlist produces
				// an error broadcast with CANCELLED_LOADING, and lastPlaylist is not replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else {
					if (playlist != null) {
						sendPlaylistLoaded(filename, playlist);
					} else {
						sendPlaylistNotLoaded(filename);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist expandedPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			// Read once into a local, so a later change through setLastPlaylist does not affect
			// this run.
			final Playlist playlist = lastPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each resource ID defaults to 0 when its extra is absent; 0 is not a valid
				// resource, so getStringArray then throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is called and reports ERROR_SAVING; an empty filename skips saving.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before any resources are read, so an early cancel exits without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expander constructor only takes id and title, so the remaining
							// metadata is copied over from the source playlist.
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand wins over any result, as in the load branch.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service, the broadcast and lastPlaylist all get the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						sendPlaylistExpanded(expandedPlaylist);
					}
					// The status then moves on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else {
				// With no lastPlaylist there is nothing to expand, so the error carries neither a
				// filename nor a playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Null when nothing has been loaded or expanded yet, which savePlaylist turns into
			// ERROR_SAVING.
			Playlist playlist = getLastPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel can reach work already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev278432.app473381.Radio123611.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}

	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent reply = new Intent();
			reply.setAction(BROADCAST_PLAYLIST_LOADED);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			// This is the only place a load replaces lastPlaylist, and only for a non-null
			// playlist.
			lastPlaylist = playlist;
			reply.putExtra(EXTRA_FILENAME, filename);
			reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(reply);
		}
	}
	
	private void sendPlaylistNotLoaded(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		reply.putExtra(EXTRA_STATUS, status.name());
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(reply);
	}
	
	private void sendPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent reply = new Intent();
			reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = playlist;
			reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(reply);
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		// The status is always included, but the filename and playlist ID only when known.
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(reply);
	}

}
