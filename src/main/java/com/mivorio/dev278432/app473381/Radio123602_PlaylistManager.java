/*
 * Runs playlist work as an IntentService: ACTION_LOAD reads a playlist file and checks its age,
 * ACTION_EXPAND builds a fuller playlist from string-array resources, and ACTION_SAVE writes one
 * to a file. Queued intents run one at a time in onHandleIntent, while ACTION_CANCEL takes effect
 * earlier in onStartCommand by flagging the volatile loader and expander. Every status change is
 * written to shared preferences, so the static readers such as isLoading can query it from other
 * components. The static currentPlaylist is set when a load or expansion is broadcast, and expand
 * and save read it, so a load or setCurrentPlaylist must come first.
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

/**
 * Service that loads, expands and saves playlists, reporting the results through local broadcasts.
 */
public class Radio123602_PlaylistManager extends IntentService {

	// the most recently loaded or expanded playlist
	private static Playlist currentPlaylist;

	// set when a cancel request arrives
	private volatile boolean cancelRequested;
	
	// The objects that load / save and expand the playlists,
	// held as volatile because onStartCommand and onDestroy touch them from another thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// the status of the loading / saving / expanding operations, whatever we happen to be doing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// sends the local broadcasts that report loading, expanding and saving
	private LocalBroadcastManager broadcastManager;

	private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";
	/**
	 * Holds the file to load, to save to, or to save the expanded playlist to; the broadcasts send
	 * it back.
	 */
	public static final String LOAD_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	/**
	 * A maximum age in milliseconds; onHandleIntent uses one day when it is absent, and a value of
	 * zero or less accepts a file of any age.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * These resource ids name the string arrays that ACTION_EXPAND reads; each defaults to 0 when
	 * absent.
	 */
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Only honoured by ACTION_EXPAND, and only when the filename is not the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name() in the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
		
	// broadcast message filters
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	// Intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public Radio123602_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio123602_PlaylistManager.class.getSimpleName());

	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio123602_PlaylistManager.class);
		intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		// 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load (unless saving) or expansion when the service is destroyed.
	 */
	@Override 
	public void onDestroy() {

		// While the status is SAVING the loader is holding a save, so it is left alone here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {					// ---
				setStatus(PlaylistStatus.LOADING);

				// load a playlist
				final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns. Any of the three flags
					// overrides a successful result and reports CANCELLED_LOADING instead.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// but are we interrupted?
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result leaves in status the reason that loadPlaylist set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						if (result != null) {
							// notify the caller that the playlist is here
							broadcastLoaded(filename, result);
						}
						else {
							// unable to load for some other reason
							broadcastNotLoaded(filename, status);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) { // ---
				setStatus(PlaylistStatus.EXPANDING);

				// expand the currently loaded playlist
				Playlist toExpand = currentPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = toExpand.id;
					Playlist result = null;
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int tracktypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
					// A null filename passes the empty-string test. If the extra is true,
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// Publishing the new expander in the volatile field lets
							// onStartCommand and onDestroy cancel this very instance.
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

							if (expander != null) {

								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionResId);
								String[] trackTypes = res.getStringArray(tracktypesResId);
								// The expanded playlist keeps the metadata of the playlist it was
								// built from.
								expander.description = toExpand.description;
								expander.author = toExpand.author;
								expander.imageUrl = toExpand.imageUrl;
								expander.genre = toExpand.genre;
								result = expander.
										expand(filenames, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					// A cancel during expand wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						// The status is set first, then AudioService is told, then
						// broadcastExpanded replaces currentPlaylist, and only then is the result
						// saved.
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is handed on here, as it is to the broadcast and
						// currentPlaylist.
						AudioService.onPlaylistExpanded(result);
						broadcastExpanded(result);

						// save the expanded playlist if asked to
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) { // ---
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// save the currently loaded playlist 
				final Playlist toSave = currentPlaylist;
				final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				savePlaylist(toSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// This runs when the intent arrives, not after the queued intents, so it can reach a
			// load or expansion that is already running. The intent still goes to super and is
			// ignored in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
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
	
	/**
	 * Loads a playlist from a file 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;
		// A fresh loader on each call, stored in the volatile field so a cancel can reach it while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				// load the playlist from permanent storage
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {

					// a non-positive maximum age accepts a playlist of any age
					long diff = now - loader.timestamp;
					// Example: with the one-day default, a timestamp 2 hours old gives diff
					// 7,200,000 and FRESH, while 25 hours gives 90,000,000 and STALE. A future
					// timestamp gives a negative diff, which is STALE unless the maximum age is
					// zero or less.
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						// the playlist we loaded is still valid
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// redistribute the playlist
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ok) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return result;
	}

	/**
	 * Saves a playlist to a file
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {

			setStatus(PlaylistStatus.SAVING);

			// create a new loader that we can use to save the new playlist to disk 
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Loading replaces the shared playlist that later expand and save requests work on;
		// playlist must not be null, since its id is read.
		currentPlaylist = playlist;
		intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces the loaded one as the current playlist.
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename, PlaylistStatus status) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers must call setStatus before broadcasting.
		// Filename and id extras are added only when they are non-null.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(LOAD_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Prefix shared by this service's action and broadcast names
	 */
	public static String getPrefsName() {
		return "com.mivorio.dev278432.app473381.Radio123602.PlaylistManager.";
	}

	private void storeStatus(String key, PlaylistStatus value) {
		// The status lives under the key "STATUS" in this private preferences file, which
		// readStatus reads back.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes the value before returning, so a readStatus call made right
				// after it sees the new status.
				editor.commit();

			}
		}
	}

	/**
	 * Each status change is both kept in the field and persisted.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}

	/**
	 * Reads the last status that was stored for the playlist loader
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// UNKNOWN is returned when no status was ever stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio123602.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reports true for either LOADING or EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reports true for either SAVING or EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Are we doing an ACTION_EXPAND operation for the current playlist?
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus test = readStatus(context);
		return test == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE read.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
}
