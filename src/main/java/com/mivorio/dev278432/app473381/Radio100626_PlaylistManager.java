/*
 * Runs each LOAD, EXPAND or SAVE intent on the IntentService worker thread and reports the outcome
 * as a local broadcast. LOAD reads the file's header through a PlaylistLoader, compares the save
 * time with the allowed age, and reads the playlist only when it is young enough. EXPAND rebuilds
 * currentPlaylist through a PlaylistExpander from the resource arrays named in the intent, and can
 * then save the result. SAVE writes currentPlaylist to the named file. Every step calls setStatus
 * before it broadcasts, because the error and not-loaded broadcasts carry that status, and
 * onDestroy cancels whatever loader or expander is still pending or running.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio100626's playlist service: loads, expands and saves its playlist one request at a time and
 * reports the results through local broadcasts; its last status is kept in preferences.
 */
public class Radio100626_PlaylistManager extends IntentService {

    // the most recently loaded or expanded playlist, and the one the next EXPAND or SAVE works on
    private static Playlist currentPlaylist;

    // held as volatile because onDestroy touches them from another thread
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last setStatus value for this instance; onDestroy reads it to spare a running
     * save, and broadcastError and broadcastNotLoaded send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Starts the action and broadcast names; PREFS_NAME is the private preferences file that holds
     * the status under the key "STATUS".
     */
    private static final String PREFIX = "com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio100626.PlaylistManager";

    /**
     * Unlike PREFIX, this prefix names no station.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra.";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public Radio100626_PlaylistManager() {
        super(Radio100626_PlaylistManager.class.getSimpleName());
    }

    /** An intent that loads the given playlist file whatever its age. */
    static Intent getLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100626_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // loadPlaylist accepts any age for a value <= 0, so 0 here skips the staleness check.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /** The prefix of this service's action and broadcast names. */
    static String getPrefix() {
        return PREFIX;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** The last status stored by the service; UNKNOWN before its first request. */
    static PlaylistStatus getStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /** Loading or expanding: the service will broadcast a playlist. */
    static boolean isActive(Context context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /** Saving, or expanding (an expansion may end with a save). */
    static boolean isBusy(Context context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels a running load (a save is let finish) or expansion when the service goes away. */
    @Override
    public void onDestroy() {
        // PlaylistLoader has no cancel method, so its state is set directly; the same field also
        // holds a save's loader, and the SAVING check leaves that one alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Makes expand stop before its next track and fetch stop between lines; build then
            // returns null.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to run.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Read for every action: LOAD reads this file, SAVE writes it, and EXPAND uses it only to
        // save after expanding.
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Without the extra, a playlist older than one day is stale; 0 accepts any age.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);
            // The default above is 24*60*60*1000 = 86,400,000 ms, which fits in an int before it
            // is widened to long.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist always assigns loader before it returns, so the check below cannot meet
            // a null loader.
            Playlist result = loadPlaylist(filename, maxAgeMillisecs);
            // A cancelled load leaves the status at LOADING inside loadPlaylist, so it is set
            // here; a null result otherwise comes with a status such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (loader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (result != null) {
                broadcastLoaded(filename, result);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so a setPlaylist call during the expansion does not change which list is
            // expanded.
            Playlist toExpand = currentPlaylist;
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Resources res = getResources();
            // Only the id and title pass to the expander; its constructor looks up the asset
            // folder remembered for that id.
            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
            expander.description = toExpand.description;
            expander.author = toExpand.author;
            expander.genre = toExpand.genre;
            expander.imageUrl = toExpand.imageUrl;
            // The HTTP fetches of .pls / .m3u files run here on the worker thread, each waiting at
            // most 15 s to connect and 15 s per read.
            Playlist result = expander.expand(
                    res.getStringArray(intent.getIntExtra(FILES_RES_ID_EXTRA, 0)),
                    res.getStringArray(intent.getIntExtra(TITLES_RES_ID_EXTRA, 0)),
                    res.getStringArray(intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0)),
                    res.getStringArray(intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0))).build();
            // build returns null for a cancel and for a failure alike, so the cancel is checked
            // first to tell them apart.
            if (expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
            } else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the new list before listeners hear of it; broadcastExpanded
                // also makes it the currentPlaylist.
                AudioService.onPlaylistExpanded(result);
                broadcastExpanded(result);
                // Without a filename extra, savePlaylist reports ERROR_SAVING after EXPANDED was
                // already broadcast.
                if (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, toExpand.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; null or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /** The playlist in the file if it is not older than maxAgeMillisecs (<= 0: any age), else null. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is read before loading; age is then now minus the save time, e.g. saved
            // 90,000,000 ms earlier is over the one-day default and STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // age >= 0 rejects a file stamped later than now, which can happen after the clock
                // is set back.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so onDestroy sees this save; the SAVING status set just above
        // keeps it from being cancelled.
        loader = new Playlist.PlaylistLoader(toSave);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        // Set before the broadcast, so a receiver calling getPlaylist already gets this list.
        currentPlaylist = playlist;
        Intent intent = newBroadcast(BROADCAST_PLAYLIST_LOADED);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        currentPlaylist = playlist;
        Intent intent = newBroadcast(BROADCAST_PLAYLIST_EXPANDED);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = newBroadcast(BROADCAST_PLAYLIST_SAVED);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
        // Tells the receiver why no playlist came, from the status loadPlaylist left.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Carries the status as it stands, so setStatus comes first. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // An intent filter must list every category of the intent it matches, so receivers need
        // CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Stores the status at once (commit), so getStatus sees it as soon as this returns. */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences write so a broadcast sent right after carries
        // the same status.
        status = newStatus;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", newStatus.name()).commit();
    }
}
