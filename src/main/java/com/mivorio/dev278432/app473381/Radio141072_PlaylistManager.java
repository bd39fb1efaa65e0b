/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file and checks its age,
 * then passes a fresh result to AudioService. A successful load or expand stores the playlist in
 * the static sharedPlaylist, which later EXPAND and SAVE requests read, so one of those must
 * succeed first or setSharedPlaylist must be called. Each step's PlaylistStatus is also written to
 * SharedPreferences so the static checks can read it from any context. A CANCEL intent is caught
 * in onStartCommand on the main thread, which flags the running loader or expander; the worker
 * checks those flags after its step returns.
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

public class Radio141072_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * returns; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.";
    /**
     * Name of the private preferences file in which setStatus stores the current PlaylistStatus
     * name under KEY_STATUS.
     */
    private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours. It applies only when a LOAD intent carries no max-age extra;
     * createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is private and never cleared, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status, used in broadcasts and onDestroy; the static checks read the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* package */ static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio141072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio141072_PlaylistManager()
    {
        super(Radio141072_PlaylistManager.class.getSimpleName());
    }

    /* package */ static boolean isExpanding(ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here because every broadcast method needs it, and onCreate runs before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist only when the file loads and is fresh, and also passes it to
     * AudioService. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * load that is cancelled but not failed leaves the status at LOADING for onHandleIntent to
     * resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Only build if it's not stale
                    long age = now - loader.timestamp;
                    // A negative age means timestamp lies in the future, so it is treated as stale.
                    // For example, with a max age of 86400000, a file loaded 90000000 ms ago is
                    // stale.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an empty or null name moves
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an intent built without the extra uses 86400000, so a file whose
                // timestamp is 90000000 ms old comes back STALE; createLoadIntent's 0 accepts any
                // age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel can land while loadPlaylist runs; a cancelled loader means it was
                    // interrupted, so any result is discarded.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        // Broadcast the fact the playlist was not loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell the cases apart.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a setSharedPlaylist call during the expand does not
                // change the source playlist.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // All four array ids must be supplied; a missing one stays 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which nothing here
                    // catches.
                    int pathsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then ends in ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // Because cancelled is never cleared, once a CANCEL has arrived every later
                    // EXPAND on this instance stops here.
                    if (cancelled) {
                        // We've been cancelled, so don't do anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the old playlist's id, title and metadata; only
                            // the track lists come from the resource arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null) {
                                String[] paths = res.getStringArray(pathsId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.genre = oldPlaylist.genre;
                                newPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // See if we've been cancelled. If so, we cannot use the newPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        // Broadcast the fact the playlist was not expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // Order matters: AudioService gets the playlist before receivers hear of
                        // it, and the broadcast also stores it as sharedPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        // If requested, save the playlist we just created.
                        if (saveAfter) {
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
                            // own broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No shared playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever sharedPlaylist holds; if no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is reused to save a new playlist file.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                // The saving loader is kept in the field while status is SAVING, which onDestroy
                // checks so that it does not mark an in-progress save as cancelled.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory and persisted copies in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(Radio141072_PlaylistManager.KEY_STATUS, status);
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper c)
    {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = c.getSharedPreferences(Radio141072_PlaylistManager.PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(Radio141072_PlaylistManager.KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(playlistPrefs.getString(Radio141072_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences playlistPrefs = getSharedPreferences(Radio141072_PlaylistManager.PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so it can flag work already
        // running on the worker. The CANCEL intent is still queued by super and later reaches
        // onHandleIntent, which ignores it.
        if (intent != null) {
            if (Radio141072_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through cancel(); the worker checks both after its current step.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service whatever is still queued, and
                // that leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is left alone; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before sending, so a receiver that calls getSharedPlaylist
            // already sees the new playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell cancellation from failure; filename and playlist id are
        // added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /* package */ static void setSharedPlaylist(Playlist sharedPlaylist)
    {
        // Lets other code seed the playlist that EXPAND and SAVE work on without running a LOAD.
        Radio141072_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

}
