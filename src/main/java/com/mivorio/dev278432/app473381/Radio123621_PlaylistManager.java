/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. LOAD, EXPAND,
 * SAVE and CANCEL action intents drive the work. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any Context. Results go out as LocalBroadcastManager
 * broadcasts, and a loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * later read. EXPAND therefore needs a LOAD (or setCurrentPlaylist) first. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the loader and expander while another intent
 * is still being handled.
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
import android.text.format.DateUtils;

public class Radio123621_PlaylistManager
    extends IntentService
{


    /**
     * Returns the prefix shared by the action and broadcast names below; the extra keys use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix() { return "com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.";
    }

    /**
     * Loader for the current LOAD or SAVE. It is volatile because onStartCommand and onDestroy
     * read it and mark it cancelled on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;


    /**
     * Expander for the current EXPAND, cancelled from the main thread in the same way as
     * playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared here, so for the rest of this instance's life
     * a LOAD ends in CANCELLED_LOADING and an EXPAND ends in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager to see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;





    /**
     * Last status set, mirrored to preferences by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Static, so it outlives a service instance that is destroyed between intents; LOAD and EXPAND
     * write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;




    /**
     * IntentService uses this string as the name of its worker thread.
     */
    public Radio123621_PlaylistManager() { super("Radio123621_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileToLoad)
    {
        Intent load = new Intent("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.LOAD", null, context, Radio123621_PlaylistManager.class);
        load.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileToLoad);
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only to load intents built without this extra.
        load.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No age limit
        return load;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or with
     * status left at LOADING when the loader was cancelled, because neither branch below runs
     * then.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
    {
        // A new loader is made for each call and kept in the field, so a CANCEL or onDestroy
        // reaches the one in use.
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist ret = null;
        if (this.playlistFile != null)
        {
            try {
                    // The time is taken before the load, so the age is measured from when the
                    // request started.
                    long nowMilliSeconds = System.currentTimeMillis();
                    this.playlistFile.load(this, filename);
                    if(!playlistFile.isCancelled() && (!playlistFile.isFailed()))
                    {
                        long fileMilliSeconds = playlistFile.timestamp;
                        // For example, a file modified 90000000 ms ago with the one-day default
                        // is stale.
                        long milliSecondsSinceModified = nowMilliSeconds - fileMilliSeconds;
                        // A max age of 0 or less skips the check. A negative age, meaning a
                        // timestamp in the future, also counts as stale: with max 86400000 and a
                        // file stamped 1000 ms ahead, the age is -1000, giving STALE.
                        if ((maxAgeMilliSeconds > 0)
                                && ((milliSecondsSinceModified < 0L) || (milliSecondsSinceModified > maxAgeMilliSeconds)))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            ret = playlistFile.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before onHandleIntent stores it
                            // as current and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(ret);
                        }
                    }
                    else if (playlistFile.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
            }
            catch(FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the persisted status and returns UNKNOWN until one has been stored. Values are written
     * only by storeStatus as enum names, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                String status = prefs.getString("STATUS", playlistStatus.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) { Radio123621_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status ERROR_SAVING
     * when the playlist is null, the filename is null or empty, or save throws. In the error case
     * the filename extra is left out when the name is null.
     */
    private void savePlaylist(Playlist thePlaylist, String theFilename)
    {
        boolean broadcast = false;
        boolean error = true;

        if(thePlaylist != null)
        {
            if((theFilename != null) && (!"".equals(theFilename)))
            {
                // Set here as well as in the SAVE branch because EXPAND calls this directly, and
                // onDestroy checks for SAVING to avoid cancelling the save loader.
                setStatus(PlaylistStatus.SAVING);
                // The loader wraps the playlist to write it and is kept in the field like a load
                // loader.
                this.playlistFile = new Playlist.PlaylistLoader(thePlaylist);
                try
                {
                    if(this.playlistFile != null)
                    {
                        this.playlistFile.save(this, theFilename);
                        error = false;
                        broadcast = true;
                        setStatus(PlaylistStatus.SAVED);
                    }
                }
                catch (IOException fnfe)
                {
                    fnfe.printStackTrace();
                }
            }
        }

        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFilename, null);
        }

        if(broadcast)
        {
            broadcastPlaylistSaved(theFilename);
        }
    }

    /**
     * Updates the field and persists the value; broadcasts built afterwards carry the new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String theFilename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", theFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns a getStatus call on another thread
     * sees the new value.
     */
    private void storeStatus(String theKey, PlaylistStatus theValue)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(theKey, theValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the status field, so callers set the error status before calling
     * this; the filename and playlist id extras are omitted when null.
     */
    private void broadcastError(String filename, String oldPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        }
        if(oldPlaylistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (Radio123621_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Radio123621_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Radio123621_PlaylistManager.getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any intent is handled, so broadcastManager is set by the time any broadcast
        // is sent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while SAVING, letting a save in progress finish; a pending
        // or running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING)
        {
            if ((this.playlistFile != null) && ((this.playlistFile.isPending() || (this.playlistFile.isRunning()))))
            {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            // Falls back to one day only when the intent has no max-age extra.
            long maxPlaylistAgeMilliSeconds = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once without creating a loader.
            if((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSeconds);
                // A cancel from any of the three sources turns the result into CANCELLED_LOADING,
                // even when loadPlaylist returned a playlist.
                if ((!this.cancelled)
                        && ((this.playlistFile == null) || !this.playlistFile.isCancelled())
                        && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Radio123621_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers can tell STALE, NOT_FOUND, ERROR_LOADING or a loader-cancelled
                        // LOADING apart from this status.
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if (("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.EXPAND".equals(action)))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = Radio123621_PlaylistManager.getCurrentPlaylist();

            // Expansion works on the current playlist, so without one it reports ERROR_EXPANDING
            // with neither filename nor id.
            if(oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String oldPlaylistId = oldPlaylist.id;

            // The four array resource ids are read with 0 as the fallback and are passed to
            // getStringArray below.
            int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // Saving needs the flag and a filename that is not empty; a null filename still
            // passes, and savePlaylist then reports ERROR_SAVING.
            if((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            {
                saveAfterExpanding = true;
            }
            Playlist newPlaylist = null;
            // A cancel that arrived earlier stops the job before any resources are read.
            if(this.cancelled)
            {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else
            {
                if(oldPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander starts from the old playlist's id and title, and below gets
                        // its author, description, image and genre, before expanding with the four
                        // arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if(this.playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.author = oldPlaylist.author;
                            this.playlistExpander.description = oldPlaylist.description;
                            this.playlistExpander.image = oldPlaylist.image;
                            this.playlistExpander.genre = oldPlaylist.genre;
                            newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // A cancel during expansion takes precedence over a built playlist.
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else
            {
                if(newPlaylist != null)
                {
                    // The order is: status EXPANDED, notify AudioService, store the playlist as
                    // current and broadcast, then save if asked. The final status is then SAVED or
                    // ERROR_SAVING when saving runs.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the new expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if(newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio123621_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
        }
        else if (("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.SAVE".equals(action)))
        {
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Radio123621_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
        }
        else if(("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.CANCEL".equals(action)))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so CANCEL takes effect
     * while another job is running; the intent still goes to super and reaches onHandleIntent,
     * which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if((intent != null) && ("com.mivorio.dev278432.app473381.Radio123621.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if(this.playlistFile != null)
            {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
