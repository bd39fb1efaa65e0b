/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static getStatus
 * helpers without holding a service instance. A successful load or expand replaces the static
 * current playlist, which a later expand or save reads, so those two actions need a playlist
 * already set by a load or by setPlaylist. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags that the worker checks after its long steps.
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

public class Shoutcastradio_1585269438_335200c33f_PlaylistManager extends IntentService
{
    public Shoutcastradio_1585269438_335200c33f_PlaylistManager()
    {
        super("Shoutcastradio_1585269438_335200c33f_PlaylistManager");
    }

    private static final String NAME_PREFIX = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.";
    /**
     * Names the preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_KEY = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by other classes in the package through setPlaylist and
     * getPlaylist; it holds the last playlist that was loaded, expanded or set.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist)
    {
        Shoutcastradio_1585269438_335200c33f_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    public static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static String getNamePrefix()
    {
        return NAME_PREFIX;
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Methods for starting actions
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
        // is accepted; without this extra the handler would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1585269438_335200c33f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and by every save, so onStartCommand and onDestroy can mark whichever
     * one is in flight as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel request and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can rely on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader holds a save, so it is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller sends no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without trying to load
                // anything.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // that call getPlaylist see the new one.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returns null for a stale, missing, failed or
                        // unreadable file; the status extra tells receivers which case it was.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static current playlist; with none set, the else branch
                // reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist original = getPlaylist();
                String playlistId = null;

                if (original != null)
                {
                    playlistId = original.id;

                    // Each array id defaults to 0 when absent, so callers must supply all four for
                    // getStringArray to find them.
                    int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; for example "" with the flag true gives
                    // false, while a null filename with the flag true still calls savePlaylist,
                    // which rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the request before any
                    // expander is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The original's metadata is copied onto the expander before
                                // expand runs, so the built playlist carries the same genre,
                                // author, description and image.
                                expander.genre = original.genre;
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // As with loading, cancellation outranks a result, so a built playlist is
                    // dropped if the expander was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist here means a following save,
                            // including the one just below, writes the expanded version.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs on this same worker thread before the next queued
                            // intent, moving the status from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                playlist = getPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand(...) handles the cancel action
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; every other outcome returns null and
     * leaves the reason in status, except cancellation, which the caller detects from the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not add to
                // the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING for the caller to replace with
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    // the caller checks for cancellation
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long age = now - loader.timestamp;

                    // For example, now 10,000 and timestamp 4,000 give an age of 6,000; with
                    // maxAge 5,000 that is STALE and null is returned. A negative age, from a
                    // timestamp later than now, is also stale, and maxAge 0 skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException, its superclass; the reverse order would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save gets its own loader in the shared field, which is why onDestroy checks for
            // SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    // An I/O failure falls out of the block to the error reporting below.
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        // Reached on every failure path, so each failed save sends exactly one error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                // valueOf needs the stored text to be an enum name, which putStatus writes as
                // status.name(); any other text would make it throw.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated as well as the preferences because the broadcasts read
        // status.name() from it, so setStatus must run before broadcastError or a not-loaded
        // broadcast.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread for each start request before the intent is
        // queued, so a cancel takes effect even while the worker is busy with an earlier request.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // The service is stopped here rather than waiting for the queue to reach the cancel
            // intent.
            stopSelf();
        }

        // The call to super still queues the intent, so a cancel also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as CANCELLED_LOADING or ERROR_SAVING, so
        // receivers can tell failures apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Expand failures pass an id here, while load and save failures pass a filename.
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
