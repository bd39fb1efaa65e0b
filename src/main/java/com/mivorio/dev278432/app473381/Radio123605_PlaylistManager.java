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
 * An {@link IntentService} to perform loading, expanding and saving of playlists in the background.
 *
 * <p>Intents are used to issue actions to the service. Important broadcast events are sent to indicate the status of an operation.
 */
public class Radio123605_PlaylistManager extends IntentService {
    /**
     * Action to load a playlist from local storage.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.LOAD";

    /**
     * Action to expand a Playlist.
     */
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist to local storage.
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any operation on a playlist in progress.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action when a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action when a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action when a playlist has been saved to local storage.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action when a playlist has failed to load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action when an error occurs during playlist loading, expanding or saving.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.broadcast.ERROR";

    /**
     * Optional extra giving the local path and filename of a playlist for load or save operations.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";

    /**
     * Optional extra with the maximum age in milliseconds of the playlist file to load. If it is greater than zero and the
     * file is older or its time lies in the future, the file is not loaded and the status becomes STALE.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Optional boolean extra for a ACTION_EXPAND_PLAYLIST action specifying if the playlist is to be saved after it is expanded. If the filename
     * specified is an empty string or if this extra is missing, the playlist will not be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Integer extra for a ACTION_EXPAND_PLAYLIST action giving the resource id of sound/stream filenames array.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Integer extra for a ACTION_EXPAND_PLAYLIST action giving the resource id of titles array.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Integer extra for a ACTION_EXPAND_PLAYLIST action giving the resource id of long description array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Integer extra for a ACTION_EXPAND_PLAYLIST action giving the resource id of track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Optional extra giving the id of the Playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Optional extra giving the status of the Playlist: PlaylistStatus.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences group for service data.
     */
    public static final String PLAYLIST_MANAGER = "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager";

    /**
     * Preference key for service status
     */
    public static final String STATUS = "STATUS";

    /**
     * BroadcastManager for sending broadcast events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current operation status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag indicating that an ongoing operation is to be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Loader currently reading or writing a playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * PlaylistExpander that is currently expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The currently loaded/expanded Playlist.
     */
    private static Playlist currentPlaylist;

    public Radio123605_PlaylistManager() {
        super("Radio123605_PlaylistManager");
    }

    /**
     * Creates an Intent suitable to issue to this service with startService() to load a playlist file.
     *
     * @param context  the context
     * @param filename Local path and filename of the playlist file to load
     * @return the filled-in Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The zero max age disables the age check in loadPlaylist, so a playlist loaded through
        // this intent is used however old its file is.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio123605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Connect to the singleton BroadcastManager so we can send important messages to all receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are not saving we cancel any current load/expand operation
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // A running save is left to finish so the file is not left half written; only loads
            // are cancelled here.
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
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day (24 * 60 * 60 * 1000 = 86400000
                // ms), unlike createLoadIntent, which passes zero to turn the check off.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the Playlist from the file
                final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Cancellation is checked before the result, so a playlist that loaded while a
                // cancel arrived is dropped rather than broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null playlist without cancellation means the file was stale, missing or
                    // unreadable; the status set inside loadPlaylist travels in the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expanding so that error broadcasts can still name the
                // playlist when expansion returns null.
                final String playlistId = playlist.id;
                final int itemsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a missing filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the Playlist unless cancelled
                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, itemsRes, titlesRes, descRes, typesRes);
                }

                // The expander's own cancel flag wins over a non-null result, because
                // ACTION_CANCEL can arrive on another thread while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and the current playlist all use the new
                    // expanded object.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is never reset, so once set it makes every later intent handled by this
                // instance report cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // ACTION_CANCEL is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a Playlist from a binary file.
     *
     * @param filename   local path and filename
     * @param maxAgeMilliseconds if greater than zero this is the max age of the file for it to be loaded. Otherwise it is not checked.
     * @return the Playlist or null in case of an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                // Loads the file into the PlaylistLoader object
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Returns null; a failure sets ERROR_LOADING, and the caller tells cancellation
                    // apart from failure by checking the loader.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                final long fileTime = loader.timestamp;
                // A negative age means the file's timestamp lies in the future, for example after
                // the clock was set back.
                final long age = startTime - fileTime;
                // If time check was selected and file is either in the future or older than specified, don't process it
                if (maxAgeMilliseconds > 0 && ((age < 0) || (age > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Transfer the items to the Playlist object
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException fnf) {
                // Checked before IOException because FileNotFoundException is a subclass and would
                // otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Expands a Playlist using string array resources.
     *
     * @param playlist  the Playlist
     * @param files     resource id for array of stream filenames
     * @param titles    resource id for array of titles
     * @param descs     resource id for array of descriptions
     * @param trackTypes resource id for array of track types
     * @return a new Playlist object or null in case of an error
     */
    protected Playlist expandPlaylist(Playlist playlist, int files, int titles, int descs, int trackTypes) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // then throws instead of returning null.
                    final String[] streamFileNames = res.getStringArray(files);
                    final String[] stationTitles = res.getStringArray(titles);
                    final String[] stationDescs = res.getStringArray(descs);
                    final String[] streamTypes = res.getStringArray(trackTypes);
                    // Metadata is copied onto the expander so the expanded playlist keeps the
                    // original author, image, description and genre.
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.description = playlist.description;
                    expander.genre = playlist.genre;
                    expandedPlaylist = expander.expand(streamFileNames, stationTitles, stationDescs, streamTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Saves a Playlist to a binary file.
     *
     * @param playlist  the Playlist to save
     * @param filename  the file to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Reached both from ACTION_SAVE_PLAYLIST and after expanding; a null playlist happens when
        // nothing has been loaded yet.
        if ((playlist == null) || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Update the playlist we are to write
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status of operations and writes it to the SharedPreferences file.
     *
     * @param newStatus PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is persisted as well so other components can query it through readStatus
        // without binding to the service.
        status = newStatus;
        writeStatus(STATUS, newStatus);
    }

    /**
     * Broadcasts an event indicating that a playlist has been loaded.
     *
     * @param filename path and filename to the file loaded
     * @param playlist the created Playlist object
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set playlist. It will be retrieved by all who need it.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts an event indicating that a playlist has been expanded.
     *
     * @param playlist the expanded Playlist object
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set playlist. It will be retrieved by all who need it.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Broadcasts an event indicating that a playlist has been saved.
     *
     * @param filename path and filename of the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the last one set, such as STALE or NOT_FOUND, which lets receivers
        // tell why nothing loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sets the singleton Playlist for the running application. It is set by the PlaylistManager when loading or expanding a playlist.
     * The getCurrentPlaylist method in this class retrieves it.
     * @param playlist  the Playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // A static field shared by the whole process; it is lost when the process ends, while the
        // persisted status survives.
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio123605.PlaylistManager.";
    }

    /**
     * Retrieves the singleton Playlist that was created by a PlaylistManager service.
     *
     * @return the Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the last status of the PlaylistManager service.
     *
     * @param context the context
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                final String status = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                currentStatus = PlaylistStatus.valueOf(status);
            }
        }
        return currentStatus;
    }

    /**
     * Writes a status value to the service's data.
     *
     * @param key    preference key
     * @param status status
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and keeps
                // readStatus in step with the latest status.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
