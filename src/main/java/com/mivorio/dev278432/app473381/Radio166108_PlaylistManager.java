/*
 * Runs playlist loading, saving and expansion as queued background jobs: each intent's action
 * picks a branch in onHandleIntent, which drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander, records the result as a PlaylistStatus and announces it through local
 * broadcasts. Every status change goes through setStatus, which keeps it in a field and also
 * writes it to private SharedPreferences, so the static getStatus helpers can read it from any
 * context. A loaded or expanded playlist is kept in a static field that later jobs share, and SAVE
 * and EXPAND work on that playlist, so a load must succeed first. Cancellation arrives through
 * onStartCommand, ahead of the job queue.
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

/**
 * As an IntentService, onHandleIntent runs queued intents one at a time on one worker thread,
 * while onStartCommand and onDestroy run on the main thread; the loader, expander, cancelled and
 * status fields that both sides touch are volatile.
 */
public class Radio166108_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the status; getPrefsKeyPrefix returns it with
     * a trailing dot.
     */
    static final String PREFS_KEY_PREFIX = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    static final String PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.LOAD";
    static final String PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.SAVE";
    static final String PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.EXPAND";
    static final String PLAYLIST_MANAGER_ACTION_CANCEL
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.action.CANCEL";

    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_BROADCAST_ERROR
            = "com.mivorio.dev278432.app473381.Radio166108.PlaylistManager.broadcast.ERROR";

    /**
     * Long extra for LOAD: zero or negative turns the age check off, and when it is absent the job
     * uses one day.
     */
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Integer ids of string-array resources for EXPAND; the four arrays are passed in this order
     * to PlaylistExpander.expand.
     */
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String PLAYLIST_MANAGER_EXTRA_FILENAME
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_STATUS
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    /**
     * Boolean for EXPAND: when true and the filename is not empty, the expanded playlist is
     * written to that file afterwards.
     */
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Hold the job now working so that onStartCommand and onDestroy, on the main thread, can
     * cancel it; each job replaces them with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Radio166108_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio166108_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the saved playlist from filename and returns it only when the read succeeded, was not
     * cancelled and passed the age check, otherwise null; the status it leaves tells the caller
     * why. A cancelled read sets no status here and is reported by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when the job started.
                // Example: with the one-day max age of 86,400,000 ms, a file saved 7,200,000 ms
                // earlier is FRESH, while a timestamp later than now gives a negative age and
                // counts as STALE.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long timeSinceSaved = currentTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || // don't check expiry
                        (timeSinceSaved >= 0 && timeSinceSaved <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist through a loader built around it and broadcasts SAVED or ERROR with the
     * filename; a null playlist, or a null or empty filename, fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field while status is SAVING, so onDestroy leaves this write
            // alone instead of marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change must pass through here so that the field and the stored preference
     * agree; the static getStatus reads only the preference.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatusPref(PREFS_KEY_STATUS, statusToSet);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, so callers must set the failing status first; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // get error to broadcast
        Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the calling job goes on.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set once here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while status is SAVING, when the
        // loader field holds a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent or an unknown action does nothing. CANCEL reaches
     * this method too, after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used when LOAD carries no max-age extra;
        // createLoadIntent sends 0 instead, which skips the age check.
        final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day

        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST.equals(action)) {
                Intent broadcastIntent;

                // Set before validation so that isLoadingOrExpanding reports true from the start
                // of the job.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load so that a cancel arriving during the read wins over any
                // result. The expander field is checked too, so a cancelled earlier expansion also
                // marks this load cancelled.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so that receivers can fetch it with
                    // getCurrentPlaylist right away.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVE works on the playlist kept from the last load or expand; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                // Expansion needs a playlist already held; without one it fails before any
                // resources are read.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                Resources resources;
                String[] files = null, titles = null, descriptions = null, trackTypes = null;
                int resId, filesResId, titlesResId, descriptionsResId, trackTypesResId;

                resId = 0;

                String playlistId = playlist.id;

                // All four resource id extras are needed: the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, resId);
                titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, resId);
                descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, resId);
                trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, resId);

                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                // Only an empty filename turns saving off here; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    resources = getResources();

                    if (resources != null) {
                        // Stored in the field before expanding so that a CANCEL handled meanwhile
                        // can stop it through expander.cancel.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the source playlist's id and title and
                            // copies its other metadata, so the expanded playlist keeps them.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.genre = playlist.genre;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces currentPlaylist
                    // and before the EXPANDED broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast, so listeners see EXPANDED first, then SAVED
                // or an error for the file.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // do nothing here - need onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
        // once on the job in progress instead of waiting its turn.
        if (intent != null &&
                PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, which runs onDestroy; the CANCEL intent still goes to the
            // superclass and so is queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        // The explicit component starts this service, and the LOAD action selects the load branch
        // of onHandleIntent.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST, null,
                context, Radio166108_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        // a max age of 0 loads the playlist regardless of its age
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefsKeyPrefix() {
        // Adds a dot to the preferences file name, while the file this class opens uses the name
        // without the dot.
        return PREFS_KEY_PREFIX + ".";
    }
    /* package */ static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the status last stored by setStatus, or UNKNOWN when none was stored; a stored
        // name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_KEY_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Each of these helpers reads the preferences again on every call, not the instance's
        // status field.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /* package */ static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next SAVE or EXPAND will use.
        currentPlaylist = playlist;
    }

}
