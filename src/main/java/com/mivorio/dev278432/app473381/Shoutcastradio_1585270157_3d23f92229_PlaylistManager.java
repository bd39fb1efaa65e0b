/*
 * Runs LOAD, EXPAND, SAVE and CANCEL requests for a playlist, one intent at a time on the
 * IntentService worker thread, choosing the branch by comparing the intent action with
 * getActionPrefix() plus a suffix. Each step records a PlaylistStatus in the volatile status field
 * and, through storeStatus, in private SharedPreferences under "STATUS", which the static
 * readStatus checks read. Outcomes go out as local broadcasts, and loaded or expanded playlists
 * are kept in the static currentPlaylist, which EXPAND and SAVE read, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand, which flags the
 * loader or expander the worker may be using.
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

public class Shoutcastradio_1585270157_3d23f92229_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared by every instance and
     * by the package-level getters.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError also reads it for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call so onStartCommand and onDestroy can
     * reach the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; once set, each later LOAD or EXPAND handled by
     * this instance ends with a cancelled status.
     */
    private volatile boolean cancelled;

    /*package*/ static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Shoutcastradio_1585270157_3d23f92229_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; a LOAD intent
        // without this extra gets DAY_IN_MILLIS instead.
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Loads fileName and returns the playlist only when the load neither failed nor was cancelled
     * and the file is young enough, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way; a
     * cancelled load leaves the status as it was and returns null.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliSecs) {
        Playlist retValue = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the request time.
                long loadTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: loadTime 10,000 and loader.timestamp 4,000 give fileAge 6,000,
                    // accepted with a max of 86,400,000 but STALE with a max of 5,000; a negative
                    // age (timestamp after loadTime) is STALE unless the max is 0 or less.
                    long fileAge = loadTime - loader.timestamp;
                    if ((maxAgeInMilliSecs <= 0L) || ((fileAge >= 0) && (fileAge <= maxAgeInMilliSecs))) {
                        retValue = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh, accepted playlist, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(retValue);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retValue;
    }

    /*package*/ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when there are no preferences or no "STATUS" key; otherwise the
        // stored enum name written by storeStatus is turned back into a constant.
        final PlaylistStatus DEFAULT_VALUE = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", DEFAULT_VALUE.name()));
        }
        return DEFAULT_VALUE;
    }

    public static String getActionPrefix() {
        // Shared by createLoadIntent and onHandleIntent, so built and matched action strings
        // agree.
        return "com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.";
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that EXPAND and SAVE work on.
        currentPlaylist = playlist;
    }

    public Shoutcastradio_1585270157_3d23f92229_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super(Shoutcastradio_1585270157_3d23f92229_PlaylistManager.class.getSimpleName());
    }

    /**
     * A null playlist, null or empty fileName, or an IOException all end at the ERROR_SAVING path
     * below; success sets SAVED, broadcasts PLAYLIST_SAVED and returns before it.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the field; while status is SAVING, onDestroy
            // leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory and persisted status in step; commit writes synchronously, so a
     * readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status into the STATUS extra, so callers set the error status before
     * calling this; null fileName or playlistIdentifier extras are left out.
     */
    private void broadcastError(String fileName, String playlistIdentifier) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistIdentifier != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, so they reflect the last setStatus call of any
        // instance rather than asking a running service.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still working (unless a save is in progress) and a working expander.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                final long maxAgeInMilliSecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
                // The expander field survives from an earlier EXPAND in this instance, so a
                // cancelled expander also makes this load report CANCELLED_LOADING.
                if (cancelled||(loader != null && loader.isCancelled())||(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; the static one is replaced with the
                // expanded playlist further down.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String identifier = currentPlaylist.id;

                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for getStringArray to return.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                    // Example: fileName "" gives false whatever the flag; a missing fileName
                    // (null) with the flag true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(fileName) == false)
                            && intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Perform the expansion.
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs; the playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived during expand; the partly built result is
                    // dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, identifier);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist; the static field is
                        // replaced with the expanded one afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            Shoutcastradio_1585270157_3d23f92229_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist's SAVED or ERROR_SAVING status overwrites EXPANDED.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, identifier);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static currentPlaylist; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The setting of the cancelled flag is performed in the onStartCommand method.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can flag a loader or expander the
        // worker is busy with; the CANCEL intent itself is still queued by super and does nothing
        // in onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, leading to onDestroy and its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
