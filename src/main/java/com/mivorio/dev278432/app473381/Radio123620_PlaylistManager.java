/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the status
 * field and in private SharedPreferences. That lets static helpers such as readStatus and
 * isLoadingOrExpanding answer without a service instance. The static currentPlaylist carries data
 * between requests: a successful load or expansion stores it, and EXPAND and SAVE read it. A
 * CANCEL request is acted on in onStartCommand on the main thread, and the worker checks the flags
 * it sets after loading or expanding.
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

public class Radio123620_PlaylistManager extends IntentService {

    /**
     * Loader and expander are volatile because the worker thread creates them while onStartCommand
     * and onDestroy read them on the main thread to cancel them; loader is used for both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so once true every later load or
     * expand handled by this service instance ends as a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all service instances and outlives any one of them; a successful
     * LOAD or EXPAND replaces it, and EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Radio123620_PlaylistManager() {
        super("Radio123620_PlaylistManager");
    }



    /**
     * MAX_AGE_MILLISECS is 0 here, which loadPlaylist treats as no age limit, so this intent
     * accepts a stored playlist of any age; an intent without the extra gets a 24-hour limit
     * instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.LOAD", null, context, Radio123620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }



    /**
     * Returns a playlist only when the file loads without failure or cancellation and is young
     * enough; otherwise it returns null. Example with the 24-hour default (86,400,000 ms): a
     * timestamp 2 hours old (7,200,000 ms) is FRESH, 25 hours old is STALE, and a timestamp later
     * than now gives a negative age, also STALE. A cancelled but not failed load leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the file's age is measured from the moment
                // loading began.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilisecs = nowMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMilisecs >= 0 && ageMilisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, stores the playlist as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }



    /**
     * Reads the status last persisted by saveStatus and defaults to UNKNOWN when none has been
     * written; the ContextWrapper parameter lets callers outside this service query it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



    public static String getActionPrefix()
    {
        return "com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.";
    }



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING, and so does an
     * IOException from save; only success returns early, after broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field makes it visible to onDestroy, which
            // skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }



    /**
     * Updates the in-memory field and the persisted copy together, so broadcastError and the
     * static readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }



    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(savedIntent);
    }



    /**
     * commit() writes synchronously, so the status is stored before the worker goes on to its
     * broadcast.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }



    /**
     * Sends the current status field as STATUS, so setStatus must be called first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }



    /**
     * All these checks read the single persisted STATUS key, so they report the latest step of
     * whichever request ran last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }



    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; IntentService calls onCreate before any intent
        // is delivered, so it is set before first use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {
        // On shutdown, a pending or running loader is marked cancelled unless status is SAVING,
        // and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so a missing or empty name
                // moves LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                // A missing extra means a limit of 24*60*60*1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loading because loadPlaylist returns normally
                    // when cancelled; any one of the three conditions yields CANCELLED_LOADING
                    // even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null result without cancellation covers STALE, NOT_FOUND and
                        // ERROR_LOADING; the STATUS extra tells receivers which one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the stored current playlist; without one it fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    final String playlistId = playlistToExpand.id;
                    // The four extras name string-array resources, each defaulting to 0 when
                    // absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                    boolean needToSave = false;
                    // SAVE_AFTER_EXPANDING is read unless the file name is the empty string; a
                    // null name still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        needToSave = intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this intent was handled stops the work before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the id and title and has description, image,
                            // author and genre copied from the current playlist, then builds a new
                            // playlist from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.image = playlistToExpand.image;
                                expander.author = playlistToExpand.author;
                                expander.genre = playlistToExpand.genre;
                                playlist = expander.expand(filesArray,
                                        titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is caught here through the expander
                    // itself, because the cancelled flag is checked only before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The listener is given the expanded playlist; it is stored as the
                        // current playlist only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final persisted status
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (needToSave) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist, whichever request last set it;
                // savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work; the CANCEL intent still goes to super, and onHandleIntent
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
