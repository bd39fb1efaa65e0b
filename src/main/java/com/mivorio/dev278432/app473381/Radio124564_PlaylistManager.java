/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a status name, a file name or a
 * playlist id. Progress is recorded twice: in a volatile field, and in private shared preferences
 * so that the static query methods can read it from any context without a service instance. The
 * playlist most recently loaded or expanded is held in a static field, which is set just before
 * the matching broadcast goes out so receivers can read it through getCurrentPlaylist. A cancel
 * request is handled in onStartCommand on the main thread by flagging the running loader or
 * expander; the queued cancel intent itself does nothing.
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

public class Radio124564_PlaylistManager extends IntentService {
	
	public static final String PACKAGE = "com.mivorio.dev278432.app473381";
	public static final String PREFS_NAME = PACKAGE + ".Radio124564.PlaylistManager";
	
	// Service actions:
	public static final String ACTION_LOAD = PACKAGE + ".Radio124564.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".Radio124564.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".Radio124564.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".Radio124564.PlaylistManager.action.CANCEL";
    
    // Broadcast actions:
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Radio124564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Radio124564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Radio124564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Radio124564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE + ".Radio124564.PlaylistManager.broadcast.ERROR";
    
    // Extra keys:
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	
    public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
	 * it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty, while callers still need the last playlist.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why this field and the two below are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	public Radio124564_PlaylistManager() {
		super("Radio124564_PlaylistManager");
	}
	
	// Static methods:
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124564_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylistFile, since any value <= 0
        // accepts any age, so a week-old file still loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
	}

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static boolean isExpanding(ContextWrapper context) {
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

    /**
     * Returns UNKNOWN until a status has been written. The stored string is an enum constant name
     * written by putStatusPref, and valueOf maps it back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS))
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the file name is checked, so a missing name still passes
            	// through LOADING before it becomes ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, files older than one day (24 hours) are treated as stale.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
            	// A null or empty name ends in ERROR_LOADING. The error broadcast includes the
            	// file name extra for an empty name and leaves it out for a null one.
            	if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylistFile(fileName, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns, because onStartCommand
                    // can set the flag or cancel the loader while load is still running.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                    } else {
                        // A null playlist here means loadPlaylistFile has already set NOT_FOUND,
                        // STALE or ERROR_LOADING, and sendPlaylistNotLoaded forwards that status.
                        if (playlist != null)
                        	sendPlaylistLoaded(fileName, playlist);
                        else
                        	sendPlaylistNotLoaded(fileName);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the static current playlist, so a load or an earlier expand
            	// must have set it first. Without one, the request ends in ERROR_EXPANDING with no
            	// playlist id.
            	Playlist playlist = Radio124564_PlaylistManager.getCurrentPlaylist();
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
                    // The four resource ids name string arrays that are read and passed to expand
                    // in this order: files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                	// With "a.m3u" and the flag true, the playlist is saved after expanding. An
                	// empty name turns saving off whatever the flag says. A null name leaves the
                	// flag in force, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started returns early without
                    // building an expander.
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else if (playlist != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                    		// The expander is stored in the field before expand runs, so
                    		// onStartCommand and onDestroy can cancel it part-way. It copies
                    		// title, author, image, description and genre from the source
                    		// playlist.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expander != null) {
                    			final String[] filesArray = res.getStringArray(filesResId);
                    			final String[] titlesArray = res.getStringArray(titlesResId);
                    			final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                    			final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        		expander.author = playlist.author;
                        		expander.imageUrl = playlist.imageUrl;
                        		expander.description = playlist.description;
                        		expander.genre = playlist.genre;
                    			expandedPlaylist = 
                    					expander.expand(filesArray,
                                    		  	   titlesArray,
                                    		  	   descriptionsArray,
                                    		  	   trackTypesArray)
                    				.build();
                    		}
                    	}
                    }
                    // Cancellation is tested before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	// The steps run in this order: status EXPANDED, AudioService notified,
                    	// broadcast (which also replaces the current playlist), then the optional
                    	// save, which moves the status on to SAVING and then SAVED or
                    	// ERROR_SAVING.
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// The expanded playlist is passed here, as listeners of the broadcast
                    	// receive it.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        	sendPlaylistExpanded(expandedPlaylist);
                    	if (saveAfterExpanding)
                    		savePlaylist(expandedPlaylist, fileName);
                    } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                    }
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever getCurrentPlaylist holds. When that is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = Radio124564_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// do nothing:
            }
        }
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The loader is cancelled by setting its
     * state directly, the expander through cancel(). The cancel intent still goes to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, because during a
		// save the loader field holds the loader doing the write.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    /**
     * Returns a playlist only when the load finishes without cancellation or failure and the file
     * is recent enough. Every other path returns null after setting a status, except a cancelled
     * load, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
                // The time is taken before load runs, so the time spent reading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
            	loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                	long age = now - loader.timestamp;
                	// With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000,
                	// which is within range, so the status is FRESH. A timestamp three hours in
                	// the future gives a negative age and STALE. A maxAge of 0 accepts both.
                	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                		playlist = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told about the playlist before onHandleIntent sends the
                		// loaded broadcast.
                		AudioService.onPlaylistLoaded(playlist);
                	} else
                		setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                	setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
        		// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
        		// rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Both the field and the preference are updated, so the value inside the service and the value
     * read by getStatus stay the same.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPref(PREF_STATUS, status);
    }
    
    private void putStatusPref(String key, PlaylistStatus value) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes to storage before it returns. Blocking here is acceptable because
    			// setStatus is only reached from onHandleIntent on the worker thread.
    			editor.commit();
    		}
    	}
    }
    
    private void sendPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sendBroadcast, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            Radio124564_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio124564_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Success sets SAVED and broadcasts the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean done = false;
    	if (playlist != null) {
    		if (fileName != null && !"".equals(fileName)) {
    			setStatus(PlaylistStatus.SAVING);
            	// The write is done by a loader built around the playlist, and it replaces the
            	// loader field, which onDestroy leaves alone while the status is SAVING.
            	loader = new Playlist.PlaylistLoader(playlist);
            	if (loader != null) {
            		try {
		            	loader.save(this, fileName);
		            	setStatus(PlaylistStatus.SAVED);
                		broadcastSaved(fileName);
                		done = true;
            		} catch (IOException e) {
                		e.printStackTrace();
            		}
            	}
    		}
    	}
    	if (!done) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each error broadcast carries the status just set, telling receivers which stage failed
        // or was cancelled. The file name and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
