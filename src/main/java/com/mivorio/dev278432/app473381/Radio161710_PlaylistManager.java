/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * records each stage as a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, where readStatus and the is* helpers read it. LOAD puts the loaded playlist
 * in the static current playlist. EXPAND rebuilds that playlist from four string-array resources,
 * makes the result current and may then save it. SAVE writes the current playlist to a file.
 * Outcomes go out as local broadcasts, and CANCEL is handled in onStartCommand on the main thread
 * while the worker may still be busy.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio161710_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; it is set after a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread; status starts as UNKNOWN in each
     * instance and only setStatus keeps it in step with the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest LOAD or SAVE; savePlaylist replaces it with one that wraps
     * the playlist being saved, which is why onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the expander of the latest EXPAND even after it finishes, so a cancelled one also
     * makes a later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio161710_PlaylistManager() {
        super("Radio161710_PlaylistManager");
    }

    /**
     * Returns a new Intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.LOAD", null,
                context, Radio161710_PlaylistManager.class);
        result.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        result.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Reads the status last stored by setStatus and returns UNKNOWN when none was stored; a stored
     * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev278432.app473381.Radio161710.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving here and as loading in isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated before the name is stored; broadcastError reads the field, so callers
     * must set the status before they broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, and every setStatus call comes from onHandleIntent
                // on the worker thread, so the new value can be read as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; a load in progress is. The expander is cancelled in both cases.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel reaches a loader
        // or expander busy in onHandleIntent; the intent still goes to super and later reaches
        // onHandleIntent, which ignores it.
        if (intent != null && "com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or too old, or
     * when the load was cancelled. Each case except cancellation sets its own status; on
     * cancellation the status stays LOADING, as onHandleIntent set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so a slow load does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With maxAgeMillis of one day (86,400,000) and a file stamped two days before
                    // now, fileAge is 172,800,000, which is above the limit, so the status becomes
                    // STALE and null is returned.
                    final long fileAge = now - loader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent checks the cancel signals, so
                        // AudioService gets the playlist even when the LOAD is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.LOAD".equals(action)) {
                // load
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is one day; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancel signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets it.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.EXPAND".equals(action)) {
                // expand
                setStatus(PlaylistStatus.EXPANDING);
                String newPlaylistId = null;
                // EXPAND works only on the current playlist, so a LOAD or setCurrentPlaylist must
                // come first; otherwise the result is ERROR_EXPANDING with neither a filename nor
                // an id.
                Playlist playlist = Radio161710_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    newPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // names no array.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveTo = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs both the flag and a non-empty target filename.
                    final boolean saveAfter = !"".equals(saveTo)
                            && intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL received earlier stops here, before any resource is read, and the
                    // error carries the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander gets the current playlist's id and title here and
                            // copies its description, image URL, author and image just below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expander cancelled during
                    // expand gives CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED stays stored only briefly when a save follows.
                        if (expandedPlaylist != null && saveAfter) {
                            savePlaylist(expandedPlaylist, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.SAVE".equals(action)) {
                // save
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * SAVED and PLAYLIST_SAVED follow only when loader.save returns without an IOException; every
     * other path, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean savedOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a CANCEL arriving now flags this loader,
            // while onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedOk = true;
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!savedOk) {
            // problem saving playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename, final String newPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the value setStatus stored last, which tells receivers which step failed;
        // the filename and id extras are added only when they are non-null.
        broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        }
        if (newPlaylistId != null) {
            broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The returned prefix is shared by the action and broadcast names; the extra keys use a
     * different prefix that lacks the Radio161710 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.";
    }
}
