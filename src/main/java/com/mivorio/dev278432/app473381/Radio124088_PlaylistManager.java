/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in a private SharedPreferences file, so the static query methods can read
 * progress from any context without a reference to the service. A successful load or expansion
 * publishes its playlist through the static currentPlaylist, which expand and save then take as
 * their input, so a playlist must be loaded or set before either runs. Cancel requests arrive
 * through onStartCommand on the main thread and mark the loader and expander that the worker is
 * using.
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

public class Radio124088_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus, and broadcasts copy its name into EXTRA_STATUS, so
	 * setStatus must run before any broadcast call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a stopped service instance and is visible to
	 * getCurrentPlaylist callers; the expand and save branches read their input from here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save so that a cancel or onDestroy can mark it;
	 * savePlaylist replaces it as well.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest expansion so that a cancel or onDestroy can stop it; the
	 * load branch also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	private static final String PACKAGE_NAME = "com.mivorio.dev278432.app473381";

	public Radio124088_PlaylistManager() {
		super("Radio124088_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so any readable playlist counts
	 * as fresh.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124088_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status instead of the field, so it works without a running service;
	 * returns UNKNOWN if no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Covers SAVING and EXPANDING but not LOADING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that the
	 * worker thread is already doing; the intent still goes to super, and onHandleIntent ignores
	 * it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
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

	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress; a running save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so status readers see progress even
				// for a request that is rejected at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// buildLoadIntent always passes 0, so this default of 86,400,000 ms applies only
				// to intents built elsewhere.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three signals turns the result into CANCELLED_LOADING, even if a
					// playlist was read; the expander checked here may be left over from an
					// earlier expansion.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(filename, null); 
					} else if (playlist != null) {
						// We're successfully loaded.
						setCurrentPlaylist(playlist);
						broadcastLoaded(filename, playlist.id, true);
					} else {
						// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and broadcastLoaded sends it so receivers can tell why.
						broadcastLoaded(filename, null, false);  
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Radio124088_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived earlier is caught here, before any resources are read
					// or an expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id); 
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander starts from the current playlist's id and title and
							// copies its description, image, author and genre, so only the track
							// arrays come from resources.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title); 
							if (expander != null) {
								String[] playlistFiles = resources.getStringArray(playlistFilesId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesId);
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.genre = currentPlaylist.genre;
								// The four arrays go to expand, and the result is built into a new
								// playlist object.
								playlist = expander.expand(playlistFiles, playlistTitles, 
										playlistDescriptions, playlistTrackTypes).build();
							}
						} 
					}
					
					// Cancellation wins over a built playlist, as it does in the load branch.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); 
					} else if (playlist != null) {
						// EXPANDED is stored and AudioService is told before currentPlaylist is
						// replaced and the EXPANDED broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						// This is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							broadcastExpanded(playlist.id);
						}
						// Saving runs inside the same intent, so the status moves on from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING, and the SAVED broadcast
						// follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist =  Radio124088_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME); // may be null
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the status ends at FRESH. Example: with a max age of 86,400,000
	 * ms and a timestamp 2 hours before the start, the age is 7,200,000, so the result is FRESH. A
	 * timestamp after the start gives a negative age, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, so the time spent reading the file
				// doesn't count.
				final long loadStartedTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that was cancelled without failing skips both branches and leaves the
				// status at LOADING; the caller's cancel check then overrides it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAge = loadStartedTime - loader.timestamp;
					if (playlistMaxAgeMilliseconds <= 0L // no max age given
						|| (playlistAge >= 0L && playlistAge <= playlistMaxAgeMilliseconds)) {
						// only show playlists that haven't expired 
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND and not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader and writes it to the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel marks this saver, while onDestroy
			// leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/*
	 * Broadcast whether a playlist has been loaded.
	 */
	private void broadcastLoaded(String filename, String playlistId, boolean loaded) {
		Intent broadcast = new Intent();
		// A successful load carries the playlist id; a failed one carries the status name instead.
		if (loaded) {
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} else {
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastExpanded(String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status name is always included; the filename and id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The field and the preference are updated together, and commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(STATUS, newStatus);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast action: Playlist Manager loaded a playlist without error.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Radio124088.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	
	/**
	 * Broadcast action: Playlist Manager failed to load a playlist
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio124088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action: Playlist Manager saved a playlist without error
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Radio124088.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action: Playlist Manager expanded a playlist successfully
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio124088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action: Playlist Manager encountered an error/exception managing the playlist 
	 */
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Radio124088.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Command: Load the playlist from the file named by EXTRA_FILENAME.
	 * 
	 * EXTRA_MAX_AGE: the maximum age of the playlist in milliseconds. 
	 * If this parameter is not present, the default is one day. 
	 * If it is less than or equal to 0, any playlist loaded is not treated as stale. 
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Radio124088.PlaylistManager.action.LOAD";
	
	/**
	 * Command: Expand the current playlist with the tracks from the string array resources
	 * given by the *_RES_ID extras, optionally saving it afterwards.
	 */
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio124088.PlaylistManager.action.EXPAND";
	
	/**
	 * Command: Intent is assumed to contain an extra corresponding to EXTRA_FILENAME. 
	 */
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Radio124088.PlaylistManager.action.SAVE";
	
	/**
	 * Command: Cancel the current load or expansion.
	 */
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio124088.PlaylistManager.action.CANCEL";
	
	// Parameters: used in the Intent to issue one of the commands
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	/**
	 * Each *_RES_ID extra carries a string-array resource id that the expand branch reads.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Names the preferences file that holds the STATUS key; getPrefix returns it with a trailing
	 * dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME + ".Radio124088.PlaylistManager";
	public static final String STATUS = "STATUS";
}
