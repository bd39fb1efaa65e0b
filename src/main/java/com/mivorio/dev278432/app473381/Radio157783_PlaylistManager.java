/*
 * Runs playlist work as an IntentService, so each queued LOAD, EXPAND or SAVE intent is handled in
 * turn on one worker thread. A successful load or expand replaces the static current playlist,
 * passes it to AudioService and sends a local broadcast. Each action writes a PlaylistStatus both
 * to a field and to private SharedPreferences, so the static helpers can read the last status
 * without a service instance. CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the volatile loader and expander that the worker is using. Failures and cancellations
 * go out as one ERROR broadcast that carries the status name.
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

public class Radio157783_PlaylistManager extends IntentService  {
	
	// package static Intent action constants
	
	// Load the playlist from the specified file
	static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.LOAD";
	
	// Expand the current Playlist using the resource arrays given by the resId extras
	static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.EXPAND";
	
	// Cancel whatever load or expand is in progress
	static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.CANCEL";
	
	/**
	 * Save the current playlist to the file named by EXTRA_FILENAME.
	 */
	static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.action.SAVE";

	// Intent extra keys
	static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	/**
	 * Oldest age in milliseconds a loaded file may have; zero or less turns the age check off in
	 * loadFile.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * When true and a non-empty filename is given, the expanded playlist is written to that file
	 * after the expanded broadcast.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager";

	/**
	 * Key in the preferences file under which the status enum name is stored.
	 */
	private static final String PREFS_STATUS = "STATUS";

	public static String getPrefsName() {
		return "com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.";
	}
	
	/**
	 * The worker thread writes this and onDestroy reads it on the main thread, hence volatile;
	 * broadcasts read its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset, so once set it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist outlives any one service instance and can be read through
	 * getCurrentPlaylist without a service reference.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The loader or expander the worker is using, published so onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	// Use to create Intents to load the current playlist
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 skips the staleness check, so the file loads however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio157783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	public Radio157783_PlaylistManager() {
		super("Radio157783_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle the latest Intent action:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra missing the limit is one day: 1*24*60*60*1000 = 86,400,000 ms,
				// which fits in an int before it widens to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// loadFile sets NOT_FOUND, STALE, ERROR_LOADING or FRESH itself, so a null result
				// leaves that status for handleNotLoaded to send.
				final Playlist playlist = loadFile(fileName, maxAge);
				// CANCEL only flags state, so cancellation is checked after the load returns, and
				// it wins over any playlist the load produced.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					handlePlaylistLoaded(fileName, playlist);
				} else {
					// Not found, too old or not readable
					handleNotLoaded(fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; it is the playlist before expanding.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A CANCEL that arrived before expansion started skips the resource reads
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
				} else {
					expandedPlaylist = expandCurrentPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// Should now have a new expanded version of the current Playlist
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// The status is committed before the notifications, so a receiver that calls
					// readStatus sees EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					// Update the playlist of the music service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Let any other receivers know about the updated playlist (and its id)
					broadcastExpanded(expandedPlaylist);
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the worker, which
				// may differ from when it was sent.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand

			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Nothing to write, or nowhere to write it: report the error with the filename, which may
		// be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist; it is stored in the field so cancellation can reach
		// it, and the local copy keeps this call on the same object if the field changes.
		loader = new Playlist.PlaylistLoader(playlist);
		Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void handleNotLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, as set by loadFile.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void handlePlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
	        // The static playlist is replaced before the broadcast, so receivers calling
	        // getCurrentPlaylist get the new one.
	        updateCurrentPlaylist(playlist);
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the current playlist is replaced before receivers hear its id.
			updateCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static void updateCurrentPlaylist(Playlist playlist) {
		Radio157783_PlaylistManager.currentPlaylist = playlist;
	}
	
	private Playlist loadFile(final String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				// now is taken before the load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns null with the status left at LOADING; onHandleIntent
				// then reports it as cancelled.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the age
				// exceeds the limit and the file is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				final long age = now - loader.timestamp;
				if (maxAge > 0
						&& (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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

	private Playlist expandCurrentPlaylist(final int filesResId, final int titlesResId, 
			final int descriptionsResId, final int trackTypesResId) {
		Playlist currentPlaylist = getCurrentPlaylist();
		if (currentPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				// The expander starts from the current playlist's id and title; author, image,
				// description and genre are copied below.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				if (expander != null) {
					String[] files, titles, descriptions, trackTypes;
					// The four resource ids come straight from the intent extras, and all four
					// arrays are handed together to expand.
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					// Copy information from the currentPlaylist
					expander.author = currentPlaylist.author;
					expander.imageUrl = currentPlaylist.imageUrl;
					expander.description = currentPlaylist.description;
					expander.genre = currentPlaylist.genre;
					return expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null
						? null
						: intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the running load or expand.
		if (intent != null
				&& ACTION_CANCEL.equals(action)) {
			// Implement the cancel action of onStartCommand not onHandleIntent
			cancelled = true;
			
			// Need to cancel loading or expanding
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// Need to cancel expanding
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// The CANCEL intent is still passed on, so it is queued as well; onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These checks read the stored status rather than the field, so callers need only a Context,
	 * not the service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf turns the stored name back into the enum; with no stored key the result
			// stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, defaultStatus.name()));
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Get a handle to the LocalBroadcastManager to send local broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so destroying the service does not
		// mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		} 
		super.onDestroy();
	}

	/**
	 * Must run before broadcastError or handleNotLoaded, which copy this field's name into the
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}
	
	private void putStatus(String statusName, PlaylistStatus status) {
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus elsewhere
				// sees the new value.
				editor.commit();
			}
		}
	}

	// Keys for the broadcast intent extras containing the status and the playlist id
	static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is always included; the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String name, String id) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio157783.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (name != null) intent.putExtra(EXTRA_FILENAME, name);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

}
