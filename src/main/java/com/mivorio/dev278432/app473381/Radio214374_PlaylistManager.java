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
 * Handles loading, expanding and saving of the current playlist. Activities communicate with this
 * service by way of messages (broadcast intents).
 */
public class Radio214374_PlaylistManager extends IntentService {

    /**
     * Action and extra keys use different prefixes, so senders and receivers must build every key
     * from these constants rather than one shared string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio214374.PlaylistManager.";
    // name of the preferences file holding the current status
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio214374.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";

    // IN: action string used to load a playlist file
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // IN: action string used to expand the current playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // IN: action string used to save the current playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // IN: action string used to cancel loading/expanding the current playlist
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // OUT: action string broadcast after loading a playlist successfully
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // OUT: action string broadcast when the current playlist could not be loaded
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // OUT: action string broadcast after expanding a playlist successfully
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // OUT: action string broadcast after saving the current playlist
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // OUT: action string broadcast when there's been an error loading/expanding/saving the current playlist
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // IN: extra for ACTION_LOAD, indicates the filename to load
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // IN: extra for ACTION_LOAD, indicates the allowable age of the loaded playlist. If the playlist
    // is older than this, it will be flagged as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // IN: extra for ACTION_EXPAND, indicates the resource id of the string-array resource
    // with the files used to populate the current playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // IN: extra for ACTION_EXPAND, indicates the resource id of the string-array resource
    // with the titles used to populate the current playlist
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // IN: extra for ACTION_EXPAND, indicates the resource id of the string-array resource
    // with the descriptions used to populate the current playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // IN: extra for ACTION_EXPAND, indicates the resource id of the string-array resource
    // with the track types used to populate the current playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // IN: extra for ACTION_EXPAND, indicates whether the expanded playlist should be saved
    // after it's been expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // OUT: extra for various actions, indicates the id of the loaded/expanded playlist.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // OUT: extra for various actions, indicates the status message for a loaded/expanded playlist.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // broadcast manager the service sends its messages with
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance; an IntentService stops itself once
     * its queue is empty, and a later instance and other components read it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread in onHandleIntent and read from the main
     * thread in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread last assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand. Nothing here resets it, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;


    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio214374_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Intents from this factory
        // therefore never yield STALE; the one-day default applies only when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the playlist is not read: on cancel, on open failure, when stale, or
     * on an I/O error. The status is set before returning, so callers can report why.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = (curTime - loader.timestamp);
                    // Stale if older than the limit, or if its timestamp is in the future. For
                    // example, with the one-day limit of 86400000 ms, a file 90000000 ms old is
                    // stale and is never read.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only after a fresh read, never for stale or
                        // failed loads.
                        AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Reads the status of the playlist manager from preferences.
     *
     * @param context Calling context.
     * @return The current status, or UNKNOWN if it can't be read for any reason.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The name must match a PlaylistStatus constant. Renaming a constant changes what
                // stored values map to.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public Radio214374_PlaylistManager() {
        super("Radio214374_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename goes straight to ERROR_SAVING and an error broadcast, without
        // touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a cancel that arrives now targets the save.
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets the current status of the playlist manager by saving it to the preferences.
     *
     * @param stat The new status.
     */
    private void setStatus(PlaylistStatus stat) {
        // The field feeds EXTRA_STATUS in broadcasts, so it must be set before any broadcastError
        // or NOT_LOADED broadcast.
        status = stat;

        // Persisted so other components can query the state through getStatus without a reference
        // to this service.
        putStatus("STATUS", stat);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so an in-progress save
        // is not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // the maximum allowable age of the playlist. Default is one day, 86400000 millis.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // if we were cancelled then we want to make sure the broadcast
                    // contains an error status.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent done = new Intent();
                                done.setAction(ACTION_PLAYLIST_LOADED);
                                done.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                done.putExtra(EXTRA_FILENAME, filename);
                                done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(done);
                            }
                        } else {
                            Intent notify = new Intent();
                            notify.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notify.putExtra(EXTRA_STATUS, status.name());
                            notify.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notify);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // no filename was sent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by a previous load or by
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        // if we were cancelled before we even finished loading then we want to
                        // bail at this point, and make sure the broadcast contains an error
                        // status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are read from the resource ids passed in the
                                // intent; 0 is used when an extra is missing.
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descs = res.getStringArray(descId);
                                String[] types = res.getStringArray(typesId);

                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.image = playlist.image;

                                expanded = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a successful build, so a cancelled
                    // expansion is never broadcast as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent done = new Intent();
                            done.setAction(ACTION_PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = expanded;
                            done.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(done);
                        }

                        // The save runs synchronously on the worker thread, after the EXPANDED
                        // broadcast, and changes the status to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            // note that this runs synchronously on the service's worker thread.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This SAVING status is set again inside savePlaylist. A null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing required because onStartCommand marks it cancelled.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent processes intents one
        // at a time. A cancel queued there would run only after the work it is meant to stop.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            // stop any work we're doing
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stop the service
            stopSelf();
        }

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, so callers must call setStatus first.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent done = new Intent();
        done.setAction(ACTION_PLAYLIST_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(done);
    }

    private void putStatus(String keyName, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, stat.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
