/*
 * An IntentService that runs load, expand and save requests for one shared Playlist, one at a time
 * on its worker thread, and reports each outcome through LocalBroadcastManager broadcasts. A load
 * reads a file through PlaylistLoader and keeps it only within an age limit, making it
 * currentPlaylist and passing it to AudioService. An expand rebuilds currentPlaylist with tracks
 * from four string-array resources through PlaylistExpander and can then save it; a save writes
 * currentPlaylist through PlaylistLoader. Each status change is kept in a volatile field and in
 * private SharedPreferences, which the static is* helpers read back. Cancel requests are acted on
 * in onStartCommand on the main thread, so they reach the loader and expander while a request is
 * still running on the worker.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev278432.app473381.Playlist.PlaylistExpander;
import com.mivorio.dev278432.app473381.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This Service loads, expands and saves the Playlist.
 */
public class Radio124096_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding the last status under the STATUS key, so other components
     * can read it through getStatus without talking to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Requests the service accepts; all but ACTION_CANCEL do their work in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.CANCEL";

    /**
     * Outcomes are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them; each one carries Intent.CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and stays
     * reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio124096_PlaylistManager() {
        super("Radio124096_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate because every broadcast method uses it, and onHandleIntent is only
        // called after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent runs queued requests one after another and
        // would not see a cancel until the current request had finished.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // The workers are flagged rather than interrupted; the running request notices
                // through the isCancelled checks in onHandleIntent and loadPlaylist.
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, which then also runs the cancel checks in onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // a save in progress is not cancelled
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 hours, 86,400,000 ms; createLoadIntent
                // always passes 0, which turns the age check off.
                final long cacheTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS));

                Playlist loadedPlaylist = null;

                // A null or empty filename becomes an ERROR_LOADING error broadcast without
                // calling the loader; for null the broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, cacheTime);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back; an expander left flagged
                    // from an earlier expand also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; the broadcast
                            // carries just the filename and id, and the Playlist object itself is
                            // reached through getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist stored by the last load, expand or
                // setCurrentPlaylist; without one the request ends as ERROR_EXPANDING with no ids.
                Playlist playlistToSave = currentPlaylist;

                if (playlistToSave != null) {
                    String playlistId = playlistToSave.id;
                    // The four extras must name string-array resources; Resources.getStringArray
                    // throws Resources.NotFoundException for an id such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a missing filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources rsrc = getResources();
                    // A cancel that arrived before this point ends the request at once with
                    // CANCELLED_EXPANDING and the old playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToSave.id);
                        return;
                    } else {
                        if (playlistToSave == null || rsrc == null) {
                        } else {
                            // The expander gets only id and title when it is built, so author,
                            // description, image URL and genre are copied over before expand
                            // builds the new playlist.
                            playlistExpander = new PlaylistExpander(playlistToSave.id, playlistToSave.title);
                            if (playlistExpander != null) {
                                final String[] mediaFiles = rsrc.getStringArray(filesResId);
                                final String[] mediaTitles = rsrc.getStringArray(titlesResId);
                                final String[] mediaDescriptions = rsrc.getStringArray(descriptionsResId);
                                final String[] mediaTypes = rsrc.getStringArray(trackTypesResId);
                                playlistExpander.author = playlistToSave.author;
                                playlistExpander.description = playlistToSave.description;
                                playlistExpander.imageUrl = playlistToSave.imageUrl;
                                playlistExpander.genre = playlistToSave.genre;
                                expandedPlaylist = playlistExpander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }

                    // A cancel during expand wins over any result, and the expanded playlist is
                    // dropped without changing currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is status EXPANDED, AudioService told,
                        // currentPlaylist replaced, broadcast sent, then the optional save, so
                        // with saving asked for the status ends at SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, which currentPlaylist
                        // below also becomes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, including when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save writes whatever currentPlaylist holds at that moment, loaded or expanded;
                // with none it ends as ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
		}
	}

    /**
     * Used by ACTION_SAVE and by the save after expanding; it sets SAVING again so that the status
     * is right when called from the expand branch.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees this saving loader and leaves
            // it running while the status is SAVING.
            playlistLoader = new PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // An IOException is logged and reported as ERROR_SAVING with the filename;
                    // other exceptions are not caught here.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist in filename only when it is young enough, or when maxAgeMillis is 0 or
     * less; otherwise null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
        } else {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request, not from when reading finished.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled load returns null with status still LOADING; onHandleIntent then
                // sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
                    // currentTime give an age of 3,600,000, so the playlist is FRESH; a timestamp
                    // after currentTime gives a negative age and STALE unless maxAgeMillis is 0 or
                    // less.
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        loadedPlaylist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        Playlist requiredPlaylist = loadedPlaylist;
                        // Only a fresh playlist is passed to AudioService; stale, missing and
                        // failed loads are not.
                        AudioService.onPlaylistLoaded(requiredPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // this order lets a missing file report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

	/**
	 * Each status change goes through here so that the field and the stored preference hold the
	 * same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes to disk before returning, so the worker thread waits for the
                // write.
                edit.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name, which tells receivers which step
     * failed; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Load intents built here pass a max age of 0, so loadPlaylist accepts a stored playlist of
     * any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio124096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string, but not by the EXTRA_
     * keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.";
    }

    /**
     * Reads the status written by setStatus, or UNKNOWN when none has been stored; since it comes
     * from preferences, it can be the last status of an earlier run of the service.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf expects a PlaylistStatus name, which is what saveStatusPref writes.
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so any component with a
     * ContextWrapper can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
}
