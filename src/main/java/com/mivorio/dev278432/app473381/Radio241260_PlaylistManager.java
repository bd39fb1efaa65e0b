/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager. Each status change goes
 * through updateStatus, which sets the volatile status field and commits its name to
 * SharedPreferences, so the static getStatus helpers can answer from any component even when the
 * service is not running. The static currentPlaylist links the requests: a load sets it, an expand
 * reads it as its source and replaces it, and a save writes it to a file. A cancel request is
 * caught in onStartCommand on the main thread and stops whichever loader or expander the worker is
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
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService automatically handles asynchronous requests on a separate handler thread. 
public class Radio241260_PlaylistManager extends IntentService{
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcasts carry its name so receivers learn which outcome occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save, so onStartCommand and onDestroy cancel whichever loader
	 * is current by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel request sets this, it stays true for this service instance, so any later load
	 * reports CANCELLED_LOADING and any later expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast methods can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	public Radio241260_PlaylistManager() {
		super("Radio241260_PlaylistManager");
	}

	// Intent extras 
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Intent actions 
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast Intent actions 
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	protected static final String PREFS_NAME_FOR_PLAYLIST_MANAGER = "com.mivorio.dev278432.app473381.Radio241260.PlaylistManager";
	private static final String PREFS_KEY_FOR_STATUS = "STATUS";

	// Helper method to create an Intent to start this service with the ACTION_LOAD action. 
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit class target delivers the intent to this service; the 0L max age overrides
    	// the one-day default in onHandleIntent, so a saved playlist of any age is accepted.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio241260_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	// Returns null if unable to load; otherwise returns a valid Playlist 
	// A maxAgeMillis of 0 accepts a saved playlist of any age; otherwise a playlist 
	// older than maxAgeMillis is reported as stale and not returned
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel arriving on the main thread can reach
		// this loader while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeSinceLastPlaylistUpdate = now - loader.timestamp;
					// Example: timestamp 1000, now 5000, max age 3000 gives age 4000, which is
					// over 3000, so STALE; a negative age, from a timestamp later than now, is
					// stale too.
					if (maxAgeMillis > 0 && (timeSinceLastPlaylistUpdate < 0 || timeSinceLastPlaylistUpdate > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio241260.PlaylistManager.";
	}

	//
	// Static methods intended for use by other components to manage this service
	//	
	
	// Return the latest status, or PlaylistStatus.UNKNOWN if not saved in prefs,
	// which will only occur if the service has never been run before 
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_FOR_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_FOR_STATUS)) {
			// Round-trips with saveStatusToPrefs, which stores the enum name.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_FOR_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the field, so callers need no running
		// service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//
	// Service lifecycle methods
	// 
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Get a reference to the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading unless a save is under way, and cancel any expanding
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	//
	// Process requests to handle specific actions 
	//	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// Without the extra the limit is one day; createLoadIntent always supplies 0,
				// which turns the age check off.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over the load result, so a cancelled request
					// never broadcasts PLAYLIST_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Unable to load playlist--inform the creator
				        Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_STATUS, status.name());
						localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this app. 
						broadcastManager.sendBroadcast(localIntent);
					} else {
						if (playlist != null) {
							
					        // Create a new Intent object
					        Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_FILENAME, filename);
							localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcasts the Intent to receivers in this app. 
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already set by a load or setCurrentPlaylist; without
                // one the request ends with ERROR_EXPANDING and an error broadcast with no
                // filename or id.
                Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
	                final String playlistId = sourcePlaylist.id;
	                // The caller must supply all four array resource ids; the four arrays are
	                // passed side by side to expand.
	                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "" gives false whatever the flag; a null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// A cancel that arrived before expansion began ends the request here without
					// building anything.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel on the main thread can stop this
							// expansion; the source's author, description, image and genre are
							// copied onto it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesId);
								String[] trackTitles = res.getStringArray(titlesId);
								String[] trackDescriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.author = sourcePlaylist.author; 
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							} else 
								playlist = null;
						} else 
							playlist = null;
					}
						
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// The listener receives the expanded playlist, and currentPlaylist is
						// replaced by the same one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							
					        // Create a new Intent object
					        Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcasts the Intent to receivers in this app. 
							broadcastManager.sendBroadcast(localIntent);
						}
						// Saving follows the EXPANDED broadcast on the same worker thread, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
		// loader or expander the worker is still running; the intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	    
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename fails before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Placed in the shared field so onDestroy can see it; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}
	
	//
	// Status-related methods
	// 
	private void updateStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and the preference feeds the static status queries, so
		// both are updated together.
		this.status = status;
		saveStatusToPrefs(PREFS_KEY_FOR_STATUS, status);
	}
	
	//
	// Methods to broadcast events to interested receivers
	// 
	private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	// Generic error message for receivers to react to
	private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed; filename and playlist id are
		// added only when known.
		localIntent.putExtra(Radio241260_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	//
	// Methods to save and restore SharedPreferences
	//	
	private void saveStatusToPrefs(String key, PlaylistStatus status) {

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME_FOR_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

}
