/*
 * Runs playlist jobs on a background worker thread: LOAD reads a named playlist file, EXPAND
 * rebuilds the in-memory playlist from four string-array resources, and SAVE writes the in-memory
 * playlist to a file. The playlist these jobs share lives in a static field, so a LOAD or EXPAND
 * becomes visible to later intents and to other classes through getCurrentPlaylist. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, which the static
 * isLoading, isSaving and isExpanding queries read, and reports its outcome with local broadcasts.
 * CANCEL is caught in onStartCommand so it can act while another intent is still running.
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

public class Radio124086_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that saveStatus writes and getStatus reads, so both go through this
     * one name and the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio124086.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * The job fields and the status field are volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread; loader and expander hold the
     * running job so those main-thread methods can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so once it is set every later LOAD or EXPAND
     * handled by this same service instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared by all of them.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Builds a LOAD intent with max age 0, which makes loadPlaylist skip the staleness test, so a
     * readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(context, Radio124086_PlaylistManager.class);
        intent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Writes synchronously with commit, so the status is on disk before the broadcast that usually
     * follows and a receiver calling getStatus sees it; a missing preferences object or editor
     * skips the write without error.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(tag, status.name());
        editor.commit();      
    }
    
    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
     * parsed back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;      
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving as well as SAVING itself, so this is true during any expansion,
     * whether or not a save was requested.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    public static String getPreferencesName() {
        return "com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.";
    }
    
    public Radio124086_PlaylistManager() {
        // The name passed up is used for the IntentService worker thread.
        super("Radio124086_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While a save is running the loader is left unmarked, so that save is not flagged as
        // cancelled; a pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        
        if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.LOAD".equals(action)) {
            
            // LOADING is stored first so isLoading reports true for the whole load.
            status = PlaylistStatus.LOADING;
            saveStatus(PREF_STATUS, status);

            // Load playlist using filename passed in
            String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");            
            // A missing max-age extra falls back to one day; createLoadIntent sends 0, which turns
            // the check off.
            long maxAge = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                saveStatus(PREF_STATUS, status);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Checked after loading because a CANCEL arriving on the main thread during the load
            // only sets flags; any of the three reports the load as cancelled, even when a
            // playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                saveStatus(PREF_STATUS, status);
                broadcastError(filename, null);
                return;
            }
            
            // Broadcast action succeeded 
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Assigned before the broadcast so receivers calling getCurrentPlaylist find
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }                
                
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing loaded.
                broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS",  status.name());
                broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }          
            
        } else if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.EXPAND".equals(action)) {
            
            status = PlaylistStatus.EXPANDING;
            saveStatus(PREF_STATUS, status);
            
            // Read once into a local so this expansion keeps working on one playlist even if the
            // static field is replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                saveStatus(PREF_STATUS, status);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String sourcePlaylistID = sourcePlaylist.id;
            
            // Load the expansion attributes
            int filesResID = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResID = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");

            // Load the save attributes
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            // Expand the playlist from the string-array resources
            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                saveStatus(PREF_STATUS, status);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs so a CANCEL on the main thread can
                    // reach it through expander.cancel().
                    expander =
                            new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        // Metadata that the expander's constructor does not take is copied across
                        // so the expanded playlist keeps the source's description, image URL,
                        // author and image.
                        expander.description = sourcePlaylist.description;
                        expander.imageUrl = sourcePlaylist.imageUrl;
                        expander.author = sourcePlaylist.author;
                        expander.image = sourcePlaylist.image;
                        expandedPlaylist = expander.expand(
                                files, titles, descriptions, trackTypes)
                                .build();
                    }                
                }
            }
            // Re-checked after expand because cancel may have been called while it ran; any result
            // built is then dropped.
            if (expander != null && expander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                saveStatus(PREF_STATUS, status);
                broadcastError(null, sourcePlaylistID);
                return;
            }
            // Broadcast action succeeded or failed based on playlist
            if (expandedPlaylist != null) {
                status = PlaylistStatus.EXPANDED;
                saveStatus(PREF_STATUS, status);
                // Given the expanded playlist, and called before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs in the same worker call, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING before the next intent is handled.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                status = PlaylistStatus.ERROR_EXPANDING;
                saveStatus(PREF_STATUS, status);
                broadcastError(null, sourcePlaylistID);
            }
            
        } else if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.SAVE".equals(action)) {
            status = PlaylistStatus.SAVING;
            saveStatus(PREF_STATUS, status);

            String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");            
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            
        } else if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }
    
    /**
     * Keeps the volatile field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        Radio124086_PlaylistManager.this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
        // expander of the job now on the worker thread instead of waiting behind it.
        if (intent != null && "com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation; the CANCEL intent still
            // goes to super and, if it reaches onHandleIntent, does nothing there.
            stopSelf();
        }
        
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; the
     * failure paths return null after setting a status, except cancellation, which leaves the
     * status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // Taken before the load so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;                
            } else {
                long age = now - loader.timestamp;
                // With maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before now,
                // age exceeds maxAge, the status becomes STALE and null is returned; a timestamp
                // later than now gives a negative age, also treated as stale, and maxAge 0 skips
                // the test.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this handler must stay ahead
            // of the general one for NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename, then writes through a PlaylistLoader
     * wrapping the playlist, kept in the loader field so a CANCEL can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well because the expand path arrives with status EXPANDED.
        saveStatus(PREF_STATUS, status = PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            status = PlaylistStatus.SAVED;
            saveStatus(PREF_STATUS, status);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            saveStatus(PREF_STATUS, status);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sends the status field's current value, so every caller sets the failing status before
     * calling; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
        
    }
    
    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
