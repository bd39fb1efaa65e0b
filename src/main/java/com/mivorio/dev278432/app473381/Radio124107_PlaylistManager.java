/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll progress through
 * getStatus, isLoading, isExpanding and isSaving. A successful LOAD puts its result in the static
 * sharedPlaylist slot, and EXPAND and SAVE read from that slot, so one of them only works after a
 * LOAD or a setSharedPlaylist call. A CANCEL request is acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks once loading or expanding returns.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import android.content.Context;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio124107_PlaylistManager extends IntentService {
	/**
	 * Replaced by each loadPlaylist and savePlaylist call; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so it stays true for the rest
	 * of this service instance's lifetime.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is the handoff between a LOAD
	 * request and later EXPAND or SAVE requests.
	 */
	private static Playlist sharedPlaylist;

	public Radio124107_PlaylistManager() {
		super("Radio124107_PlaylistManager");
	}

	/*
     * Extras to pass to service
     */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static String getActionPrefix() {
		return "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(android.content.Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper wrapper) {
		android.content.SharedPreferences prefs = wrapper.getSharedPreferences(Radio124107_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(Radio124107_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Radio124107_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel at any point except during save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is one day (86,400,000 ms); createLoadIntent
			// always sets it to 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * DateUtils.DAY_IN_MILLIS);
			Playlist playlist;
			// A null or empty filename is reported as ERROR_LOADING without attempting a load.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked after loading returns, so a playlist that loaded while a
			// cancel arrived is dropped and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				setSharedPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// EXPAND needs the playlist placed in the shared slot by an earlier LOAD or a
			// setSharedPlaylist call.
			final Playlist deflatedPlaylist = getSharedPlaylist();
			if (deflatedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = deflatedPlaylist.id;
			// All four resource ids must be supplied: the default of 0 is not a valid id, and
			// Resources.getStringArray throws NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is skipped for an empty filename; a null filename still passes here and
			// savePlaylist then reports it as ERROR_SAVING.
			final boolean saveWhenExpanded = "".equals(filename)
					? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (deflatedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// A new expander per request, kept in the field so onStartCommand and
					// onDestroy can cancel it while expand runs.
					expander = new Playlist.PlaylistExpander(deflatedPlaylist.id, deflatedPlaylist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
						expander.description = deflatedPlaylist.description;
						expander.author = deflatedPlaylist.author;
						expander.imageUrl = deflatedPlaylist.imageUrl;
						expander.genre = deflatedPlaylist.genre;
						// The four arrays are handed over together; the metadata is copied from
						// the shared playlist first so the built playlist keeps it.
						playlist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
					}
					else playlist = null;
				}
				else playlist = null;
			}
			else playlist = null;
			// An expansion that was cancelled is discarded even if it returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				// Status becomes EXPANDED before the notification and broadcast; with
				// saveWhenExpanded it then moves on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed here, and the shared slot is replaced by it
				// below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setSharedPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				if (saveWhenExpanded) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever the shared slot holds; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getSharedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a request that is already running on the worker; onHandleIntent does nothing
			// for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again under its own SAVING rule.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; for example, with a one-day limit
	 * a file stamped two days ago gives fileAge 172,800,000 ms, which exceeds 86,400,000, so the
	 * status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(Radio124107_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as STALE
					// unless maxAgeMilliSecs is 0 or less, which turns the age check off.
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(Radio124107_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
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
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader built around the playlist, and it replaces the loader
			// field that cancellation acts on.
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
	 * Both copies are updated; the commit in saveStatusPref is synchronous, so getStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null; EXTRA_STATUS always
	 * carries the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
