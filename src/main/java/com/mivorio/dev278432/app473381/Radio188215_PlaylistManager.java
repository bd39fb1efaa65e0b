/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the loaded one plus four string-array resources, and
 * SAVE writes the loaded playlist back out. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so the static query methods can read progress from any context without a
 * service instance. The resulting playlist is kept in a static field shared by all callers, and
 * outcomes go out as local broadcasts whose actions share one prefix. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the running loader and expander.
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

public class Radio188215_PlaylistManager
        extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; setStatus is its only writer, and it mirrors every change into
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio188215_PlaylistManager()
    {
        super("Radio188215_PlaylistManager");
    }

    /**
     * Shared prefix of every action and broadcast name; senders and receivers must build names
     * from the same string.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev278432.app473381.Radio188215.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent for the given file. Max age 0 turns off the freshness check in
     * loadPlaylist, so any saved copy is accepted; an intent lacking this extra gets a 24-hour
     * limit instead.
     */
    static Intent createLoadIntent(final Context context, String filename)
    {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD",
        null, context, Radio188215_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
        (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and the file is young enough, otherwise
     * null with the reason left in the status. A fresh result is also handed to AudioService
     * before it is returned, so the audio side sees it even if onHandleIntent then reports
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try
        {
            // Taken before load, so the time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing status, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed())
            {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long loadedAt = loader.timestamp;
            long age = now - loadedAt;
            // A maxAgeMillis of 0 or below accepts any age; otherwise the age must lie in
            // 0..maxAgeMillis. Example: with the 24-hour default of 86,400,000 ms, a copy stamped
            // 25 hours ago gives age 90,000,000 and is STALE; a timestamp in the future gives a
            // negative age and is also STALE.
            if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
            {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND, separately from other I/O errors; this
            // catch must precede the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists; with no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences name and key as saveStatus; changing one without the other breaks every
        // status query.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            String key = "STATUS";
            if (prefs.contains(key))
            {
                String statusString = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    /**
     * Static so it outlives the service instance; LOAD and EXPAND replace it and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return
        readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException while writing, ends in ERROR_SAVING plus an error broadcast. Success returns
     * early, so the error path below is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev278432.app473381.Radio188215.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, value.name());
                // commit writes synchronously, so a status read right after setStatus sees the new
                // value.
                edit.commit();
            }
        }
    }

    /**
     * Updates both the field used in broadcast extras and the stored copy read by the static
     * queries; the two must change together.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which failure occurred;
     * filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        String prefix = getActionPrefix();
        broadcastIntent.setAction(prefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        String prefix = getActionPrefix();
        broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * While SAVING the loader is left alone so a write in progress is not marked cancelled; a
     * running or pending expander is cancelled in every case before the base class shuts down.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                // Without a max-age extra the load accepts copies up to 24 hours old;
                // createLoadIntent supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading because the flags are set from
                    // onStartCommand while this thread is busy; it outranks a successful result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            String prefix = getActionPrefix();
                            broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // already see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loading produced nothing without cancellation; the status
                        // extra tells NOT_FOUND, STALE and ERROR_LOADING apart.
                        Intent broadcastIntent = new Intent();
                        String prefix = getActionPrefix();
                        broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename is treated as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist; with none, it fails with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean save = false;
                String filename = null;
                if (playlist != null)
                {
                    playlistId = playlist.playlistId;
                    int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // other than empty; a missing filename still passes here, but savePlaylist
                    // then reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion started stops here without reading
                    // any resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // The expander starts from the loaded playlist's id and title and
                            // copies its description, author, image URL and genre before
                            // expanding.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is checked first, so any result built is
                    // discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            String prefix = getActionPrefix();
                            broadcastIntent.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread after the broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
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
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Saves whatever playlist LOAD or EXPAND last left in the static field.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                Playlist playlist = getLoadedPlaylist();
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL can
     * take effect while onHandleIntent is busy. The CANCEL intent is still passed to the base
     * class, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // The flag and the cancelled loader and expander are what the worker thread checks
                // mid-task; stopSelf then asks the system to stop the service, which leads to
                // onDestroy.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
