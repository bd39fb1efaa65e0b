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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus in shared preferences so other components can poll it, and announces
 * results through local broadcasts.
 */
public class Radio231014_PlaylistManager extends IntentService {
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_BROADCAST = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used when a load intent carries no max-age
	 * extra.
	 */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	public static final String SHARED_PREFS = "com.mivorio.dev278432.app473381.Radio231014.PlaylistManager";
	public static final String SHARED_PREFS_STATUS = "STATUS";

	public static final String ACTION = 
	"com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.";

	public static final String LOAD_ACTION = 
	"com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = 
	"com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = 
	"com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = 
	"com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.CANCEL";
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance. Later EXPAND and
	 * SAVE intents read it from here.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	

	public Radio231014_PlaylistManager() {
		super("Radio231014_PlaylistManager");
	}
	
	/**
	 * Creates an intent for this service.
	 * 
	 * @param context
	 * @param filename the name of the playlist's file
	 * @return the intent
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null,
        		context, Radio231014_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides the one-day default in onHandleIntent, so this intent accepts a
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

    /**
     * Loads the playlist stored in the specified file. 
     * If the file cannot be found the playlist returned is null,
     * if it is more than the specified number of milliseconds old the returned value is also null.
     * 
     * @param filename the name of the playlist's file
     * @param maxAgeMillis if the playlist is older than this then {@code null} will be returned; 0 or less means no limit 
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist playlist = null;
    	
    	// create a loader for the playlist data
    	loader = new Playlist.PlaylistLoader();
    	// A new expression never yields null, so this early return never runs.
    	if (loader == null) return playlist;

    	try {
			// The clock is read before loading, so the time spent loading does not count toward
			// the playlist's age.
			long currentMillis = System.currentTimeMillis();
    		loader.load(Radio231014_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) { // loaded OK
				// For example, a playlist saved 3,600,000 ms ago passes a one-day limit. A
				// timestamp in the future gives a negative age, which counts as stale.
				long playlistAgeMillis = currentMillis - loader.timestamp;
				if (maxAgeMillis<=0 || (playlistAgeMillis>=0 && playlistAgeMillis<=maxAgeMillis)) {
					playlist = loader.getPlaylist(Radio231014_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only for a fresh playlist. A stale one is dropped
					// and null is returned.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
    	
		return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper ){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			Radio231014_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
    	// Without a stored status this reports UNKNOWN. A stored string that matches no enum
    	// constant makes valueOf throw.
    	if (prefs!=null && prefs.contains(Radio231014_PlaylistManager.SHARED_PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(
    				Radio231014_PlaylistManager.SHARED_PREFS_STATUS,
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
	public static String getActionPrefix() {
		return ACTION;
	}
    
	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to the specified file. 
	 * 
     * @param playlist the playlist to save
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		
		// check parameters
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// This local flag shadows the status field. broadcastError below still reads the field,
		// which is ERROR_SAVING by then.
		boolean status = false;
		
    	// create a loader to save the playlist data
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) return;
    	
    	try {
    		// save the playlist to the file
			loader.save(Radio231014_PlaylistManager.this, filename);
			status = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	if (status) {
			setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

    /**
     * Set the status of the playlist manager and store it so that other components can read it. 
     * 
     * @param status the new status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is updated before the preference, so broadcasts built right after this call
    	// report the new value.
    	this.status = status;
    	// store the status so that other components can read it
    	saveStatus(SHARED_PREFS_STATUS, status);
    }

    /**
     * Broadcast a local broadcast indicating that a playlist has been saved.
     * 
     * @param filename the name of the file the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
    	
    	// broadcast a status update
    	Intent broadcast = new Intent();
    	broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	this.localBroadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Stores a value in the app's private shared preferences. 
	 * See {@link android.content.Context#MODE_PRIVATE}.
	 * 
	 * @param key The name of the preference to modify.
	 * @param value The new value for the preference.
	 */
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(
    			Radio231014_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
    	if (prefs!=null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor!=null) {
        		editor.putString(key, value.name());
        		// commit writes synchronously, so the status is on disk before the next step's
        		// broadcast goes out.
        		editor.commit();
        	}
    	}
    }

    /**
     * Broadcast an error. 
     * 
     * @param filename the name of the playlist's file, or {@code null}
     * @param playlist_id the id of the playlist, or {@code null}
     */
    private void broadcastError( String filename, String playlist_id) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename!=null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlist_id!=null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    	}
    	this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast a local broadcast indicating that a playlist has been loaded.
     * 
     * @param completePlaylist the playlist that has been loaded
     * @param filename the name of the playlist's file
     */
    private void broadcastPlaylistLoaded(Playlist completePlaylist, String filename) {
    	
    	if (completePlaylist!=null) { 
    		// broadcast a status update
    		Intent broadcast = new Intent();
    		broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	
    		// store the current items list for other components to access
    		Radio231014_PlaylistManager.currentPlaylist = completePlaylist;
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
    		this.localBroadcastManager.sendBroadcast(broadcast);
    	}

    }

    /**
     * Broadcast a local broadcast indicating that a playlist has been expanded.
     * 
     * @param playlist the playlist that has been expanded
     * @param expandedPlaylist the playlist containing all the expanded items
     */
    private void broadcastPlaylistExpanded(Playlist playlist, Playlist expandedPlaylist) {
    	
    	if (expandedPlaylist!=null) { 
    		Intent broadcast = new Intent();
    		broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	
    		// store the current items list for other components to access
    		Radio231014_PlaylistManager.currentPlaylist = expandedPlaylist;
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		this.localBroadcastManager.sendBroadcast(broadcast);
    	}
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
   
    /**
     * 
     * @param contextWrapper
     * @return true if the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	if (status==PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * 
     * @param contextWrapper
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
    	// end with a save.
    	if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * 
     * @param contextWrapper
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING) {
    		return true;
    	} else {
    		return false;
    	}
    }

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading unless saving
		if (this.status!=PlaylistStatus.SAVING && loader!=null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	
    	if (intent==null) return;
    	
    	String action = intent.getAction();
    	
    	if (LOAD_ACTION.equals(action)) {

    		setStatus(PlaylistStatus.LOADING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// When the extra is absent the one-day default applies. createLoadIntent always passes
    		// 0.
    		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

    		Playlist completePlaylist = loadPlaylist(filename, maxAgeMillis);
    		// Cancellation is checked before the null result, because a cancelled load also
    		// returns null and must be reported as CANCELLED_LOADING.
    		if (cancelled 
    		|| (loader!=null && loader.isCancelled()) 
    		|| (expander!=null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    		} else if (completePlaylist==null) {
    			// let receivers know that the playlist is not available
    			Intent status = new Intent();
    			status.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
    			status.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
    			// ERROR_LOADING.
    			status.putExtra(EXTRA_STATUS, this.status.name());
    			status.putExtra(EXTRA_FILENAME, filename);
    			this.localBroadcastManager.sendBroadcast(status);
    		} else if (completePlaylist!=null) {
    			broadcastPlaylistLoaded(completePlaylist, filename);
    		}

    	} else if (EXPAND_ACTION.equals(action)) {

    		setStatus(PlaylistStatus.EXPANDING);

    		Playlist playlist = Radio231014_PlaylistManager.currentPlaylist;
    		if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
    		}
    		String playlist_id = playlist.id;

    		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename still passes this test. savePlaylist then rejects it with
    		// ERROR_SAVING.
    		boolean save_after_expanding = 
    				!"".equals(filename)
    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    		Playlist expandedPlaylist = null;
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    			return;
    		} else {
    			Resources resources = getResources();
    			if (resources!=null) {

    				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    				
    				if (this.expander!=null) {

    					// The resource ids default to 0 when missing, and getStringArray throws
    					// for an id that does not exist.
    					String files[] = resources.getStringArray(files_res_id);
    					String titles[] = resources.getStringArray(titles_res_id);
    					String descriptions[] = resources.getStringArray(descriptions_res_id);
    					String track_types[] = resources.getStringArray(track_types_res_id);

    					// the expanded playlist inherits these from the original one
    					expander.description = playlist.description;
    					expander.author = playlist.author;
    					expander.imageUrl = playlist.imageUrl;
    					expander.genre = playlist.genre;        					

    					expandedPlaylist = expander.expand(
    							files, titles, descriptions, track_types)
    							.build();
    				}

    			}

    		}

    		// The expander's cancelled state takes priority over a result, so a cancelled
    		// expansion is never broadcast or saved.
    		if (expander!=null && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist_id);
    		} else if (expandedPlaylist!=null) {
    			setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is given the expanded playlist.
        		AudioService.onPlaylistExpanded(expandedPlaylist);
    			broadcastPlaylistExpanded(playlist, expandedPlaylist);
    			if (save_after_expanding) {
    				savePlaylist(expandedPlaylist, filename);
    			}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlist_id);
    		}

    	} else if (SAVE_ACTION.equals(action)) {

    		setStatus(PlaylistStatus.SAVING);

    		String filename = intent.getStringExtra(EXTRA_FILENAME);

    		savePlaylist(Radio231014_PlaylistManager.currentPlaylist, filename);

    	} else if (CANCEL_ACTION.equals(action)) {

    		// cancelling is handled in onStartCommand
    		
    	}

	}

	private void cancel() {
		cancelled = true;
		if (loader!=null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null) {
			expander.cancel();
		}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		if (intent!=null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancel();
				stopSelf();
			}
		}
		
		// Every intent, including CANCEL, still goes to the superclass for queueing.
		return super.onStartCommand(intent, flags, startID);
	}

}
