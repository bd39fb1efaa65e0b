/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome through local broadcasts. The last
 * loaded or expanded playlist lives in a static field that callers read and replace through static
 * accessors, and expand and save work from whatever that field holds, so a successful load must
 * come first. Every status change is written synchronously to shared preferences, letting other
 * components ask whether work is in progress without holding the service. Cancellation arrives on
 * the main thread and is flagged on the shared loader, the expander and a volatile flag that the
 * worker checks once each step returns.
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

public class Radio124546_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent on the local broadcaster; each sender adds only the extras it knows
	 * (status, filename or playlist id).
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.broadcast.ERROR";

	/**
	 * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The max-age extra bounds how old a saved file may be and still count as fresh; ACTION_PREFIX
	 * on the same line is the common prefix of all the action strings above and is returned by
	 * getActionPrefix.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager.";
	/**
	 * Preference file holding the last status under STATUS_PREF, written by setStatus and read by
	 * the static getStatus helpers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio124546.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives one service instance: a playlist loaded by one request is what a
	 * later EXPAND or SAVE request, or any caller of getLoadedPlaylist, sees.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads or writes these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
   	/**
   	 * A max age of 0 turns off the age check, so any readable file counts as fresh; without this
   	 * extra onHandleIntent uses one day.
   	 */
   	static Intent createLoadIntent(Context context, String filename) {
   		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124546_PlaylistManager.class);
   		intent.putExtra(EXTRA_FILENAME, filename);
   		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
   		return intent;
   	}
   	
	public Radio124546_PlaylistManager() {
		super("Radio124546_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast path uses it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		// The superclass still queues the CANCEL intent; onHandleIntent receives it later and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use while the status is SAVING is left running, so destroying the service
		// does not interrupt a save; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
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
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default 60*60*24*1000 = 86,400,000 ms (one day) applies only when the intent
			// lacks the extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over a result: even a non-null playlist is dropped and an
				// error broadcast with CANCELLED_LOADING is sent. The expander check also counts
				// an expansion cancelled earlier on this same instance.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);					
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// In this branch the shared playlist is replaced only on success, so a
							// stale, missing or failed load keeps the previous one.
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
					}
					else {
						// A null result without cancellation: the status name tells receivers why,
						// for example STALE for an old file, NOT_FOUND for a missing one or
						// ERROR_LOADING.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
			}
			else {
				// A null or empty filename is rejected before any loader is created.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist, so it needs an earlier successful load or
			// a setLoadedPlaylist call.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				// Resource ids of four parallel string arrays that expand() consumes; the intent
				// has to supply them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a filename other than the empty
				// string.
				boolean saveAfterExpanding = (!"".equals(filename)) && 
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// A cancel received before the work starts returns here without creating an
				// expander.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} 
				else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the id and title here, and the remaining metadata
							// is copied from the source playlist before expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked after expand() returns, so a cancel that arrived mid-expansion discards
				// the result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The cache gets the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							loadedPlaylist = expandedPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the EXPANDED broadcast and
							// sends its own SAVED or error broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			}
			else {
				// No loaded playlist: the error broadcast carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; savePlaylist reports an error if it is null
			// or the filename is missing.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Read and written without locking from any thread; callers get whatever was last assigned.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Keeps the in-memory status and the persisted copy in step; other components see only the
	 * persisted one, through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}
	
	/**
	 * Returns a playlist only on the FRESH path; stale, missing, failed or cancelled loads return
	 * null with the status saying which. The new loader goes into the field so onStartCommand and
	 * onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// A cancelled loader gives null without setting FRESH or STALE, so the
				// status stays LOADING. A failed loader sets ERROR_LOADING.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// now is taken before load(). A file touched during loading can give a
					// negative age, which counts as stale unless maxAgeMillis <= 0. Example:
					// now=10,000 and modified=4,000 give an age of 6,000, fresh when the max is
					// 6,000 or more.
					long fileAge = (now - loader.timestamp);
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called only for fresh playlists, before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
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
	 * Any failure, including a null playlist, a null or empty filename or an IOException from
	 * save(), falls through to ERROR_SAVING and an error broadcast carrying the filename. The
	 * saving loader replaces the load loader in the field, and status SAVING keeps onDestroy from
	 * cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio124546_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the worker moves
				// on and readers in other components can see it.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that matches no
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers depend only on the last persisted status, so they report work in progress only
	 * while the latest setStatus call named one of the listed states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
