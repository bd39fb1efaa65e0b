/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through a local broadcast. Each step sets a status that is kept both in a field and in
 * private shared preferences, so the static getStatus and isBusy helpers can read progress from
 * any component. A loaded or expanded playlist becomes the static current playlist before its
 * broadcast is sent, and an expansion can go on to save its result. A CANCEL request is acted on
 * in onStartCommand as soon as it arrives: it sets a flag and cancels the active loader or
 * expander, and the queued work checks both after it returns.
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

public class Radio241258_PlaylistManager extends IntentService {

	// static accessor methods

	private static final String PLAYLIST_MANAGER_PREFIX_ = "com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.";

	public static String getPrefix() { return PLAYLIST_MANAGER_PREFIX_; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Reads the status that setStatus last stored, so no service instance is needed; returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;	
	}

	static boolean isExpanding(ContextWrapper wrapper) { 
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// static helper methods

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
		// is accepted; an intent without this extra gets one day as the default in onHandleIntent.
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.LOAD", null, context, Radio241258_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Playlist loading and saving

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		PlaylistStatus status;
		try {
			// The clock is read before loading, so the age is measured from the start of the
			// request.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				// nothing loaded; a failure sets ERROR_LOADING, a cancel is recorded by the caller
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long ageMillis = nowMillis - loader.timestamp;
			// A playlist is stale when it is older than the limit or when its timestamp lies in
			// the future. For example, with the one-day default of 86,400,000 ms, a timestamp
			// 90,000,000 ms old is rejected as STALE. A limit of 0 or less skips the check.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Only the audio service is told here; making the playlist current and broadcasting it
			// is left to playlistLoaded in the caller.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}	catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename fails before any file is touched, and the
		// status becomes ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls getStatus
			// sees the final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}	catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public Radio241258_PlaylistManager() {
		super("Radio241258_PlaylistManager");   
	}

	// Instance data

	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last value given to setStatus; broadcasts copy it into their STATUS extra. The
	 * volatile fields are shared between the worker thread and onStartCommand and onDestroy on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and read by the load and expand handlers once their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// Lifecycle 

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress, so a write under way is
		// not interrupted from here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Intent instruction handling

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is set first, so isBusyLoading reports true for the whole request, including
			// the filename check.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}	
			if (playlist != null) {
				playlistLoaded(filename, playlist);
				return;
			}
			// Not loaded - report last error status
			Intent notLoadedIntent = new Intent();
			// The status still holds the reason that loadPlaylist recorded, such as NOT_FOUND,
			// STALE or ERROR_LOADING.
			notLoadedIntent.setAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
			notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		}

		if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			
			Playlist currPlaylist = currentPlaylist;
			// Expansion works on the current playlist; its id is kept in id so that error
			// broadcasts can name it.
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = currPlaylist.id;

			// string-array resource ids describing the tracks
			int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
			// All four string-array resources are read below and handed to the expander together.
			int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check, so with the flag set savePlaylist then
			// records ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			}	else if (currPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and title and also takes
					// its description, author, image and genre.
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = currPlaylist.description;
						expander.author = currPlaylist.author;
						expander.image = currPlaylist.image;
						expander.genre = currPlaylist.genre;
						// Run the expander in the current thread
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If a cancel from onStartCommand arrived during expand(), the request reports
			// CANCELLED_EXPANDING whatever expand() returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent intentExpanded = new Intent();
					intentExpanded.setAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers that call getCurrentPlaylist see it.
					currentPlaylist = playlist;
					intentExpanded.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentExpanded);
				}
				// The save runs on this thread after the broadcast and moves the status on from
				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			return;
		}

		if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If there is no current playlist, savePlaylist records ERROR_SAVING and sends an
			// ERROR broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
			return;
		}

		if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.CANCEL".equals(action)) {
			// cancel is handled in onStartCommand
			return;
		}
	}

	/*
	 * Handle action Cancel in onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// takes queued intents one at a time on the worker thread, so a CANCEL handled here can
		// reach a load or expand that is already running. The CANCEL intent is still queued by
		// super, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.CANCEL".equals(action)) {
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

	// Broadcaster

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is copied from the field, so each caller sets the failing status before
		// calling this.
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Shared Preferences

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	/*
	 * Makes the loaded playlist current and broadcasts it.
	 */
	private void playlistLoaded(String filename, Playlist playlist) {

		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast, so receivers can fetch it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
