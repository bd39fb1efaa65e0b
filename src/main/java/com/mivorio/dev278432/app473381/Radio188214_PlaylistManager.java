/*
 * Runs playlist loading, expanding and saving as queued background work: a caller starts the
 * service with a LOAD, EXPAND, SAVE or CANCEL intent and listens for local broadcasts carrying the
 * result. onHandleIntent handles one intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread and reach into the same volatile loader, expander and cancelled
 * fields to stop work in progress. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query it through the static getters. The
 * playlist last loaded or expanded is kept in a static field, so EXPAND and SAVE act on whatever
 * the last successful LOAD or EXPAND produced.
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

public class Radio188214_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev278432.app473381.Radio188214.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio188214.PlaylistManager";
	
	// Shared preference keys
	private static final String STATUS = "STATUS";
	
	// Action codes
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers registered with that
	 * manager in this process receive them, and only with the DEFAULT category each broadcast
	 * adds.
	 */
	private static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Intent data keys
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Playlist loader and expander
	private volatile Playlist.PlaylistLoader loader;
    /**
     * Both fields are written on the worker thread and cancelled from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

	// Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread by the LOAD and
     * EXPAND branches.
     */
    private volatile boolean cancelled;
    
    // Current playlist
    private static Playlist currentPlaylist;
    
    // Broadcast intents
    private LocalBroadcastManager broadcastManager;
    
	public Radio188214_PlaylistManager() {
		super("Radio188214_PlaylistManager");
	}
	
	/**
	 * Every action string, whether a request or a broadcast, starts with this prefix; extra keys
	 * use a different prefix.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works with no running
	 * service; the stored text must be a PlaylistStatus name or valueOf throws, and an absent key
	 * gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save when the intent asks for one.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * Returns an intent that can be used to start the service to load the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio188214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded
		// through this intent is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled during the
     * load; the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
	    	try {
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// Age is measured from before the load; a negative age means the file's timestamp
				// is in the future and is treated as stale.
				long age = start - loader.timestamp;
				// With the one-day default and a file stamped 25 hours before start, age is
				// 90,000,000, above 86,400,000, so the result is STALE and null; with 0 the test
				// never passes.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService hears of the playlist here, on the worker thread, before
		    		// onHandleIntent stores it as current.
		    		AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    @Override
    public void onCreate() {
        super.onCreate(); 
		// Must be ready before any broadcast; onCreate runs before the first intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While status is SAVING the loader field holds a saving loader and is left alone; only a
    	// pending or running load is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
	    	if (loader.isPending() || loader.isRunning())
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null) {
	    	if (expander.isRunning() || expander.isPending())
	    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// This runs on the main thread as the intent arrives, before it is queued, so it can
	    	// cancel the work that onHandleIntent is running at that moment.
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
    	// The intent is still queued, so CANCEL also reaches onHandleIntent, which does nothing
    	// with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads, expands or saves the playlist depending on the intent's action
     * and broadcasts the result.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
	    if (null != intent) {
	    	final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// defaults to 24 hours
    			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					DateUtils.DAY_IN_MILLIS);
	    		if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
	    		} else {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		    		// Cancellation is checked before the result, so a load that finished but was
		    		// cancelled is reported as CANCELLED_LOADING and currentPlaylist is not
		    		// replaced.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
		    		} else if (playlist != null) {
		    			if (playlist != null) {
		    	    		Intent broadcast = new Intent();
		    	            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	            // The playlist is stored before the broadcast is sent, so a receiver
		    	            // calling getCurrentPlaylist sees it.
		    	            currentPlaylist = playlist;
		    	            broadcast.putExtra(EXTRA_FILENAME, filename);
		    	            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		    	    		broadcastManager.sendBroadcast(broadcast);
		    			}
		    		} else {
			    		Intent broadcast = new Intent();
			            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
			            // ERROR_LOADING.
			            broadcast.putExtra(EXTRA_STATUS, status.name());
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(broadcast);
		    		}
	    		}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expanding needs a playlist from an earlier LOAD or EXPAND; without one the
	    		// result is ERROR_EXPANDING with no filename or id.
	    		final Playlist playlist = Radio188214_PlaylistManager.currentPlaylist;
	    		if (playlist != null) {
	    			String playlistId = playlist.playlistId;
	    			Playlist expandedPlaylist = null;
	    			// Each of the four ids must name a string-array resource; a missing extra
	    			// leaves 0, which getStringArray cannot resolve.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off, while a null filename keeps the flag,
	    			// and savePlaylist then reports ERROR_SAVING.
	    			boolean save = "".equals(filename) ? false : 
	    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
			    		return;
		    		} else if (playlist != null) {
		    	    	final Resources resources = getResources();
		    			if (resources != null) {
				    	    expander = new Playlist.PlaylistExpander(
				    	    		playlist.id, playlist.title);
				    		if (expander != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		// The expander's constructor takes only id and title, so the
					    		// remaining metadata is copied from the current playlist.
					    		expander.description = playlist.description;
					    		expander.imageUrl = playlist.imageUrl;
					    		expander.author = playlist.author;
					    		expander.genre = playlist.genre;
					    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
		    			}
		    		}
		    		// expander.cancel may be called from the main thread while expand runs; a
		    		// cancelled result is dropped and the current playlist kept.
		    		if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
		    			return;
		    		} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is notified with the expanded playlist, before the
			    		// current playlist is replaced.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
			    	    	Intent broadcast = new Intent();
			    	        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	        // Replaced before the broadcast, as in LOAD, so receivers see the
			    	        // expanded playlist.
			    	        Radio188214_PlaylistManager.currentPlaylist = expandedPlaylist;
			    	        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			    			broadcastManager.sendBroadcast(broadcast);
			    		}
			    		// Status then goes from EXPANDED to SAVING and on to SAVED or
			    		// ERROR_SAVING, and a second broadcast follows the EXPANDED one.
			    		if (save) {
			    			savePlaylist(expandedPlaylist, filename);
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
	    		// savePlaylist sets the status again or replaces it with ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(Radio188214_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// cancelling is handled in onStartCommand
	    	}
	    }
	}
    
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename fails without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this saving loader, which onDestroy will not cancel while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field feeds the broadcasts of this instance; the preferences copy serves the static
	 * getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously on the worker thread, so getStatus reads the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller calls setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
