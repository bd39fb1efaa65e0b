/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action and extras carry the status, file
 * name and playlist id. Each status change goes both into a volatile field and into private
 * SharedPreferences, so other components read it through the static getStatus helpers without
 * binding. The static current playlist is replaced by successful load and expand broadcasts, and
 * expand and save read it. Cancel intents are caught in onStartCommand on the main thread, because
 * onHandleIntent handles intents in order and would only see a cancel after the running job ended.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio170301_PlaylistManager extends IntentService {

    /**
     * Mirrors the persisted status and supplies the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and can be read from outside
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and checked by the load and expand branches after
     * or before their work.
     */
    private volatile boolean cancelled;

    /**
     * Prefix for actions and broadcasts; extras use EXTRA_PREFIX instead, so both strings must
     * match on the receiving side.
     */
    static final String String = "com.mivorio.dev278432.app473381.Radio170301.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio170301.PlaylistManager";

    private static final String ACTION_LOAD = String + "action.LOAD";
    private static final String ACTION_EXPAND = String + "action.EXPAND";
    private static final String ACTION_SAVE = String + "action.SAVE";
    private static final String ACTION_CANCEL = String + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    private static final String BROADCAST_PLAYLIST_LOADED = String + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = String + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = String + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = String + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = String + "broadcast.ERROR";


    public Radio170301_PlaylistManager() {
        super("Radio170301_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given
     * file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename){
        // Explicit intent aimed at this service; a max age of 0 makes loadPlaylist accept the file
        // however old it is.
        Intent theIntent = new Intent(ACTION_LOAD, null, context,Radio170301_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
        return theIntent;
    }


    public static String getPrefix() {
        return String;
    }

    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Each of these checks reads the persisted status, not the field, so callers outside the
     * service see the latest stored state.
     */
    static boolean isExpanding(ContextWrapper wrapper){
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        final PlaylistStatus theStatus = getStatus(wrapper);

        return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        final PlaylistStatus theStatus = getStatus(wrapper);

        return ((theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences thePrefs = wrapper.getSharedPreferences(PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (thePrefs != null && thePrefs.contains("STATUS")) {
            String theStatus = thePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(theStatus);
        }
        return result;
    }

    /**
     * The field is set first so any broadcast sent next reports the new status.
     */
    private void setStatus(final PlaylistStatus aValue){
        status = aValue;
        saveStatusPref("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is written completely, while a load or
        // expansion is cancelled.
        if((status != PlaylistStatus.SAVING)&&(loader != null)&&((loader.isPending()||loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander !=null)&&((expander.isPending()||expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {

            final String theAction = intent.getAction();
            if (ACTION_LOAD.equals(theAction)) {
                setStatus(PlaylistStatus.LOADING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sets 0
                // to switch the age check off.
                final long theMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                if((theFilename != null)&&(! "".equals(theFilename))) {
                    Playlist theNewPlaylist = loadPlaylist(theFilename,theMaxAgeMillisecs);
                    // Cancellation wins over any result: it overrides the status loadPlaylist set
                    // and sends an error carrying the file name.
                    if(cancelled||((loader!=null) && loader.isCancelled())||((expander!=null)&&expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(theFilename, null);
                    } else if (theNewPlaylist != null) {
                        broadcastPlaylistLoaded(theNewPlaylist, theFilename);
                    } else {
                        // The broadcast carries the status loadPlaylist left behind, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(theFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theFilename, null);
                }
            } else if (ACTION_EXPAND.equals(theAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a later change to the static field cannot swap the
                // playlist in the middle of the expansion.
                final Playlist thePlaylist  = currentPlaylist;
                if(thePlaylist != null) {
                    final String theNewPlaylistId = thePlaylist.id;
                    // All four array ids must be supplied; a missing one stays 0 and
                    // getStringArray rejects it with Resources.NotFoundException.
                    final int theFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int theTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int theDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int theTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String theFilename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test, and savePlaylist then reports
                    // ERROR_SAVING instead of saving.
                    final boolean theSaveAfterExpanding = (!"".equals(theFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist theNewPlaylist = null;
                    // Check for cancellation
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else if (thePlaylist != null) {
                        Resources theResources = getResources();
                        if(theResources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the following lines copy over its remaining metadata.
                            expander = new Playlist.PlaylistExpander(thePlaylist.id,thePlaylist.title);
                            if(expander != null) {
                                String[] theFileNames = theResources.getStringArray(theFileNamesResId);
                                String[] theTitles = theResources.getStringArray(theTitlesResId);
                                String[] theDescriptions = theResources.getStringArray(theDescriptionsResId);
                                String[] theTrackTypes = theResources.getStringArray(theTrackTypesResId);

                                expander.description=thePlaylist.description;
                                expander.genre=thePlaylist.genre;
                                expander.author=thePlaylist.author;
                                expander.imageUrl=thePlaylist.imageUrl;
                                theNewPlaylist = expander.expand(theFileNames, theTitles,theDescriptions, theTrackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, since a cancel from onStartCommand can stop
                    // the expander partway.
                    if((expander!=null)&&(expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                    } else if (theNewPlaylist != null) {
                        // Status is stored before the broadcast so receivers calling getStatus
                        // already see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded result goes to the audio service and reaches listeners
                        // through the broadcast, which also makes it the current playlist.
                        AudioService.onPlaylistExpanded(theNewPlaylist);
                        broadcastPlaylistExpanded(theNewPlaylist);
                        if(theSaveAfterExpanding){
                            // Saves the new playlist passed in, which the broadcast has also just
                            // made the current one.
                            savePlaylist(theNewPlaylist, theFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, theNewPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(theAction)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or missing file name ends as ERROR_SAVING inside
                // savePlaylist.
                final Playlist theNewPlaylist = currentPlaylist;
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(theNewPlaylist,theFilename);
            } else if (ACTION_CANCEL.equals(theAction)) {
                // Cancelling is done in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how a cancel reaches work
        // already running; the cancel intent is still queued and later ignored by onHandleIntent.
        if(intent != null) {
            final String theAction = intent.getAction();
            if (ACTION_CANCEL.equals(theAction)) {
                cancelled = true;
                if(loader!=null){
                    loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are waiting,
                // which leads to onDestroy cancelling whatever is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Validates the inputs, writes the playlist through a new loader and reports SAVED or
     * ERROR_SAVING; an IOException from the write is caught and reported instead of propagating.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if((playlist == null)||(filename == null)||("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so onDestroy and cancel act on this save; the SAVING
            // status keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader==null) return;

            try {
                loader.save(this, filename);
                // Status is stored before the saved broadcast so receivers see SAVED.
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
     * Returns the loaded playlist only when loading succeeded and the file's timestamp is recent
     * enough, otherwise null with the reason left in the status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist result;

        loader = new Playlist.PlaylistLoader();
        if(loader!= null) {
            try {
                final long theLoadStartMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null with the status still LOADING, leaving the caller
                // to set CANCELLED_LOADING; a failed one records ERROR_LOADING.
                if(loader.isCancelled()||loader.isFailed()){
                    if(loader.isFailed()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Age is measured from when loading began; with the one-day default of 86,400,000
                // ms, a file stamped two days earlier has age 172,800,000 and is STALE.
                final long theAge = theLoadStartMilliSecs - loader.timestamp;
                // A negative age, meaning a timestamp after the load began, is rejected unless the
                // age check is off.
                if((maxAgeMillisecs <=0)||((theAge>=0) && (theAge <= maxAgeMillisecs))) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the loaded broadcast goes
                    // out.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException e){
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } else {
            result = null;
        }
        return result;

    }

    private void broadcastPlaylistLoaded(final Playlist thePlaylist, final String theFilename) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sending this broadcast also makes the playlist the current one, which later expand and
        // save requests use.
        currentPlaylist = thePlaylist;
        theIntent.putExtra(EXTRA_FILENAME, theFilename);
        theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(theIntent);
    }

    private void broadcastPlaylistNotLoaded(final String theFilename) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load produced nothing.
        theIntent.putExtra(EXTRA_STATUS, status.name());
        theIntent.putExtra(EXTRA_FILENAME, theFilename);
        broadcastManager.sendBroadcast(theIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist thePlaylist) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before listeners are notified.
        currentPlaylist = thePlaylist;
        theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(theIntent);
    }

    private void broadcastPlaylistSaved(final String theFilename) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_FILENAME, theFilename);
        broadcastManager.sendBroadcast(theIntent);
    }

    /**
     * Every error broadcast carries the current status; file name and playlist id are added only
     * when known.
     */
    private void broadcastError(final String theFilename, final String thePlaylistId) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_ERROR);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra(EXTRA_STATUS, status.name());
        if(theFilename!=null) {
            theIntent.putExtra(EXTRA_FILENAME, theFilename);
        }
        if(thePlaylistId!=null) {
            theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
        }
        broadcastManager.sendBroadcast(theIntent);
    }

    /**
     * Save the status to the shared preferences.
     *
     */
    private void saveStatusPref(String theSettingName, final PlaylistStatus aValue) {
        // commit writes synchronously, so the status is stored before the worker goes on and
        // getStatus callers can read it at once.
        SharedPreferences thePrefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (thePrefs != null) {
            final SharedPreferences.Editor theEditor = thePrefs.edit();
            if (theEditor != null) {
                theEditor.putString(theSettingName, aValue.name());
                theEditor.commit();
            }
        }
    }

}
