/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * with a local broadcast. Every step sets a status that is kept in a field and also written to
 * private SharedPreferences, so the static helpers can read progress from other components. A
 * loaded or expanded playlist is kept in the static lastPlaylist, which EXPAND and SAVE read, so a
 * successful LOAD (or setLastPlaylist) must come first. CANCEL is caught in onStartCommand on the
 * main thread, and sets flags that the worker checks once loading or expansion returns.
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

public class Shoutcastradio_1585270619_b3d89b6770_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.";
    public static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.action.CANCEL";

    public static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter namespace than the actions and broadcasts, so they do not start with
     * ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_INSTANCE_KEY = "com.mivorio.dev278432.app473381.Shoutcastradio_1585270619_b3d89b6770.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true in this class, so once CANCEL arrives it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the same
     * process.
     */
    private static Playlist lastPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. An intent without this
     * extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1585270619_b3d89b6770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, or finds the file missing or stale, and sets
     * the matching status in each case except plain cancellation. The caller tells these cases
     * apart by status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long age;

            try {
                // Taken before load so the time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Calculate the age of the playlist from when we last updated it
                age = now - loader.timestamp;

                // With the one-day default (86,400,000 ms), a timestamp 2 hours old gives age
                // 7,200,000 and is FRESH, while 25 hours is STALE. A negative age (a timestamp
                // after now) counts as stale unless maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    // The playlist is not too old. Read it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // The playlist is too old
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any ContextWrapper even when the service is not
     * running, and gives UNKNOWN if nothing was stored. Enum valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_INSTANCE_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public Shoutcastradio_1585270619_b3d89b6770_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1585270619_b3d89b6770_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader (see savePlaylist), so it is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel wins over any loaded result
                    // and lastPlaylist is left unchanged. The expander test covers an expander
                    // left from an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Kept so a later EXPAND or SAVE works on this playlist.
                                lastPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status so receivers can tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String uri = null;

                // Copied into a local so a concurrent setLastPlaylist cannot swap the input in the
                // middle of expansion.
                Playlist inputPlaylist = lastPlaylist;
                if (inputPlaylist != null) {
                    uri = inputPlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for that id, so callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = inputPlaylist != null ? getResources() : null;
                        if (resources != null) {
                            playlist = null;
                            // Assigned to the field so CANCEL or onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.genre = inputPlaylist.genre;

                                // The four arrays are passed in parallel, in this order, and the
                                // playlist is only built once expand returns.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand takes precedence over the result, which is
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uri);
                    }
                    else
                    if (playlist != null) {
                        // The order is status, then audio service, then broadcast, then the
                        // optional save. With save set, the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, uri);
                    }
                }
                else {
                    // With no lastPlaylist, uri is still null, so the error carries only the
                    // status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, uri);
                }

            }
            else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The field feeds the status extra in broadcasts, and the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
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
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent completionIntent = new Intent();
        completionIntent.setAction(BCAST_PLAYLIST_SAVED);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(completionIntent);
    }

    /**
     * This and the two helpers below report the last stored status, not whether the service is
     * actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_INSTANCE_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value. Blocking is acceptable because this runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent completionIntent = new Intent();
        completionIntent.setAction(BCAST_ERROR);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers set the status before broadcasting.
        completionIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            completionIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(completionIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then also cancels the expander. The
                // CANCEL intent is still passed to super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}
