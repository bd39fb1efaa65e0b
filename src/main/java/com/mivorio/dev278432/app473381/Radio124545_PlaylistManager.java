/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load parses a
 * file, drops it as stale when it is older than a given age, and otherwise makes it the static
 * current playlist. An expand builds a new playlist from four string-array resources and the
 * current playlist's metadata, makes it current and can save it afterwards; a save writes the
 * current playlist to a file. Loaded and expanded playlists are also handed to AudioService, and
 * each outcome is recorded by setStatus in a field and in private shared preferences, which static
 * checks such as isLoading read. A cancel intent is caught in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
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

public class Radio124545_PlaylistManager extends IntentService {

    /**
     * Request actions, matched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.CANCEL";

    // Fully qualified actions
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager"
            + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager"
            + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for every failure or cancellation, with EXTRA_STATUS holding the PlaylistStatus name,
     * plus the filename or playlist id when they are known.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager"
            + ".broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager"
            + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager"
            + ".broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not begin with getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set in onCreate and used for every broadcast, so results reach only receivers registered in
     * this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; expand and save requests act on it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for both loading and saving; onStartCommand and onDestroy flag it cancelled
     * from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set together with the stored preference by setStatus; broadcasts take EXTRA_STATUS from this
     * field, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio124545_PlaylistManager() {
        super(Radio124545_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates and returns an intent to start this service to load (parse) a
     * playlist asynchronously. When done, the service should broadcast
     * the result.
     *
     * @param context The current context to use to create the intent.
     * @param filename Filename of the playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio124545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads (parses) a playlist.
     *
     * @param filename Playlist file to load.
     * @param maxAge the maximum number of milliseconds to allow between now
     *               and the time stored with the playlist. If the playlist
     *               is older than this, it is reported as stale and not
     *               loaded. Zero or less disables the check.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // A new loader per call, so cancel state from an earlier request does not carry over; it
        // is kept in the field so onStartCommand can cancel this one.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age counts from the start of the request. A
                // timestamp later than now gives a negative age, which also counts as stale when
                // maxAge is positive.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader was cancelled, neither branch sets a status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86400000 and an age of 90000000 ms, the playlist is reported
                    // STALE and result stays null.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores this playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistLoader.isFailed()) {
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
        return result;
    }

    /**
     * Reads the status written by setStatus from the private preferences, so any component can
     * check it without a service instance; it is UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * The shared start, trailing dot included, of every action and broadcast string above; the
     * extra keys do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built from the given playlist and kept in the shared field, which
        // onDestroy leaves alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // SAVED is set and broadcast only when save returns without an IOException.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal;
     * call it before broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call right after this sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either to
     * be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand counts as loading here and as saving in isSaving; isExpanding checks that state
     * alone.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any request is handled, since IntentService calls onHandleIntent only after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader doing the write is not flagged cancelled; a
        // pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so load, expand and
        // save never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel during the load gives CANCELLED_LOADING
                    // and an error broadcast in place of the loaded or not-loaded broadcast.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent goodIntent = new Intent();
                                goodIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                goodIntent.putExtra(EXTRA_FILENAME, filename);
                                goodIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(goodIntent);
                            }
                        }
                        else {
                            Intent sadIntent = new Intent();
                            sadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            sadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            sadIntent.putExtra(EXTRA_STATUS, status.name());
                            sadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(sadIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared current playlist, not from anything in the
                // intent.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    // All four ids are needed: a missing extra reads as 0, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the filename is not empty and
                    // EXTRA_SAVE_AFTER_EXPANDING is true; for example, filename "list" without the
                    // extra gives false. A null filename with the flag true still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfter = true;
                    if ("".equals(filename)) {
                        saveAfter = false;
                    }
                    saveAfter &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expandedPlaylist = null;
                    Resources res;
                    // A cancel that arrived before this point ends the request before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if ((playlist != null) && ((res = getResources()) != null) &&
                            ((playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title)) != null)) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata not passed to the expander's constructor is copied from the
                        // current playlist, so the expanded one keeps it.
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.image = playlist.image;
                        expandedPlaylist = playlistExpander.expand(filenames, titles,
                                descriptions, trackTypes).build();
                    }
                    // Checked after expansion, so a cancel during expand() wins even if a playlist
                    // was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives expandedPlaylist, the same one that is shared and
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent goodIntent = new Intent();
                            goodIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            goodIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = expandedPlaylist;
                            goodIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(goodIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, while the
                        // stored status moves on from EXPANDED to SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this point, such as the last one loaded or
                // expanded.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread rather than waiting in the worker queue, so it can
        // interrupt the request being run.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service now: onDestroy quits the worker's looper, so requests still
            // queued are dropped. The cancelled flag stays set for the request still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
