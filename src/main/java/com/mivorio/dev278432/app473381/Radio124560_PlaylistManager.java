/*
 * Runs playlist work on a background queue: a load, expand or save request arrives as an Intent,
 * onHandleIntent dispatches on its action, and the outcome goes out as a local broadcast. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, so the static checks can
 * answer from any Context even while the service is stopped. Loaded or expanded playlists are kept
 * in the static sharedPlaylist, which the expand and save actions then read, so a load or
 * setSharedPlaylist must come first. Cancel requests are caught in onStartCommand, which flags the
 * running loader or expander instead of waiting in the queue.
 */
package com.mivorio.dev278432.app473381;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124560_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.broadcast";

    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    /**
     * Set in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send its name, and onDestroy reads it so it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and expander hold the work in progress so that onStartCommand and onDestroy, which
     * run on the main thread, can cancel what onHandleIntent is doing on the worker thread; hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request in onStartCommand and never reset in this class, so once true,
     * later load and expand intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setSharedPlaylist, and read through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager";


    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness test in
     * loadPlaylist so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio124560_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio124560_PlaylistManager() {
        super("Radio124560_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough; otherwise returns null and leaves the reason in status (ERROR_LOADING, STALE
     * or NOT_FOUND), except on a plain cancel, where status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Stored in the field before loading, so a cancel arriving meanwhile can reach it.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        try {
            // Taken before the load, so age counts from when the request started rather than when
            // reading ended.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                long age = now - loader.timestamp;
                // Example: with a max age of 24 hours, a file stamped 25 hours ago gives an age of
                // 25 h and is STALE; a timestamp later than now gives a negative age and is also
                // STALE; a max age of 0 skips the test.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches AudioService; the caller still has to
                    // broadcast it, which is also what sets sharedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it. A null playlist or a null or
     * empty name fails at once with ERROR_SAVING, and an IOException ends the same way after
     * printing its trace. Success sets SAVED and broadcasts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field; onDestroy skips the loader while status is SAVING, so a running
            // save is not marked cancelled when the service stops.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a pending or running load is marked cancelled,
        // and a pending or running expansion is cancelled.
        if (null != loader && status != PlaylistStatus.SAVING) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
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

            // Defaults to 24 hours only when the extra is missing; createLoadIntent always sends
            // 0.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * AlarmManager.INTERVAL_HOUR);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Checked after loading because onStartCommand may flag a cancel while the load runs;
            // any cancel flag wins over a loaded result and is reported as CANCELLED_LOADING.
            if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null here means stale, missing or unreadable; receivers learn which from the
            // status extra of the not-loaded broadcast.
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever sharedPlaylist holds, so a playlist must have been
            // loaded, expanded or set beforehand; with none, ERROR_EXPANDING is broadcast without
            // a filename or id.
            Playlist playlist = getSharedPlaylist();
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the cancel and error broadcasts below can name the playlist.
            String playlistId = playlist.id;

            // The four resource ids default to 0, so the intent has to carry real string-array ids
            // for all of them before getStringArray is called.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveOnCompletion = false;
            // An empty filename turns saving off; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveOnCompletion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        expandedPlaylist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (null == expander) {
                            expandedPlaylist = null;
                        } else {
                            String[] allFiles = res.getStringArray(filesResId);
                            String[] allTitles = res.getStringArray(titlesResId);
                            String[] allDescriptions = res.getStringArray(descriptionsResId);
                            String[] allTrackTypes = res.getStringArray(trackTypesResId);

                            // Copy some of the playlist properties

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.genre = playlist.genre;

                            // expand receives the arrays in the order files, titles, descriptions,
                            // track types, and build turns the result into the new playlist.
                            expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes)
                                    .build();
                        }
                    }
                }
            }
            // A cancel may arrive while expand runs; it is reported as CANCELLED_EXPANDING even if
            // an expanded playlist was built.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, the broadcast and sharedPlaylist all get the expanded copy.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save starts only after EXPANDED has been broadcast, so receivers see the
                // expansion before the SAVING and SAVED steps.
                if (saveOnCompletion) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves sharedPlaylist under the given filename; a missing playlist or name ends as
            // ERROR_SAVING.
            Playlist playlist = getSharedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // Nothing left to do here: onStartCommand already acted on the cancel when the intent
        // arrived, before it waited in the queue.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, so the cancel reaches work
        // already running in onHandleIntent. The intent is still passed to super and queued, where
        // it is ignored.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These static checks read the persisted status, so they work from any ContextWrapper even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null == sharedPreferences) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null == editor) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after setStatus sees the
        // new value.
        editor.commit();
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies are updated: the field for this instance's broadcasts and onDestroy, and the
        // preference for the static checks.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned
        // back into the enum.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null == sharedPreferences) {
            return defaultStatus;
        }
        String statusName = sharedPreferences.contains(PREF_STATUS) ?
                sharedPreferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name())
                : null;
        return statusName != null ? PlaylistStatus.valueOf(statusName) : defaultStatus;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null == playlist) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // sharedPlaylist is set before sending, so a receiver can fetch the playlist through
        // getSharedPlaylist; only its id travels in the intent.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The status sent here is NOT_FOUND, STALE or ERROR_LOADING, as left by loadPlaylist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replacing sharedPlaylist means later expand or save requests work on this expanded
        // playlist rather than the loaded one.
        sharedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code put a playlist in place without loading it, ahead of an expand or save
     * request.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Radio124560_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Returns the leading part shared by the ACTION_ and broadcast names above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio124560.PlaylistManager.";
    }
}
