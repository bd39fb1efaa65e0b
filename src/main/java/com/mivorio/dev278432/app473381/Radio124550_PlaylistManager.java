/*
 * Runs playlist work on the IntentService worker thread: a load reads a playlist file through
 * PlaylistLoader, an expand builds a new playlist from the current lastPlaylist plus string-array
 * resources through PlaylistExpander, and a save writes lastPlaylist back through PlaylistLoader.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The static lastPlaylist
 * links the steps, so expand and save act on whatever a successful load, an expansion or
 * setLastPlaylist stored there. Cancel requests are caught in onStartCommand before they are
 * queued, and they flag the running loader or expander.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124550_PlaylistManager extends IntentService {

    private static final
    String ACTION_PREFIX
        = "com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.";
    /**
     * Public, so code outside this class can build or recognise the action and broadcast strings,
     * all of which start with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final
    String EXTRA_PREFIX
        = "com.mivorio.dev278432.app473381.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the status under STATUS_KEY; getStatus reads
     * the same file from any ContextWrapper.
     */
    private static final
    String PREFERENCES_NAME
        = "com.mivorio.dev278432.app473381.Radio124550.PlaylistManager";

    /**
     * This key is the same string as EXTRA_LOAD_FILENAME and EXTRA_SAVE_FILENAME, so all three
     * keys read and write the same extra.
     */
    private static final
    String EXTRA_FILENAME
        = EXTRA_PREFIX + "extra.FILENAME";

    private static final
    String EXTRA_PLAYLIST_ID
        = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /*
     * Loading
     */
    private static final
    String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final
    String EXTRA_LOAD_FILENAME
        = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final
    String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Builds an explicit intent for this service with a max age of 0, which turns off the age
     * check, so DEFAULT_MAX_AGE only applies to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Radio124550_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final
    String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final
    String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent when a load ends with no playlist and no cancel; EXTRA_STATUS then holds STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final
    String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final
    String EXTRA_STATUS
        = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is only ever set to true, so after a cancel every later load or expand on this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Used by both loads and saves, so it holds whichever of them ran last; onDestroy and
     * onStartCommand cancel through it.
     */
    private volatile PlaylistLoader loader;

    /**
     * Carries EXTRA_STATUS and, only when they are known, the filename and the playlist id.
     */
    private static final
    String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";

    /*
     * Expanding
     */
    private static final
    String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Resource ids of string arrays passed to the expander; a missing extra reads as 0.
     */
    private static final
    String EXTRA_FILES_RES_ID
        = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final
    String EXTRA_TITLES_RES_ID
        = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final
    String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final
    String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final
    String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final
    String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Written on the worker thread and cancelled from the main thread, hence volatile.
     */
    private volatile PlaylistExpander expander;

    /*
     * Saving
     */
    private static final
    String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final
    String EXTRA_SAVE_FILENAME
        = EXTRA_PREFIX + "extra.FILENAME";

    private static final
    String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Returns a playlist only when the file loads and is fresh, and then also passes it to
     * AudioService; on a stale, missing or unreadable file it records the status and returns null,
     * so the caller sends the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus status;
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The clock is read before load runs, so the age is measured from the moment the
            // request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled open returns without changing the status; the caller records the cancel.
            if (loader.isCancelled()) return playlist;
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
            // is 90000000, which is greater, so the result is STALE and null is returned.
            long ageMillis = now - loader.timestamp;
            // A negative age means the timestamp lies after now; that is treated as stale too.
            if (maxAgeMillis > 0L
                    && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                status = PlaylistStatus.STALE;
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException ex) {
            // A missing file gives NOT_FOUND instead of ERROR_LOADING, so receivers can tell the
            // two cases apart.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Reached on the stale and exception paths; playlist is still null here.
        setStatus(status);
        return playlist;
    }

    /**
     * Mirrors the last value written to preferences; broadcasts read its name, and onDestroy reads
     * it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_KEY = "STATUS";

    /**
     * commit writes synchronously, so the stored status is up to date before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        Editor editor = prefs.edit();
        if (editor != null) {
            // Stored as the enum constant name; getStatus turns it back with valueOf, which throws
            // for a name no constant has.
            editor.putString(key, value.name());
            editor.commit();
        }
    }

    /**
     * Also sets lastPlaylist, which later expand and save requests read; playlist must be non-null
     * because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        manager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(intent);
    }

    /**
     * Null arguments are left out of the intent, so receivers must check whether each extra is
     * present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(intent);
    }

    /**
     * Static, so it outlives a single service instance and can pass a playlist from one request to
     * the next.
     */
    private static Playlist lastPlaylist;

    static Playlist getLastPlaylist() { return lastPlaylist; }
    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                                                               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                            status.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Created in onCreate, so no broadcast method may run before it.
     */
    private android.support.v4.content.LocalBroadcastManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The loader also drives saves, so while the status is SAVING the loader is left alone and
     * only the expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // An unfinished save is left running; other unfinished work is cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The string names the IntentService worker thread.
     */
    public Radio124550_PlaylistManager() {
        super("Radio124550_PlaylistManager");
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, in the order they
     * arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancelled earlier expansion also marks this load as cancelled, because the
            // expander field keeps its state across requests.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Radio124550_PlaylistManager.getLastPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            int filesResourceId
                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId
                = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId
                = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId
                = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Uses the shared filename key; when the extra is absent this is null.
            String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so the flag is still read, and savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(saveFilename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
            }
            Playlist expandedPlaylist = null;
            // The flag is checked here, before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(playlist.id,
                                                    playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResourceId);
                        // Copies the source metadata so the expanded playlist keeps its author,
                        // genre, description and image.
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.expand(files,
                                                              titles,
                                                              descriptions,
                                                              trackTypes)
                                .build();
                    }
                }
            }
            // A cancel wins over a result, even one the expander has already built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, lastPlaylist and the broadcast all use the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces lastPlaylist, so a later save request writes the
                // expanded version.
                Radio124550_PlaylistManager.setLastPlaylist(expandedPlaylist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                               expandedPlaylist.id);
                manager.sendBroadcast(broadcast);
                // The save runs on this same thread after the broadcast and moves the status on
                // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds, whether it came from a load or from an expansion.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio124550_PlaylistManager.getLastPlaylist();
            String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
     * throws, the status is ERROR_SAVING and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status;
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, which is why onDestroy checks for SAVING before it
            // cancels the loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
            }
        } else {
            status = PlaylistStatus.ERROR_SAVING;
        }
        setStatus(status);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the work in
     * progress instead of waiting behind it; the cancel intent is still queued and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service then asks to stop, which leads into onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
