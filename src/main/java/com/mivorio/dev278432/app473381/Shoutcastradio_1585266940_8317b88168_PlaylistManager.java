/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reading each action and its extras from the incoming Intent and answering with local broadcasts
 * for loaded, not-loaded, expanded, saved or error results. Each step writes its PlaylistStatus
 * both to a field and to private SharedPreferences, so the static readStatus helpers let other
 * components check progress without a service instance. The playlist that was loaded or expanded
 * is kept in a static field, shared through getCurrentPlaylist and setCurrentPlaylist, and expand
 * and save work on whatever that field holds. A cancel intent takes effect in onStartCommand,
 * before it is queued, by flagging the loader and expander that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1585266940_8317b88168_PlaylistManager extends IntentService {

    /**
     * Used both as the base for action and broadcast names and as the SharedPreferences file name,
     * so changing it also orphans any stored status; extras are built from the separate
     * EXTRA_PREFIX base.
     */
    private static final String PACKAGE =
        "com.mivorio.dev278432.app473381.Shoutcastradio_1585266940_8317b88168.PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PACKAGE + ".broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Key under which setStatus stores the enum name that readStatus later parses back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The loader, expander, status and cancelled fields are written on the worker thread and read
     * in onStartCommand and onDestroy on another thread, so they are volatile to keep writes
     * visible across threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and holds whichever of a load, an expand or
     * an outside setCurrentPlaylist call wrote it last.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only in onStartCommand when a cancel intent arrives; load and expand check it after
     * their work.
     */
    private volatile boolean cancelled;

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so any file the
     * loader reads counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1585266940_8317b88168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; on cancel, failure,
     * staleness, a missing file or an IO error it returns null, and every case except cancel
     * records a status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String localFile, long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        final PlaylistStatus failureStatus;
        try {
            // Taken before the load, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, localFile);

            if (loader.isCancelled()) {
                // Leaves the status at LOADING; onHandleIntent sees the cancelled loader and sets
                // CANCELLED_LOADING.
                return playlist;
            }
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with the one-day default of 86,400,000 ms and a timestamp written
            // 90,000,000 ms ago, the age exceeds the limit, so the status becomes STALE and null
            // is returned.
            long ageInMillisecs = now - loader.timestamp;
            // a negative age means the stored time lies in the future; treat it as stale too
            if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent broadcasts it to
                // receivers.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failureStatus);
        return playlist;
    }

    /**
     * Yields UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Empty or null input reports ERROR_SAVING with an error broadcast; otherwise the status goes
     * SAVING, then SAVED or ERROR_SAVING, each result followed by its broadcast.
     */
    private void savePlaylist(Playlist playlist, String localFile) {
        if (playlist == null || localFile == null || "".equals(localFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFile, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running, so a write in progress
        // is not cut short.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, localFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(localFile);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFile, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the following broadcast,
     * and a receiver calling readStatus sees it.
     */
    private void storeStatus(String prefName, PlaylistStatus status) {
        final SharedPreferences playlistPreferences = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (playlistPreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = playlistPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(prefName, status.name());
        editor.commit();
    }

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

    public Shoutcastradio_1585266940_8317b88168_PlaylistManager() {
        super("Shoutcastradio_1585266940_8317b88168_PlaylistManager");
    }

    /**
     * Keeps the in-memory status, which is copied into broadcasts, and the stored status that the
     * static helpers read in step; status changes should go through here rather than the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods depend on this manager, which is ready because onCreate runs
        // before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load unless a save is under way, and cancels an expansion,
        // so work in progress stops when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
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
                final String localFile = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (localFile == null || "".equals(localFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFile, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(localFile, maxAge);

                // Checked after loading, so a cancel that arrives mid-load wins over a playlist
                // that still came back.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(localFile, null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(localFile, playlist);
                    return;
                }

                // Sent when no playlist came back; EXTRA_STATUS carries NOT_FOUND, STALE or
                // ERROR_LOADING, as recorded by loadPlaylist.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, localFile);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist, so a load or
                // setCurrentPlaylist call must have filled it first.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null path passes the empty-string test below, so a save can still be
                // requested, and savePlaylist then reports ERROR_SAVING.
                final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                if (!"".equals(savePath)) {
                    save = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.title);
                        if (expander != null) {
                            expander.author =
                                playlist.author;
                            expander.genre =
                                playlist.genre;
                            expander.description =
                                playlist.description;
                            expander.imageUrl =
                                playlist.imageUrl;
                            final String[] filesToExpand =
                                resources.getStringArray(filesResId);
                            final String[] titlesToExpand =
                                resources.getStringArray(titlesResId);
                            final String[] descriptionsToExpand =
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypesToExpand =
                                resources.getStringArray(trackTypesResId);
                            newPlaylist = expander.expand(filesToExpand, titlesToExpand, descriptionsToExpand, trackTypesToExpand).build();
                        }
                    }
                }

                // A cancelled expander is reported as CANCELLED_EXPANDING even when it had already
                // built a new playlist, which is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the expanded one.
                        currentPlaylist = newPlaylist;

                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    // Saving follows the expanded broadcast, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, savePath);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String localFile = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded yet, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, localFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches a load or expansion already
        // running on the worker thread instead of waiting behind it.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service drops any intents still queued behind the current one.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued, and onHandleIntent
        // ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String localFile, Playlist playlist) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // A successful load becomes the shared current playlist at the moment it is broadcast.
            currentPlaylist = playlist;

            loadedIntent.putExtra(EXTRA_FILENAME, localFile);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastSaved(String localFile) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, localFile);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String localFile, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name lets receivers tell which failure occurred, for example
        // CANCELLED_LOADING versus ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (localFile != null) {
            errorIntent.putExtra(EXTRA_FILENAME, localFile);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
