/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread. It
 * records each stage's PlaylistStatus in shared preferences and reports outcomes through local
 * broadcasts. Load reads a file through Playlist.PlaylistLoader, rejects data older than the
 * requested age, and publishes the result in the static currentPlaylist. Expand builds a new
 * playlist from currentPlaylist and four string-array resources, then can save it; save writes
 * currentPlaylist to a named file. A CANCEL intent is acted on in onStartCommand on the main
 * thread: it sets a flag and cancels whichever loader or expander is active, which the worker
 * thread then notices.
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

public class Radio123603_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.CANCEL";
	/**
	 * Default staleness limit of one day (1000 × 60 × 60 × 24 = 86,400,000 ms), used only when a
	 * load intent has no max-age extra; createLoadIntent always puts 0, which turns the age check
	 * off.
	 */
	private static final long MAX_AGE_MILLISECS = (1000L * 60L * 60L * 24L);
	private static final String PACKAGE_PREFIX_LONG = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.";
	/**
	 * Every broadcast action starts with the prefix that getPrefix returns, so receivers can build
	 * the action strings from it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX_LONG + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX_LONG + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX_LONG + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX_LONG + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX_LONG + "broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must match
	 * them exactly as written here.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Names the preferences file that holds the single STATUS entry written by saveStatus and read
	 * by the static status queries.
	 */
	private static String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager";
	
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, so volatile makes each write visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set by a CANCEL intent it stays true for the life of this instance, so any later load
	 * or expand handled by it reports a cancelled status.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it is shared with setPlaylist and getPlaylist callers and outlives any one
	 * service instance within the process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned in onCreate; every broadcast helper relies on it being set before onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Radio123603_PlaylistManager() {
		super("Radio123603_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0 means a cached file is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio123603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}
	
	/**
	 * Returns null when loading was cancelled or failed, when the data is stale, or when
	 * the file is missing or unreadable; the reason is recorded through setStatus.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

		Playlist playlist = null;
		
		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled while load is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// data's age.
			long now = System.currentTimeMillis();
			
			loader.load(this, playlistFilename);
			
			// A cancelled load sets no status here; status stays LOADING, and onHandleIntent
			// detects the cancel through loader.isCancelled.
			if (loader.isCancelled() || loader.isFailed()) {
				//  Loading was cancelled or has failed.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = now - loader.timestamp;
				// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit and the result is STALE; a timestamp in the future
				// (negative age) is also STALE, and a limit of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					//  Cached data is too old.
					setStatus(PlaylistStatus.STALE);
				} else {
					//  Data in cache is fresh.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			// This catch must stay ahead of the IOException one, since FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	public static String getPrefix() {
		
		return PACKAGE_PREFIX_LONG;
		
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus by any instance; it gives
	 * UNKNOWN when nothing is stored, and valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		
		return status;
	}
	
	/**
	 * The next EXPAND or SAVE intent works on whatever playlist is set here.
	 */
	static void setPlaylist(Playlist playlist) {
		
		Radio123603_PlaylistManager.currentPlaylist = playlist;
		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, a null filename or an empty filename ends in ERROR_SAVING plus an error
		// broadcast; otherwise status goes SAVING then SAVED, or back to ERROR_SAVING on an
		// IOException.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wrapping the playlist goes into the shared field; onDestroy leaves it
			// running while status is SAVING, so the write can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field that broadcasts read and also persists the value, so the static queries
	 * see the same stage.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatus(PREF_STATUS, status);
		
	}
	
	private void saveStatus(String category, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(category, status.name());
				// commit writes synchronously; setStatus is only called from onHandleIntent paths,
				// so this blocks the worker thread, not the main thread.
				editor.commit();
			}
		}
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		
	}

	/**
	 * The current status name goes with every error broadcast so receivers can tell which stage
	 * failed; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	static Playlist getPlaylist() {
		
		return currentPlaylist;
		
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so any component with a
	 * context can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) { // don't cancel if saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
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
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra falls back to one day; an explicit 0 disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
			// Cancellation is checked first, so a cancel during the load reports CANCELLED_LOADING
			// even if a playlist came back, and currentPlaylist is left unchanged; an expander
			// cancelled by an earlier request also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			} else if (playlist == null) {
				//  Indicate that the playlist was not loaded, along with the current status.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why nothing was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					//  Broadcast a message to inform that the playlist data is ready.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver that calls getPlaylist gets the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                Playlist newPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                // A missing id defaults to 0, which is not a valid resource id, so getStringArray
                // would throw; all four ids must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistId = playlist.id;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check too; saving then goes ahead and savePlaylist
                // reports ERROR_SAVING.
                if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                } else if (playlist != null) {
	                Resources res = getResources();
	                if (res != null) {
	                	// The expander gets the original's id and title here and its image URL,
	                	// description, genre and author below, before expand runs.
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                	if (expander != null) {
	                		String[] files = res.getStringArray(filesResId);
	                		String[] titles = res.getStringArray(titlesResId);
	                		String[] descriptions = res.getStringArray(descriptionsResId);
	                		String[] types = res.getStringArray(typesResId);
	
	                		expander.imageUrl = playlist.imageUrl;
	                		expander.description = playlist.description;
	                		expander.genre = playlist.genre;
	                		expander.author = playlist.author;
	                		newPlaylist = expander.expand(files, titles, descriptions, types).build();
	                	}
	                }
                }
                
                // A cancel that arrives during expand returns without the EXPANDED broadcast and
                // leaves currentPlaylist as it was.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
                
                if (newPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(newPlaylist);
            		if (newPlaylist != null) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = newPlaylist;
	                	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                	broadcastManager.sendBroadcast(broadcast);
            		}
            		//  Save the expanded playlist if requested.
            		if (saveAfterExpanding) {
	    				// Runs after the EXPANDED broadcast, so the persisted status then moves on
	    				// from EXPANDED to SAVING and SAVED or ERROR_SAVING.
	    				savePlaylist(newPlaylist, filename);
                    }
		        } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else {
            	// No current playlist to expand, so the error broadcast carries neither filename
            	// nor id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            }
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//  Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// This runs on the main thread while another intent may be in progress on the worker
			// thread, so the cancel takes effect at once; super still queues the CANCEL intent,
			// which onHandleIntent ignores.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
