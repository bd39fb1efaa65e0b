/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager intents, and loaded or expanded playlists
 * are passed to AudioService. Progress is kept as a PlaylistStatus, both in a volatile field and
 * in private SharedPreferences, so the static getStatus and isLoading/isExpanding/isSaving helpers
 * can read it from other components. The current playlist lives in a static field that all
 * instances share, and LOAD or setLoadedPlaylist must fill it before EXPAND or SAVE can succeed.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running loader
 * and expander and stops the service.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1585269272_3bb0074773_PlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.ERROR";
    static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.EXPAND";
    /**
     * Private, so a load intent is normally built with createLoadIntent, which also fills the
     * filename and max-age extras.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.SAVE";
    static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    /**
     * Read when a LOAD is handled; inside this class only createLoadIntent sets it, always to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;
    /**
     * Preference key holding the PlaylistStatus name; getStatus and putStatus must use this key
     * and the PREFERENCES_NAME file for readers and writers to agree.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    private static final String KEY_PREFIX = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager";

    /**
     * Per-instance copy of the last status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class clears it, so after a cancel every later LOAD or EXPAND handled by the same instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Hold the work in progress so onStartCommand and onDestroy, on the main thread, can cancel
     * it; each new load, save or expand replaces the reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Shoutcastradio_1585269272_3bb0074773_PlaylistManager() {
        super("Shoutcastradio_1585269272_3bb0074773_PlaylistManager");
    }

    /**
     * Uses a max age of 0, so a playlist loaded through this intent is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Shoutcastradio_1585269272_3bb0074773_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passes. Every other path returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        // Stored in the field before loading, so a cancel arriving meanwhile can mark this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a one-day maximum of 86,400,000 ms and a timestamp two days
                    // old, the age of 172,800,000 exceeds it and the status becomes STALE; a
                    // timestamp later than now gives a negative age and is also stale.
                    long playlistAge = now - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMilliSecs > 0L && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status, which an earlier instance may have written, and gives UNKNOWN
     * when nothing is stored; the stored text must be a PlaylistStatus constant name, since
     * valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_MANAGER_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without going
     * through LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, as
     * does an IOException; on success the status is SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            // SAVING is set before writing, so onDestroy does not mark this loader cancelled while
            // the save runs.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so static readers in other components see the new status as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PLAYLIST_MANAGER_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored; a null filename or id is left out, as
     * every EXPAND error does with the filename.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving, because one expand can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService runs onCreate before it hands intents to
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // No loader is marked cancelled while the status is SAVING, so a save in progress is not
        // interrupted; the expander is cancelled whatever the status.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // createLoadIntent always supplies the max age, so the one-day default below
                // applies only to load intents that lack that extra.
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked first and wins even when a playlist was returned;
                    // the expander test looks at whichever expander this instance last created.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (newPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else if (newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on a snapshot of the shared playlist; a null one ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist tempPlaylist = loadedPlaylist;
                if (tempPlaylist != null) {
                    final String loadedPlaylistId = tempPlaylist.id;
                    Resources resourceUtils;
                    Playlist newPlaylist = null;
                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must send all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int audioTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the extra is true and the filename is not empty; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
                    // A cancel that arrived before this intent was handled ends it here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else if (tempPlaylist == null) {
                        tempPlaylist = null;
                    } else if ((resourceUtils = getResources()) != null) {

                        // The expander takes the id and title from the loaded playlist, and the
                        // remaining metadata is copied onto it, so the expanded playlist keeps
                        // them while its tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
                        if (expander != null) {
                            String[] files = resourceUtils.getStringArray(filesResId);
                            String[] titles = resourceUtils.getStringArray(titlesResId);
                            String[] descriptions = resourceUtils.getStringArray(descriptionsResId);
                            String[] audioTypes = resourceUtils.getStringArray(audioTypesResId);
                            expander.description = tempPlaylist.description;
                            expander.author = tempPlaylist.author;
                            expander.image = tempPlaylist.image;
                            expander.genre = tempPlaylist.genre;
                            newPlaylist = expander.expand(files, titles, descriptions, audioTypes).build();
                        }
                    }
                    // Error broadcasts carry the id captured at the start, naming the playlist
                    // whose expansion failed or was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the newly expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a following
                            // SAVE or getLoadedPlaylist gets the expanded version.
                            loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after EXPANDED has been broadcast, so its SAVED or
                        // ERROR_SAVING status is reported as a separate outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored first; savePlaylist may then replace it with ERROR_SAVING when
                // no playlist is loaded or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
            // the loader and expander while the worker thread is still busy, instead of waiting
            // its turn in the queue.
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
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
