/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can read it through getStatus and the is... helpers. onHandleIntent dispatches
 * on the action. A load goes through loadPlaylist. An expand builds a new playlist from four
 * string-array resources and may then call savePlaylist. A save writes the static currentPlaylist.
 * Outcomes go out as local broadcasts carrying the status name, filename or playlist id. Cancel
 * requests are caught in onStartCommand on the main thread, which sets flags the worker checks
 * between steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124561_PlaylistManager extends IntentService {

	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.CANCEL";

	/**
	 * Load request; it carries a filename and a maximum age in milliseconds.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";	

	/**
	 * Expand request; its extras are resource ids of string arrays that are read with
	 * getStringArray, plus an optional filename and save flag.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.action.SAVE";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process see
	 * them.
	 */
	private static final String ACTION_ERROR = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
		
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Name of the SharedPreferences file holding the status, and with a dot appended the prefix
	 * returned by getKeyPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio124561.PlaylistManager";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; replaced by setCurrentPlaylist and by the
	 * loaded and expanded broadcast helpers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio124561_PlaylistManager() {
		super("Radio124561_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Radio124561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus latest = getStatus(context);
		return latest == PlaylistStatus.SAVING
				|| latest == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus latest = getStatus(context);
		return latest == PlaylistStatus.LOADING
				|| latest == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context even when the
	 * service is not running; returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough, otherwise null with
	 * NOT_FOUND, STALE or ERROR_LOADING set; a cancelled load sets no status here and leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// With a one-day limit (86,400,000 ms), a file stamped two hours earlier
						// has age 7,200,000 and is FRESH. A timestamp in the future gives a
						// negative age and is STALE unless the limit is 0 or less.
						long timeSinceLastMod = now - loader.timestamp;
						if (maxAgeMillis <= 0 || (timeSinceLastMod >= 0
								&& timeSinceLastMod <= maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
	
	/**
	 * An empty filename or null playlist falls through to ERROR_SAVING with an error broadcast;
	 * success returns early so that code is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut off midway; a load is cancelled by
		// setting the loader state directly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// Set before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked before the result because a cancelled loader returns null without setting a
			// status; the cancelled flag also covers a cancel that arrived while no loader
			// existed.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);				
			}
			else {
				// Status here is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist set,
				// and the broadcast carries it.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept so error broadcasts name the playlist that was being expanded.
			String beforeExpansionId = playlist.id;
			
			Playlist expandedPlaylist = null;
			// Missing extras default to 0, which is still passed to getStringArray, so callers
			// supply all four ids.
			int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
					if (expander != null) {
						String[] fileNames = resources.getStringArray(fileNamesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Metadata not given to the constructor is copied across so the expanded
						// playlist keeps it.
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.genre = playlist.genre;
						expandedPlaylist = expander.expand(fileNames,
								titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked before the result because cancel() during build leaves the expander cancelled
			// even if a playlist came back.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
				broadcastError(null, beforeExpansionId);				
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the broadcast then makes the expanded playlist
				// current; an optional save moves the status on to SAVED or ERROR_SAVING.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, beforeExpansionId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again itself when its inputs are valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
 		}
		else if (ACTION_CANCEL.equals(action)) {
			
			// handled in onStartCommand
			
		}
	}
	
	/**
	 * The field feeds the broadcasts and onDestroy; the preference feeds getStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_KEY_STATUS, status);
	}
	
	/**
	 * The status name sent is the field at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before receivers are told, so a receiver calling
			// getCurrentPlaylist sees the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out.
				ed.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * still in progress; the cancel intent is still passed on and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
}
