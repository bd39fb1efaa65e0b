/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the current playlist from string-array
 * resources and may then save it. SAVE writes the current playlist to a file. CANCEL is acted on
 * in onStartCommand before it is queued. Results reach clients as local broadcasts, and each
 * status change is also written to private SharedPreferences, so the static queries report the
 * last status from any context. The static currentPlaylist passes the playlist from one step to
 * the next: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Cancellation crosses threads
 * through the volatile cancelled flag and the loader and expander references.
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

/*
 ****************************************************************************************
 PlaylistManager is responsible for loading, expanding and persisting a radio station
 playlist off the UI thread.
 ****************************************************************************************
 */
public class Radio142438_PlaylistManager extends IntentService {

    // Statics
	private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus persists the status name in the PREFS_NAME preferences; getStatus
     * reads the same key.
     */
    private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager";
	private static final String PREFIX_KEY = "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.";

	// Members
    private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate; every broadcast method dereferences it, so no broadcast may be sent
	 * before onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false, so once it is set, later LOAD and EXPAND
	 * intents handled by this instance take their cancelled paths.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each EXPAND; onStartCommand and onDestroy read it from the main thread to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast
	 * report it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; cancellation marks its state field directly.
	 */
	private volatile Playlist.PlaylistLoader loader;

	// Create an intent that loads the given playlist file.
	static Intent createLoadIntent(Context context, final String filename) {
		// Explicit intent aimed at this service; it passes through onStartCommand and is then
		// handled on the worker thread.
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio142438_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	public Radio142438_PlaylistManager() {
		// The name labels the worker thread that IntentService creates for onHandleIntent.
		super("Radio142438_PlaylistManager");
	}

    // Load a playlist.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null unless the load completed, was neither cancelled nor failed, and passed the
        // age check. Each outcome is recorded through setStatus, except a cancelled load, which
        // leaves the status at LOADING for onHandleIntent to settle.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long sinceLoaded = 0L;
                // Taken before load runs, so the age is measured from when loading began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    sinceLoaded = timeNow - loader.timestamp;
                    // A maximum age of zero or less disables the check. With the one-day default
                    // of 86,400,000 ms and a file stamped two days ago, sinceLoaded is
                    // 172,800,000, so the status is STALE and null is returned. A timestamp later
                    // than timeNow gives a negative age, which is also treated as stale.
                    if (maxAgeMillisecs <= 0L || (sinceLoaded >= 0L && sinceLoaded <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Catching FileNotFoundException ahead of its superclass IOException separates a
                // missing file (NOT_FOUND) from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Get the last status of the playlist manager.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value, not the instance field, so it needs no running service; it
        // gives UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusname = PlaylistStatus.UNKNOWN.name();
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS)) {
            statusname = sharedPref.getString(STATUS, statusname);
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // persistStatus stores only name() values, so stored names convert back.
            status = PlaylistStatus.valueOf(statusname);
        }
        return status;
    }

	// Get the statics prefix key
	public static String getPrefixKey() {
		return PREFIX_KEY;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        // Installs the playlist that a later EXPAND uses as its source and a later SAVE writes.
        currentPlaylist = playlist;
    }

	// Save a playlist.
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
		// with an error broadcast; only a completed save reports SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    // Set the current status of the playlist manager.
    private void setStatus(PlaylistStatus status) {
        // Updates the field and the preferences together, so the static queries and the broadcasts
        // report the same status.
        this.status = status;
        persistStatus(STATUS, status);
    }

    // Broadcast that playlist has been saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Persist the last status of the playlist manager.
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step, such
                // as a broadcast, runs.
                editor.commit();
            }
        }
    }

    // Broadcast that an error occurred.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the field's current value, so every caller sets the failing status first and
        // broadcasts after.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent rather than added as an extra.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Get the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Check whether the manager is expanding a playlist.
    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    // Check whether the manager is loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status once, so both comparisons test the same value.
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
	}

    // Check whether the manager is saving or expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
		// onCreate runs before onStartCommand, so the manager exists before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Cancel a running load unless a save is in progress, and cancel any running expansion.
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is marked; a finished one keeps its state.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    // Handle an intent from the client.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, while the main thread may read
        // loader, expander and status concurrently.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so a request that is rejected still
                // passes through the loading status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always puts 0, which disables the check.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrives mid-load overrides any status
                // loadPlaylist set; a cancelled expander left from an earlier EXPAND in this
                // instance also counts.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast playlist loaded if it was loaded from file and not cancelled midway through.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast playlist was not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn the reason from the status loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the source; without one, the request ends at
                // ERROR_EXPANDING with an error broadcast that carries no id.
                Playlist srcPlaylist = currentPlaylist;
                Playlist playlist = null;
                String srcPlaylistId = "";
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // Get the srcPlaylist source data from arrays in resources.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so only the boolean extra
                    // decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Skip the expansion if the manager was cancelled during execution of this intent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        // Expand srcPlaylist using string arrays from Android resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each EXPAND gets a new expander, published through the volatile
                            // field so that onStartCommand can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                // The extras map as they stand: files to parts, titles to names,
                                // descriptions to urls and track types to types, passed to expand
                                // in that order.
                                String[] parts = resources.getStringArray(files);
                                String[] names = resources.getStringArray(titles);
                                String[] urls = resources.getStringArray(descriptions);
                                String[] types = resources.getStringArray(trackTypes);

                                // Copy the remaining playlist properties to the expander.
                                expander.description = srcPlaylist.description;
                                expander.author = srcPlaylist.author;
                                expander.image = srcPlaylist.image;
                                expander.genre = srcPlaylist.genre;
                                playlist = expander.expand(parts, names, urls, types).build();
                            }
                        }
                    }
                    // A null expander here means resources were null, so playlist is also null and
                    // the request ends at ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, which currentPlaylist becomes
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast playlist expanded if the expanded playlist isn't null.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Save to file before exiting if required.
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so receivers hear of the
                                // expansion before SAVED or ERROR_SAVING replaces EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Broadcast playlist not expanded.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                    } else {
                        // expander cancelled midway
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if that is null, the result
                // is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Cancel the execution of an intent regardless of what is running in the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any current task.
			if (loader != null) {
				// Marks the loader whatever its state, unlike onDestroy, which leaves it alone
				// during a save.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	        if (expander != null) {
                expander.cancel();
            }
			// stopSelf with no id asks the system to stop the service regardless of queued
			// intents, which leads to onDestroy and its own cancel checks.
			stopSelf();
		}
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
