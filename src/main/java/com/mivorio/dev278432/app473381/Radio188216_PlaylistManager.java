/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static getStatus helpers can answer from any
 * component. The playlist in memory is a static field: a successful load or expand replaces it,
 * while expand and save work from whatever a load, expand or setCurrentPlaylist left there. A
 * cancel intent is acted on in onStartCommand, where it flags cancellation, stops the loader and
 * expander and stops the service.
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

public class Radio188216_PlaylistManager extends IntentService {

    /**
     * Action strings share the prefix from getActionPrefix, while extra keys are spelled out in
     * full; senders and receivers must use exactly these values.
     */
    private static final String ACTION_LOAD = Radio188216_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = Radio188216_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = Radio188216_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = Radio188216_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    /**
     * Every broadcast goes through the local broadcast manager, so receivers must register with
     * LocalBroadcastManager to see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = Radio188216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio188216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio188216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio188216_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = Radio188216_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    private static final String PREFNAME = "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager";
    private static final String PREFNAME_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance and is read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel, from the main thread, work that
     * onHandleIntent drives on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    
    public Radio188216_PlaylistManager() {
        super("Radio188216_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio188216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    /**
     * Returns the file's playlist only if it is fresh enough, recording FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. A load that is cancelled but not failed sets no status here and returns null,
     * leaving onHandleIntent to report the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stored in the field so a cancel arriving during the load can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if(loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // && binds tighter than ||: a limit of zero or less accepts any age, otherwise
                    // the age must lie in 0..limit. With the one-day limit of 86,400,000 ms, a
                    // file stamped an hour earlier has age 3,600,000 and is FRESH; one stamped 25
                    // hours earlier, or stamped after now so the age is negative, is STALE.
                    if(maxAgeMillisecs <= 0
                    || age >= 0
                    && age <= maxAgeMillisecs) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pf = cw.getSharedPreferences(Radio188216_PlaylistManager.PREFNAME, MODE_PRIVATE);
        if(pf != null && pf.contains(Radio188216_PlaylistManager.PREFNAME_STATUS)) {
            result = PlaylistStatus.valueOf(pf.getString(Radio188216_PlaylistManager.PREFNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * returns "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager."
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise the
     * status goes from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING with an error
     * broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null
        || fileName == null || "".equals(fileName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field so onDestroy, seeing status SAVING, leaves this save
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * Each change goes to both the field and the preferences; commit writes before returning, so
     * getStatus elsewhere sees the new value once this call ends.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFNAME_STATUS, newStatus);
    }
    
    private void putStatus(String prefName, PlaylistStatus newStatus) {
        SharedPreferences pf = getSharedPreferences(Radio188216_PlaylistManager.PREFNAME, MODE_PRIVATE);
        if(pf != null) {
            SharedPreferences.Editor ed = pf.edit();
            if(ed != null) {
                ed.putString(prefName, newStatus.name());
                ed.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; file name and playlist id are added only when non-null, so receivers must allow
     * either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Either null, or the Playlist in memory.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last value written by any run
     * of the service.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
        // A running save is left to finish; any other loader work is cancelled.
        if(status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null
        && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Each branch first records a working status, then a final one. Load and expand each send one
     * broadcast for their outcome, and an expand that also saves sends a second one for the save;
     * an unknown action does nothing.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the limit is one day; createLoadIntent sends 0, which lifts the
            // limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after loading because a cancel can arrive while loadPlaylist runs;
            // cancellation wins over any playlist that was read.
            if(cancelled
            || loader != null && loader.isCancelled()
            || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Not loaded covers not found, stale and failed loads; the status in the broadcast
            // tells them apart.
            if(playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if(playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before broadcasting, so receivers that call getCurrentPlaylist get the
                // new playlist.
                Radio188216_PlaylistManager.setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = getCurrentPlaylist();
            if(source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist result = null;
            String playlistId = source.playlistId;
            // Each id names a string array read below, supplying the files, titles, descriptions
            // and track types passed to the expander.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only if the flag is set and the name is not empty; a null name passes
            // this test and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.playlistId);
                return;
            }
            else {
                Resources resources = getResources();
                if(resources != null) {
                    // Stored in the field so a cancel or onDestroy can stop it; it takes over the
                    // source's id, title and metadata.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if(expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.imageUrl = source.imageUrl;
                        expander.author = source.author;
                        expander.genre = source.genre;
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over any result that was built.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded result, not the source playlist.
                AudioService.onPlaylistExpanded(result);
                if(result != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced after AudioService is told; the save below writes result directly
                    // rather than rereading the in-memory playlist.
                    Radio188216_PlaylistManager.setCurrentPlaylist(result);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding) {
                    savePlaylist(result, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a task is
        // running. The flag is never cleared, so any later load or expand handled by this instance
        // ends as cancelled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null) expander.cancel();
            // onDestroy repeats the cancellation for loader or expander work still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
