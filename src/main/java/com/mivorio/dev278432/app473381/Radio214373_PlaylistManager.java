/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, picking the job
 * from the incoming intent's action and reporting each outcome as a local broadcast.
 * onHandleIntent dispatches the actions. A load goes through loadPlaylist. An expansion builds a
 * PlaylistExpander from currentPlaylist and four string-array resources. A save, whether requested
 * or following an expansion, goes through savePlaylist. Every status change passes through
 * updateStatus, which keeps the volatile field and a SharedPreferences entry in step, so other
 * components can ask readStatus and the is... helpers without holding the service. The static
 * currentPlaylist outlives each service instance; it is replaced when a load or expansion is
 * broadcast, and read by expand and save. Cancel intents are handled in onStartCommand on the main
 * thread, so they can reach the loader and expander while the worker thread is still busy.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio214373_PlaylistManager extends IntentService {
	/**
	 * Local broadcasts stay inside the app process; set in onCreate and used by every broadcast
	 * method.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save, and volatile so a cancel from onStartCommand marks the
	 * instance currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives between service instances; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio214373_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio214373_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needs an attached context, so it is fetched here rather than in the constructor.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			// During SAVING the loader holds the playlist being written, so it is left running;
			// only a pending or running loader is marked.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		// The superclass call shuts down the worker thread's looper.
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent would only see the CANCEL intent after the queued
		// work ahead of it had finished.
		if (intent != null && Radio214373_PlaylistManager.action_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Cancel any running load, save or expansion.
			if (playlistLoader != null) {
				// Unlike onDestroy, this marks the loader cancelled even while a save is running.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// The intent is still passed to super below and queued, and onHandleIntent then
			// ignores it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio214373_PlaylistManager.action_LOAD, null, context, Radio214373_PlaylistManager.class);
		intent.putExtra(Radio214373_PlaylistManager.extra_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra the one-day default would apply.
		intent.putExtra(Radio214373_PlaylistManager.extra_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist loadedPlaylist;
			
			// Load the playlist from a file.
			if (Radio214373_PlaylistManager.action_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio214373_PlaylistManager.extra_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(Radio214373_PlaylistManager.extra_MAX_AGE_MILLISECS, Radio214373_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				// A missing or empty filename skips the load and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and that status is later sent with the broadcasts.
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
							
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read and AudioService was already told.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							// Broadcast that the playlist was loaded.
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						}
						else {
							// Broadcast that the playlist couldn't be loaded.
							Intent outIntent = new Intent();
							outIntent.setAction(Radio214373_PlaylistManager.action_broadcast_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, so receivers can tell STALE
							// from NOT_FOUND or ERROR_LOADING.
							outIntent.putExtra(Radio214373_PlaylistManager.extra_STATUS, status.name());
							outIntent.putExtra(Radio214373_PlaylistManager.extra_FILENAME, filename);
							broadcastManager.sendBroadcast(outIntent);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand the current playlist with the tracks from the given resources.
			else if (Radio214373_PlaylistManager.action_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Local copy so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id names a string-array resource; the four arrays are passed together
					// to expand.
					int fileResId = intent.getIntExtra(Radio214373_PlaylistManager.extra_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(Radio214373_PlaylistManager.extra_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(Radio214373_PlaylistManager.extra_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(Radio214373_PlaylistManager.extra_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio214373_PlaylistManager.extra_FILENAME);
					// A null filename passes this check; if the flag is set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio214373_PlaylistManager.extra_SAVE_AFTER_EXPANDING, false);
					loadedPlaylist = null;
					
					// A cancel that arrived before expansion started ends here without reading any
					// resources.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
	
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null) {
								String[] audioFiles = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(typeResId);
								// The expander gets the id and title in its constructor; the rest
								// of the metadata is copied here before expand runs.
								playlistExpander.author = playlist.author;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.genre = playlist.genre;
								loadedPlaylist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
							}
							else {
								loadedPlaylist = null;
							}
						}
						else {
							loadedPlaylist = null;
						}
					}
					
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (loadedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all receive the
						// expanded playlist.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						broadcastPlaylistExpanded(loadedPlaylist.id, loadedPlaylist);
						
						// The save runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(loadedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Save the playlist to a file.
			else if (Radio214373_PlaylistManager.action_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its arguments, so a concurrent
				// onDestroy leaves the loader alone.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Radio214373_PlaylistManager.extra_FILENAME);
				savePlaylist(playlist, filename);
			}
			// Cancelling is handled in onStartCommand.
			else if (Radio214373_PlaylistManager.action_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Stores a new loader in the field so cancels can reach it, and returns the playlist only if
	 * it loaded and is young enough; otherwise it returns null and the status gives the reason,
	 * except after a cancelled load, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;
					if (playlistLoader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					boolean loadPlaylist;
					
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
					// the age exceeds the limit and the result is STALE; a timestamp in the future
					// gives a negative age, which is also STALE.
					if (maxAgeMilliSecs > 0) {
						final long playlistAge = now - playlistLoader.timestamp;
						loadPlaylist = (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs);
					}
					else {
						loadPlaylist = true;
					}
					
					if (loadPlaylist) {
						playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} 
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference always hold
	 * the same value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(key_STATUS, newStatus);
	}

	/**
	 * Wraps the playlist in a new loader stored in playlistLoader so a cancel can reach it; a null
	 * playlist or empty filename reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent outIntent = new Intent();
		outIntent.setAction(Radio214373_PlaylistManager.action_broadcast_PLAYLIST_LOADED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets the new playlist.
		currentPlaylist = playlist;
		outIntent.putExtra(Radio214373_PlaylistManager.extra_FILENAME, filename);
		outIntent.putExtra(Radio214373_PlaylistManager.extra_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(outIntent);
		
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
		if (playlist != null) {
			Intent outIntent = new Intent();
			outIntent.setAction(Radio214373_PlaylistManager.action_broadcast_PLAYLIST_EXPANDED);
			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			outIntent.putExtra(Radio214373_PlaylistManager.extra_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(outIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(Radio214373_PlaylistManager.action_broadcast_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(Radio214373_PlaylistManager.extra_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Reads the status field, so callers update the status first; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(Radio214373_PlaylistManager.action_broadcast_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(Radio214373_PlaylistManager.extra_STATUS, status.name());
		
		if (filename != null) {
			outIntent.putExtra(Radio214373_PlaylistManager.extra_FILENAME, filename);
		}
		
		if (playlistId != null) {
			outIntent.putExtra(Radio214373_PlaylistManager.extra_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(outIntent);
	}
	
	/**
	 * commit writes synchronously on the worker thread; the preferences name must match the one in
	 * readStatus.
	 */
	private void storeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
					
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status, so it works without a running service and returns the last status
	 * written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not in the enum makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio214373.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains(Radio214373_PlaylistManager.key_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sp.getString(Radio214373_PlaylistManager.key_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}

	public static final String action_LOAD = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.LOAD";
	public static final String action_EXPAND = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.EXPAND";
	public static final String action_SAVE = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.SAVE";
	public static final String action_CANCEL = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.action.CANCEL";
	public static final String action_broadcast_ERROR = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.ERROR";
	public static final String action_broadcast_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String action_broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String action_broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String action_broadcast_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String extra_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	public static final String extra_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extra_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extra_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	public static final String key_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	public static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	
	/**
	 * Matches the prefix of the action and broadcast strings, but not of the extras, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio214373.PlaylistManager.";
	}
}
