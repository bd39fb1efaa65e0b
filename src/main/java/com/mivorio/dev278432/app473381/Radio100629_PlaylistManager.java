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
 * An IntentService that loads, expands and saves playlists one queued intent at a time on a worker
 * thread, mirroring its status into shared preferences and reporting results as local broadcasts.
 */
public class Radio100629_PlaylistManager extends IntentService {

    // For broadcasting
	private LocalBroadcastManager broadcastManager;
	
	// For load and save
	private volatile Playlist.PlaylistLoader playlistLoader;
	// For expanding
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The current playlist
	private static Playlist currentPlaylist;
	// The playlist status, also stored in the shared preferences for other classes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel action arrives
	private volatile boolean cancelled;

	/**
	 * Creates a Radio100629_PlaylistManager instance
	 */
	public Radio100629_PlaylistManager() {
		super("Radio100629_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,
			String fileName) {

		// Base intent
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
                Radio100629_PlaylistManager.class);

		// Extras
		intent.putExtra(EXTRA_FILENAME, fileName);

		// A max age of 0 loads the playlist whatever its age
        intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);

		return intent;
	}

	// Loads the playlist from the file; returns null if it is older than a positive maxAge or cannot be loaded
	private Playlist loadPlaylist(String name, long maxAge) {
        Playlist results = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return results;
		try {
			long start = System.currentTimeMillis();
			playlistLoader.load(this,
					name);

			if (playlistLoader.isCancelled())
				return results;
			if(playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return results;
            }

            // Only build it if it's fresh
			long age = start - playlistLoader.timestamp;

			// Freshness is checked only when maxAge is positive; a modification time in the future
			// (negative age) also counts as stale. For example, with the default maxAge of
			// 86400000 ms, a file modified 90000000 ms ago is stale.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return results;
			}

			results = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

            // The audio service receives the new playlist before the load broadcast is sent.
            AudioService.onPlaylistLoaded(results);
        } catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return results;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// Return status
		PlaylistStatus results = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev278432.app473381.Radio100629.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) &&
				preferences.contains("STATUS")) {
			// Throws if the stored string is not a PlaylistStatus name.
			results = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return results;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	private void savePlaylist(Playlist playlist,
			String fileName) {

		// Without a playlist or a file name there is nothing to save
		if ((playlist == null) ||
				(fileName == null) ||
				("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Save it
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save is left to finish; a running or pending load is cancelled
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if(playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}

		// Cancel expanding if it is running or pending
		if((playlistExpander != null) &&
				(playlistExpander.isRunning() ||
				 playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			// Parameters
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 = 86400000 ms (one day) applies only when the
			// intent has no max age; createLoadIntent always passes 0, so its loads skip the age
			// check.
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// Without a file name there is nothing to load
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load the playlist
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// If cancelled then return
			if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Return load status and the playlist
			if (playlist != null) {
				if (playlist != null) {
					
					// Inform listeners
					Intent completedIntent = new Intent();
					completedIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced only after a successful, uncancelled
					// load, so readers never see a partial result.
					currentPlaylist = playlist;
					completedIntent.putExtra(EXTRA_FILENAME,
							filename);
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(completedIntent);
				}
			} else {
	
				// Inform listeners
				Intent completedIntent = new Intent();
				completedIntent
						.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell the reasons apart.
				completedIntent.putExtra(EXTRA_STATUS,
						status.name());
				completedIntent.putExtra(EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(completedIntent);
			}
			
		} else if (Radio100629_PlaylistManager.ACTION_EXPAND.equals(action)) {

			// The current playlist
			Playlist playlist = null;
			Playlist expandedPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);

			// Parameters
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
            String playlistId = playlist.id;

			int filesResourceId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFileName = intent
					.getStringExtra(EXTRA_FILENAME);
			// A null file name is not the empty string, so the save flag is still read;
			// savePlaylist then rejects the null name with ERROR_SAVING.
			boolean save = (!"".equals(saveFileName)) ? intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					
					// Expand
					playlistExpander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.title);
					if (playlistExpander != null) {
						
						// Get the resource arrays
						String [] files = resources.getStringArray(filesResourceId);
						String [] titles = resources.getStringArray(titlesResourceId);
						String [] descriptions = resources.getStringArray(descriptionsResourceId);
						String [] trackTypes = resources.getStringArray(trackTypesResourceId);
						
						// Start from the playlist's existing lists
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.author = playlist.author;
						playlistExpander.genre = playlist.genre;

						// Expand the playlist
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

					}

				}
			}
			
			// The expander may have been cancelled during expand, so a built result is dropped
			// rather than published.
			if((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Return expanded result and the playlist
			if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know the playlist was expanded
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
					
					// Inform listeners
					Intent completedIntent = new Intent();
					completedIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					completedIntent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.id);
					broadcastManager.sendBroadcast(completedIntent);
				}
				
				// Save it?
				if (save) {
					// Saving runs only after the expanded broadcast, so listeners get EXPANDED
					// before SAVING or SAVED.
					savePlaylist(expandedPlaylist, saveFileName);
				}
				
			} else {
				
				// Inform listeners
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);

			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent
					.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever playlist is current; with none loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Every status change is written synchronously to shared preferences, because other components
	 * read status through getStatus rather than from this instance.
	 */
	private void setStatus(PlaylistStatus status) {

		// Set status
		this.status = status;
		
		// Store it so other classes can read it
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit rather than apply, so the stored status is on disk before the broadcast
				// that follows.
				editor.commit();
			}
		}
	}

    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.";
    }

    static final String PACKAGE = "com.mivorio.dev278432.app473381";
	static final String CLASS = "PlaylistManager";

	/**
	 * The name of the filename extra
	 */
	static final String EXTRA_FILENAME = PACKAGE + "." + CLASS + ".extra.FILENAME";
	/**
	 * The name of the save after expanding extra
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + CLASS + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * The name of the status extra
	 */
	static final String EXTRA_STATUS = PACKAGE + "." + CLASS + ".extra.STATUS";
	/**
	 * The name of the files resource id extra
	 */
	static final String EXTRA_FILES_RES_ID = PACKAGE + "." + CLASS + ".extra.FILES_RES_ID";
	/**
	 * The name of the titles resource id extra
	 */
	static final String EXTRA_TITLES_RES_ID = PACKAGE + "." + CLASS + ".extra.TITLES_RES_ID";
	/**
	 * The name of the descriptions resource id extra
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." + CLASS + ".extra.DESCRIPTIONS_RES_ID";
	/**
	 * The name of the maximum age long extra
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "." + CLASS + ".extra.MAX_AGE_MILLISECS";
	/**
	 * The name of the playlist id extra
	 */
	static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + CLASS + ".extra.PLAYLIST_ID";
	/**
	 * The name of the track types resource id extra
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." + CLASS + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The name of the load action
	 */
	static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.LOAD";
	/**
	 * The name of the expand action
	 */
	static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.EXPAND";
	/**
	 * The name of the save action
	 */
	static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.SAVE";
	/**
	 * The name of the cancel action
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.CANCEL";
	
	/**
	 * The name of the play list loaded broadcast
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The name of the play list not loaded broadcast
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The name of the play list expanded broadcast
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The name of the playlist saved broadcast
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The name of the error broadcast
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The error broadcast always carries the current status; file name and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String name, String id) {
		Intent completedIntent = new Intent();
		completedIntent
				.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (name != null) {
			completedIntent.putExtra(EXTRA_FILENAME,
				name);
		}
		if (id != null) {
			completedIntent.putExtra(EXTRA_PLAYLIST_ID,
				id);
		}
		broadcastManager.sendBroadcast(completedIntent);
	}

	
	private void broadcastPlaylistSaved(String name) {
		Intent completedIntent = new Intent();
		completedIntent
				.setAction(BROADCAST_PLAYLIST_SAVED);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_FILENAME,
				name);
		broadcastManager.sendBroadcast(completedIntent);
	}
		
	
	/**
	 * Cancel must act here on the main thread, because onHandleIntent runs queued intents in order
	 * and would reach a cancel only after the work it should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel is handled here, before the queued intents are processed
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so all later load and expand intents handled by this
				// instance also report cancelled.
				cancelled = true;
				if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}

		// Otherwise process it
		return super.onStartCommand(intent, flags, startId);
	}

}
