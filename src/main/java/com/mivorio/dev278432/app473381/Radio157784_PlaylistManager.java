/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * field and in SharedPreferences, so the static helpers can answer status questions without a
 * service instance. LOAD reads a file through Playlist.PlaylistLoader, rejects it if it is too
 * old, and stores the result in the static currentPlaylist. EXPAND and SAVE both work on
 * currentPlaylist, so a load or setCurrentPlaylist must come first. CANCEL arrives on the main
 * thread through onStartCommand and sets volatile flags that the worker checks.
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

public class Radio157784_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastError sends whatever value it holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
	 * thread, can cancel the one in progress; the loader object is replaced for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The shown code only ever sets this to true, so after one CANCEL every later LOAD or EXPAND
	 * handled by the same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so that it survives the service stopping between intents; a later EXPAND or SAVE
	 * handled by a new instance still sees the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio157784.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio157784.PlaylistManager.";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Broadcast actions start with ACTION_PREFIX, so getPrefix returns the common start of every
	 * action and broadcast name.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public Radio157784_PlaylistManager() {
		super("Radio157784_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Creates an intent that loads a previously saved playlist. If the playlist is loaded 
	 * a broadcast message (Action=BROADCAST_PLAYLIST_LOADED) is issued containing the 
	 * requested filename and playlist ID in the intent Extras.
	 * If loading fails then the action is set to BROADCAST_PLAYLIST_NOT_LOADED
	 * and the status and filename are returned in the intent Extras.
	 * @param filename The name of the file containing the saved playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio157784_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L); // Ignore the age of the previous file
		return intent;
	}
	
	/**
	 * @param maxAgeMillis if previously saved playlist file is older than this value then
	 * don't load it and set the status to STALE
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		
    	Playlist playlist = null;
    	
    	// Assigned before load() so that a concurrent cancel can mark this loader.
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
	        	// The time is taken before the load so that slow reading does not add to the
	        	// file's age.
	        	long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
	        	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
		        	
		        	long ageInMillis = now - playlistLoader.timestamp;
					// Example: a file saved 1,000 ms ago with a one-day limit (86,400,000 ms) is
					// FRESH, while a timestamp in the future gives a negative age and is STALE.
					if (maxAgeMillis <= 0 || ((ageInMillis >= 0) && (ageInMillis <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
	        	} else if (playlistLoader.isFailed()) {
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
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
	        String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	        status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefix() {return ACTION_PREFIX;}

	
	/**
	 * @param _currentPlaylist Currently loaded Playlist
	 */
	static void setCurrentPlaylist(Playlist _currentPlaylist) {
		currentPlaylist = _currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
    	// A null or empty filename still reaches broadcastError, which simply leaves out the
    	// filename extra when it is null.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
	    	// SAVING is what stops onDestroy from cancelling the loader partway through the write.
	    	setStatus(PlaylistStatus.SAVING);

        	// Use the playlist loader to handle the saving of a playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
	            try {
	            	playlistLoader.save(this, filename);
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
	 * Writes both copies together; broadcastError reads the field, so call this before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus _status) { 
		status = _status;
		putStatus(PREFS_STATUS_KEY, _status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	private void putStatus(String name, PlaylistStatus value) {
		
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString(name, value.name());
		
		    	// commit() writes synchronously, so a readStatus call made right after this
		    	// returns the new value.
		    	editor.commit();
			}
	    }
	}
	
	/**
	 * Broadcast a status that is one of:
	 * 		ERROR_LOADING,
	 * 		CANCELLED_LOADING,
	 * 		ERROR_EXPANDING,
	 * 		CANCELLED_EXPANDING,
	 * 		ERROR_SAVING
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {localIntent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Reports the last persisted status, not whether the service is running now; the stored value
     * stays after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
    	
    	boolean expanding = false;
    	PlaylistStatus lastStatus = readStatus(context);
    	if (lastStatus == PlaylistStatus.EXPANDING) {
    		expanding = true;
    	}
    	return expanding;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	boolean loadingOrExpanding = false;
    	PlaylistStatus lastStatus = readStatus(context);
    	if (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING) {
    		loadingOrExpanding = true;
    	}
    	return loadingOrExpanding;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	boolean savingOrExpanding = false;
    	PlaylistStatus lastStatus = readStatus(context);
    	if (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING) {
    		savingOrExpanding = true;
    	}
    	return savingOrExpanding;
    }

	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
	 * busy with an earlier one, so cancellation has to happen here; super still queues the CANCEL
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// Don't cancel the loader while it is saving the playlist.
		if (status != PlaylistStatus.SAVING && playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * IntentService asynchronously handles each Intent delivered using startService(Intent).
	 * So this method will be called once to load a playlist, once to expand that playlist
	 * and, if requested, once to save it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Intents are handled one after another on a single worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before the filename is checked, so a missing filename moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default limit is one day.
				final long maxLoadTimeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
		    		Playlist playlist = loadPlaylist(filename, maxLoadTimeInMillis);
		    		// Cancellation is checked before the null result, so a cancelled load is
		    		// reported as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
		    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
		    				|| (playlistExpander != null && playlistExpander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		} else if (playlist == null) {
						// The status extra is whatever loadPlaylist left behind: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
		    		} else if (playlist != null) {
			    		
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
		    		}
		    	}
			} else if (ACTION_EXPAND.equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);

				// If no playlist has been loaded or set, this falls through to ERROR_EXPANDING
				// with no playlist ID.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each ID must name a string array; a missing extra defaults to 0 and is still
					// passed to getStringArray.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with the flag true, a filename of "" turns saving off, but a null
					// filename leaves it on, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel already received skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							
							// Stored in the field before expand() runs so that onStartCommand or
							// onDestroy can cancel it mid-way.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		
								// Copies the original playlist's metadata so that the expanded
								// playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								
								playlist = playlistExpander
										.expand(filenames, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					
					// A cancelled expander takes precedence over any result it may have returned.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
					} else if (playlist != null) {
			    		
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is given the expanded result.
			    		AudioService.onPlaylistExpanded(playlist);
			    		
						if (playlist != null) {
							
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// playlist.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcastManager.sendBroadcast(localIntent);
						}
		
			    		// Saving runs in this same intent, after the EXPANDED broadcast, so
			    		// receivers hear PLAYLIST_EXPANDED before PLAYLIST_SAVED.
			    		if (saveAfterExpanding) {
	
				    		savePlaylist(playlist, filename);
			    		}
				    	
				    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded, expanded or set through
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

	    		savePlaylist(playlist, filename);
	    	}
			else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL events are handled in onStartCommand.
			}
		}
	}
}
