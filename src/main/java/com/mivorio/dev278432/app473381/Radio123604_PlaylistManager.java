/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome through app-local broadcasts. Each stage records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static getStatus helpers without binding to the service. The last
 * loaded or expanded playlist lives in a static field: expansion and saving read it, and the
 * loaded and expanded broadcasts replace it. Cancel intents are handled in onStartCommand on the
 * main thread, which raises flags that the worker checks after loading and before and after
 * expanding.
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

public class Radio123604_PlaylistManager extends IntentService   {
    /**
     * Name of the preferences file that holds STATUS_KEY; setStatus writes it and getStatus reads
     * it, so both must use the same name.
     */
    private static final String PREFS_KEY = "com.mivorio.dev278432.app473381.Radio123604.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String NAME_PREFIX = "com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";

    /**
     * Static, so the playlist outlives each service instance; EXPAND and SAVE read it, and
     * setLoadedPlaylist and the loaded and expanded broadcasts overwrite it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand on the main
     * thread read it; broadcasts embed its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander currentExpander;
    private volatile Playlist.PlaylistLoader currentLoader;
    /**
     * Set only by a cancel intent and never reset here, so once raised, every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Exposes the action prefix so callers can build or match names from the same namespace.
     */
    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    private static final String ACTION_EXPAND =
            NAME_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
            NAME_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            NAME_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            NAME_PREFIX + "action.CANCEL";

    /**
     * Broadcast that no playlist was loaded.
     */
    public static final String BROADCAST_NOT_LOADED =
            NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast that a playlist has been loaded.
     */
    public static final String BROADCAST_LOADED =
            NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast that a playlist has been expanded.
     */
    public static final String BROADCAST_EXPANDED =
            NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast that a playlist has been saved.
     */
    public static final String BROADCAST_SAVED =
            NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast that an error occurred.
     */
    public static final String BROADCAST_ERROR =
            NAME_PREFIX + "broadcast.ERROR";
    /**
     * Extra holding the name of the playlist file.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra used in an intent for loading a playlist. If omitted, the default value will be used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Extra used by the playlist manager in its broadcasts. The name of the current {@link
     * PlaylistStatus}.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * Extra used by the playlist manager in its broadcasts. The id of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Indicates if the playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
     * maxAge > 0, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio123604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio123604_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio123604_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loaders are marked cancelled, except when the status is SAVING, so a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && currentLoader != null &&
                (currentLoader.isPending() || currentLoader.isRunning())) {
            currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (currentExpander != null && (currentExpander.isPending() || currentExpander.isRunning())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit is one day; createLoadIntent always passes 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation outranks the result: even a loaded playlist is discarded, and
                    // the FRESH status set by loadPlaylist is overwritten with CANCELLED_LOADING.
                    if (cancelled ||
                            currentLoader != null && currentLoader.isCancelled() ||
                            currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastPlaylistLoaded(result, filename);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left
                        // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so the whole expansion works on one
                // playlist even if the field is replaced meanwhile.
                Playlist myPlaylist = loadedPlaylist;
                if (myPlaylist != null) {
                    String id = myPlaylist.id;
                    Playlist result = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveIt = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read; the early return skips the result
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, myPlaylist.id);
                        return;
                    } else {
                        Resources rs = getResources();
                        if (rs != null) {
                            // The expander gets the id and title here, and the other metadata is
                            // copied below so the expanded playlist keeps them.
                            currentExpander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.title);
                            if (currentExpander != null) {
                                String[] fileNames = rs.getStringArray(filesResId);
                                String[] trackTitles = rs.getStringArray(titlesResId);
                                String[] trackDescriptions = rs.getStringArray(descResId);
                                String[] trackTypes = rs.getStringArray(typesResId);
                                // Reads the volatile field once so all the following calls use the
                                // same expander.
                                Playlist.PlaylistExpander expander = currentExpander;
                                expander.description = myPlaylist.description;
                                expander.author = myPlaylist.author;
                                expander.imageUrl = myPlaylist.imageUrl;
                                expander.genre = myPlaylist.genre;
                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions, track types.
                                result = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand outranks any result that expand built.
                    if (currentExpander != null && currentExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the
                            // broadcast, and the broadcast also stores it as loadedPlaylist.
                            AudioService.onPlaylistExpanded(result);
                            broadcastPlaylistExpanded(result, id);
                            // Saving runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveIt) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist result = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(result, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio123604_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running; a missing key gives UNKNOWN. The name is turned back into an enum with valueOf, so
     * a stored name must match an existing constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_KEY,
                android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusName = prefs.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The loader's timestamp is compared with the time taken before loading. For example, with
     * maxAge 86,400,000 and a playlist saved two days earlier, the age is 172,800,000, which
     * exceeds maxAge, so the status becomes STALE and null is returned. A negative age, meaning a
     * timestamp in the future, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Assigned to the field so onDestroy and onStartCommand can cancel this loader while it
        // runs.
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                currentLoader.load(this, filename);

                // A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
                // then detects the cancellation itself.
                if (!currentLoader.isCancelled() && !currentLoader.isFailed()) {
                    long playlistAge = now - currentLoader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = currentLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (currentLoader.isFailed()) {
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

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader held in currentLoader; because the status is SAVING, onDestroy
     * leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            currentLoader = new Playlist.PlaylistLoader(playlist);
            if (currentLoader == null) {
                return;
            }
            try {
                // SAVED is set and broadcast only after save returns without an IOException.
                currentLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first, so any broadcast built afterward reads the new status name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_KEY,
                android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getStatus parses with valueOf, so renaming a constant
                // makes previously stored values unreadable.
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Besides broadcasting, this stores the playlist as loadedPlaylist; a null playlist sends
     * nothing and changes nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell apart why nothing was loaded, for example STALE versus
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also replaces loadedPlaylist. The broadcast carries the new playlist's id, not the id
     * argument.
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String id) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = null;
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
     * reaches a worker that is still busy. The cancel intent is still queued afterward and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (currentLoader != null) {
                    currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (currentExpander != null) {
                    currentExpander.cancel();
                }
                // stopSelf ends the service, and its onDestroy cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
