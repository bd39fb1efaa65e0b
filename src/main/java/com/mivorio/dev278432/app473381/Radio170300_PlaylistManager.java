/*
 * Runs playlist jobs (load, expand, save, cancel) one intent at a time on an IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in SharedPreferences, so the static helpers such as readStatus and
 * isExpanding can query progress from any component without a reference to the service. The last
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND takes as its
 * input and SAVE writes out. Cancellation arrives through onStartCommand on the main thread and is
 * seen by the worker through the volatile cancelled flag and the loader and expander it flips.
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
import android.text.format.DateUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio170300_PlaylistManager extends IntentService {

    // Instance
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written by the worker in onHandleIntent and cancelled from the main thread in onStartCommand
     * or onDestroy, hence volatile; it holds the expander of the most recent EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Instance
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on ACTION_CANCEL and never reset in this class, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Instance
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Static
    private static Playlist currentPlaylist;

    /**
     * Keeps the in-memory copy, read by broadcasts and onDestroy, in step with the persisted copy
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_PLAYLIST_MANAGER_STATUS, newStatus);
    }

    /**
     * Load a playlist file
     *
     * @param filename  - the filename
     * @param maxAge    - refuse to load if age (millisecs) > maxAge. no constraint is imposed if maxAge <= 0
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null for a missing, failed, cancelled or too-old file; the cause is left in
        // status for the caller to broadcast.
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed while opening yields no playlist; a failure
                // sets ERROR_LOADING, a cancel leaves the status as it was.
                boolean childAlive = loader.isCancelled() || loader.isFailed();
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!childAlive) {
                    // Example: loadStart 100000 and timestamp 40000 give age 60000, well under one
                    // day (86400000), so the playlist is FRESH; a timestamp later than loadStart
                    // gives a negative age and counts as STALE.
                    final long age = loadStart - loader.timestamp;
                    // A maxAge of zero or less, as sent by createLoadIntent with MAX_AGE_NONE,
                    // skips the age test entirely.
                    if (maxAge <= 0) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The listener is notified here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        boolean tooOld = age < 0 || age > maxAge;
                        if (!tooOld) {
                            newPlaylist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(newPlaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            newPlaylist = null;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and is kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Builds a LOAD intent with no age limit, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(context, Radio170300_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, MAX_AGE_NONE);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet; otherwise the stored enum name is turned
     * back into a PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
                String statusName = prefs.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        // Example: the prefs name followed by a dot, so callers can build keys that sit under this
        // manager's name.
        return SHARED_PREFS_NAME_PLAYLIST_MANAGER + ".";
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared with every
     * caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio170300_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Radio170300_PlaylistManager");
    }

    private static final String ACTION_LOAD =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";

    static final String ACTION_EXPAND =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.EXPAND";

    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Zero means no age limit, following the rule in loadPlaylist that maxAge <= 0 imposes no
     * constraint.
     */
    private static final long MAX_AGE_NONE = 0;

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";

    public static final String SHARED_PREFS_NAME_PLAYLIST_MANAGER = "com.mivorio.dev278432.app473381.Radio170300.PlaylistManager";

    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in the constructor because the service Context is only usable once
        // onCreate runs; every broadcast below stays inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver built in savePlaylist, so it is left
        // alone and a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so load, expand and
        // save never run at the same time within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day (24 hours) applies when the intent carries no max-age
                // extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // check playlist age
                // An absent or empty filename fails at once with ERROR_LOADING; the error
                // broadcast carries the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals wins over the load result, so even a
                    // playlist that did load is reported as CANCELLED_LOADING and is not stored in
                    // currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // playlist not loaded...
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure to receivers, for example NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (playlist != null) {
                            // playlist loaded...
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The input is read once, so a concurrent setCurrentPlaylist cannot change it
                // partway through the expand.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist newPlaylist = null;
                    final String playlistId = oldPlaylist.id;

                    // Each id reads as 0 when its extra is absent, so callers must supply all four
                    // array resource ids.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" never saves; a null filename with the flag set does
                    // call savePlaylist, which then rejects it with ERROR_SAVING and an error
                    // broadcast.
                    final boolean autoSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel sent before this intent
                    // began skips the expand work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                // set arrays of properties
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descs = res.getStringArray(descsId);
                                String[] types = res.getStringArray(typesId);

                                // copy over properties from the original playlist
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expander is built from the id and title only, so the
                                // remaining playlist metadata is copied across by hand.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;

                                // do the actual expand
                                newPlaylist = playlistExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled expand is
                    // reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener is given the expanded playlist, which currentPlaylist
                            // then becomes.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                        // Saving happens only after the EXPANDED broadcast, so receivers learn of
                        // the expansion first and of the save or save error afterwards.
                        if (autoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this point; a null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // intentionally blank - cancelled flag is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job already running on the worker instead of waiting behind it.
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
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the current status name every time; the filename and playlist id extras are
     * present only when they are non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Example: a null playlist, a null filename or "" makes ok false before any I/O, which
        // leads straight to ERROR_SAVING.
        boolean ok = !(playlist == null || filename == null || "".equals(filename));
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // The saver is stored in the loader field so that onDestroy, seeing status SAVING,
            // leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        // Handles both early rejection and an IOException from save with the same status and
        // broadcast.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // reads it through readStatus.
                editor.commit();
            }
        }
    }
}
