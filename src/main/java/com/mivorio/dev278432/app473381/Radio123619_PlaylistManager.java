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

/**
 * Radio123619_PlaylistManager
 * <p>
 * An {@link IntentService} subclass for handling asynchronous loading,
 * expansion and saving of {@link Playlist}s. This service broadcasts status
 * and processing completion.
 */
public class Radio123619_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; volatile so onStartCommand and onDestroy on the main
     * thread see what the worker thread wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the loaded or expanded playlist outlives each service instance; ACTION_EXPAND and
     * ACTION_SAVE read it, and it is null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread; it is never reset, so
     * it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of the actions and broadcasts used by this service.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev278432.app473381.Radio123619.PlaylistManager.";

    /**
     * Name of the shared preferences holding the processing status.
     */
    private static final String PACKAGE = "com.mivorio.dev278432.app473381.Radio123619.PlaylistManager";

    /**
     * Preference key of the processing status.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Default maximum age of a loaded {@link Playlist}: one day.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Intent action to load a {@link Playlist} from a file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent action to expand the current {@link Playlist}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Intent action to save a {@link Playlist} to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action to cancel loading and expanding of a {@link Playlist}.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent flag extra identifying resource for an array of Strings
     * containing the files of new tracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent flag extra identifying resource for an array of Strings
     * containing titles to be assigned to new tracks.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent flag extra identifying resource for an array of Strings
     * containing descriptions to be assigned to new tracks.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent flag extra identifying resource for an array of Strings
     * containing track types to be assigned to new tracks.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent flag to cause expanded list to be saved immediately after expansion.
     * Only applies to {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent flag extra specifying filename (without leading path) of a
     * saved {@link Playlist}.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    /**
     * Intent flag extra specifying the timespan (in milliseconds) that a loaded
     * {@link Playlist} may exist before it is considered stale.
     * Only applies to {@link #ACTION_LOAD}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /* Broadcasting */
    /**
     * Intent action broadcast when a {@link Playlist} is loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Intent action broadcast when an attempt to load a {@link Playlist} fails.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Intent flag extra storing the {@link Playlist} id.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Intent flag extra storing the current processing status.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    /**
     * Intent action broadcast when a {@link Playlist} is expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Intent action broadcast when a {@link Playlist} is saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Intent action broadcast when an error occurs.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public Radio123619_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio123619_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load the specified
     * {@link Playlist}.
     *
     * @param context  app or activity Context
     * @param filename filename of saved playlist without leading path
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio123619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the stale check in loadPlaylist; without this extra,
        // onHandleIntent falls back to DAY_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never consider loaded playlist stale
        return intent;
    }

    /**
     * Loads the specified selected {@link Playlist}.
     *
     * @param filename     filename of playlist without leading path
     * @param maxAgeMillis maximum age before stale warning posted
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request and not from when the file read finished.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A negative age means the saved timestamp is in the future, which is also
                    // treated as stale. For example, maxAgeMillis 86400000 and age 90000000 gives
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns the status of the current or most recent {@link Playlist}
     * processing request.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences, not from the field, so callers outside the
        // running service instance can query it.
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE, MODE_PRIVATE); //$NON-NLS-1$
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the prefix of the actions used by this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename is reported as a save error without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            try {
                // This replaces playlistLoader, so onDestroy skips cancelling it while the status
                // is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Kept in the field for broadcasts and onDestroy, and also persisted so getStatus works
        // from any Context.
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE, MODE_PRIVATE); //$NON-NLS-1$
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, state.name());
                // commit writes synchronously, so getStatus called right after this returns the
                // new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field must be set before this is called, because it is what tells receivers
        // the kind of error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns {@code true} if currently expanding a {@link Playlist}.
     *
     * @param context activity or app Context
     */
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

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish so the playlist file is not left partly written;
        // only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called in response to {@link #ACTION_LOAD},
     * {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}
     * or {@link #ACTION_CANCEL}.
     * This method is invoked on the worker thread with
     * a request to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other
     * application logic. So, if this intent takes a long time, it will only
     * hold up other requests to run in this service.
     *
     * @param intent request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a load older than one day counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                Playlist newPlaylist = null;

                if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Both the flag from ACTION_CANCEL and the loader's own cancelled state are
                    // checked, since the cancel may arrive before or during the load.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on a successful, fresh load.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // This covers the stale, not-found and load-error cases; the status extra
                    // tells them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean savePlaylist = false;
                // A local copy is taken so that a later change to currentPlaylist does not affect
                // this expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // An id of 0 is the default when an extra is absent; getStringArray would then
                    // throw, so callers must supply all four ids.
                    final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && //$NON-NLS-1$
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(resFiles);
                                final String[] titles = resources.getStringArray(resTitles);
                                final String[] descriptions = resources.getStringArray(resDescriptions);
                                final String[] types = resources.getStringArray(resTypes);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.genre = playlist.genre;
                                expanded = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded result, not the playlist from
                        // before expansion.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist becomes the expanded one before the broadcast,
                            // so receivers calling getCurrentPlaylist see the new tracks.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            // Saving happens after the EXPANDED broadcast, so receivers can see
                            // EXPANDED followed by SAVED or an error.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets its own status as well; this earlier call only makes the
                // status visible before the null checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Called in response to {@link #ACTION_LOAD},
     * {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}
     * or {@link #ACTION_CANCEL}.
     * Only cancellation requests have special processing here. Remaining
     * requests handled in {@link #onHandleIntent(Intent)}.
     * {@inheritDoc}
     *
     * @param intent  request
     * @param flags   additional information about the request
     * @param startId unique integer id for this specific request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, outside the worker's queue; otherwise the cancel
                // would wait until the current load or expand finished.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service after queued intents are handled; IntentService does not run
                // queued work after onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
