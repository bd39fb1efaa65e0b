/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a file and accepts it only if
 * it is new enough, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The playlist produced by a load or an expansion goes into
 * the static currentPlaylist, so an EXPAND or SAVE works on whatever an earlier intent left there.
 * Every outcome is reported both by setStatus and by a local broadcast whose action starts with
 * actionPrefix. A cancel request arrives through onStartCommand on the main thread and works by
 * flagging the loader or expander that the worker thread is using.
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

// The PlaylistManager class does all the work of loading, saving, and expanding playlists.
// It needs to do this in an asynchronous way most of the time, so playlist operations are run
// as background operations.
// The calling Activity starts the service.
// If the calling Activity wants to be notified of load or save events then it sets up
// a BroadcastReceiver to get Intents sent via the application's local broadcast manager.
//
// The current status is kept in shared preferences so that other components can query it.
public class Radio124554_PlaylistManager extends IntentService {

    /**
     * Also the prefix of every broadcast action sent here, such as "broadcast.PLAYLIST_LOADED", so
     * receivers can build their filters from getActionPrefix().
     */
    private static final String actionPrefix = "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.";
    private static final String LOAD_ACTION = actionPrefix + "action.LOAD";
    private static final String EXPAND_ACTION = actionPrefix + "action.EXPAND";
    private static final String SAVE_ACTION = actionPrefix + "action.SAVE";
    private static final String CANCEL_ACTION = actionPrefix + "action.CANCEL";

    /**
     * FILENAME_KEY is used both in request intents and in result broadcasts.
     */
    static public final String FILENAME_KEY = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less accepts a file of any age; if the extra is absent, onHandleIntent
     * uses one day (24*60*60*1000 = 86,400,000 ms).
     */
    static public final String MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    static public final String TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    static public final String DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when the FILENAME_KEY extra is not the empty string; see onHandleIntent.
     */
    static public final String SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts so receivers can tell which
     * outcome happened.
     */
    static public final String STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";

    // volatile so other threads can read or cancel these when set
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * Written by the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set to true only in onStartCommand when a CANCEL intent arrives.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the status, used in broadcasts and by onDestroy; the persisted copy is in
     * shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives a single service instance; EXPAND and SAVE read it, LOAD and a
     * successful EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;

    public Radio124554_PlaylistManager() {
        super("Radio124554_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio124554_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the load finished, was not cancelled or failed, and the file is young
     * enough; the status records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before loading so that onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns without setting a status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                    return result;

                // Example: a max age of 86,400,000 ms and a file stamped two hours ago gives
                // fileAge 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
                // negative age, which is STALE unless maxAgeMillis <= 0.
                long fileAge = now - playlistFile.timestamp;
                if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads; stale files are never handed
                    // on.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // Returning null here makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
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

    // Saves the playlist to the given file and reports the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING, and the error
        // broadcast carries the filename only if it is non-null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy now sees a saving loader, and it leaves loaders
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Shared prefs (in this app, this process) keep track of the status
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those used in writeStatusPref,
        // or this always reads UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio124554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            resultStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return resultStatus;
    }

    /**
     * Updates both copies: the field for this service's broadcasts and onDestroy, the preference
     * for other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper, such as an
     * Activity, can ask without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // An in-progress save is let finish; only a pending or running load is cancelled, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // A load that is waiting or in progress gets cancelled
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, provided it has not yet finished.
        if (expander != null) {
            // only cancel if in progress
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Send messages about the results of these actions back to the client.
    private void broadcastPlaylistSaved(String filename) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(FILENAME_KEY, filename);
        broadcaster.sendBroadcast(intentToBroadcast);
    }

    // Send messages about the results of these actions back to the client.
    private void broadcastError(String filename, String playlistId) {
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(actionPrefix + "broadcast.ERROR");
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers set the failure status before calling this.
        intentToBroadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            intentToBroadcast.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            intentToBroadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intentToBroadcast);
    }

    // Expands the playlist with the tracks from the given string array resources
    private void expandPlaylist(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID,
                                int trackTypesResID, String playlistName, boolean autoSave) {
        // Stays null on a missing playlist or missing resources, which leads to ERROR_EXPANDING
        // below.
        Playlist expanded = null;
        // A cancel that arrived before this expansion started is reported without building
        // anything.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // The four arrays come from resource IDs passed in the EXPAND intent, whose
                    // extras default to 0 when absent.
                    String[] files = resources.getStringArray(filesResID);
                    String[] titles = resources.getStringArray(titlesResID);
                    String[] descriptions = resources.getStringArray(descriptionsResID);
                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                    // Metadata of the source playlist is copied onto the expander so the built
                    // playlist keeps it.
                    expander.genre = playlist.genre;
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.image = playlist.image;
                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Cancellation is checked before the result, so a cancelled expansion is reported as
        // CANCELLED_EXPANDING even if build() returned a playlist.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist here means a SAVE queued after this EXPAND writes the
                // expanded playlist.
                currentPlaylist = expanded;
                intentToBroadcast.putExtra(PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(intentToBroadcast);
            }
            if (autoSave) {
                // playlistName is the FILENAME_KEY extra; savePlaylist moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                savePlaylist(expanded, playlistName);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
        }
    }

    // Separate thread for intent handling
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this worker thread one at a time in arrival order, so
        // LOAD, EXPAND and SAVE never overlap.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (LOAD_ACTION.equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // An empty or absent filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can come from the service flag or from either worker object being
                    // cancelled by onStartCommand or onDestroy.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        if (loadedPlaylist != null) { // broadcast loaded playlist
                            if (loadedPlaylist != null) {
                                Intent intentToBroadcast = new Intent();
                                intentToBroadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                intentToBroadcast.putExtra(FILENAME_KEY, filename);
                                intentToBroadcast.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(intentToBroadcast);
                            }
                        } else { // broadcast that the playlist was not loaded
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells the receiver why nothing loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            intentToBroadcast.putExtra(STATUS, status.name());
                            intentToBroadcast.putExtra(FILENAME_KEY, filename);
                            broadcaster.sendBroadcast(intentToBroadcast);
                        }

                    } else { // Broadcast a cancelled-by-user playlist load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; it is the playlist that an earlier LOAD or
                // EXPAND left behind.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String file = intent.getStringExtra(FILENAME_KEY);
                    boolean autosave = false;
                    // A null filename passes this test, so autosave can be true with no file, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(file))
                        autosave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    expandPlaylist(currentPlaylist, filesResID, titlesResID, descriptionsResID, trackTypesResID, file, autosave);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(intentAction)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME_KEY));

            } else if (CANCEL_ACTION.equals(intentAction)) {
                // Not for here; catch it in onStartCommand
            }
        }
    }

    // Cancel requests are handled here so they take effect while another intent is being handled
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is still busy with an earlier intent.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Status shared prefs write method (setter above)
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev278432.app473381.Radio124554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before returning, unlike apply(), so a receiver that calls
                // readStatus after a broadcast sees the new status.
                editor.commit();
            }
        }
    }


}
