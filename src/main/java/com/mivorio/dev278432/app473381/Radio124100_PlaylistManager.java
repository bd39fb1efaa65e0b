/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * the static getStatus helpers. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so those requests need an earlier successful
 * LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, which
 * marks the running loader or expander as cancelled before the worker checks the cancelled state.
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

public class Radio124100_PlaylistManager extends IntentService {
  /**
   * Name of the private preferences file that holds the last recorded status under PREF_STATUS.
   */
  private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Shared prefix of the action and broadcast strings below, for callers that build or filter
   * intents.
   */
  public static String getActionPrefix() { return "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager."; }

  private static final String ACTION_LOAD              = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND            = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE              = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL            = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR          = "com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.ERROR";
  
  private static final String EXTRA_FILENAME           = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MS         = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID       = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID      = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS             = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID        = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. If EXTRA_MAX_AGE_MS
   * is missing from an intent, onHandleIntent uses one day instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio124100_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
    return intent;
  }
  
  /**
   * Volatile because the worker thread creates these and onStartCommand and onDestroy cancel them
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Reads the persisted status, so the answer can come from an earlier service instance. UNKNOWN
   * is returned when nothing is stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        // The stored string is always written by setStatus as an enum name(), so valueOf maps it
        // back to the same constant.
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Static, so the playlist outlives the service instance and is visible to any caller in the same
   * process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    Radio124100_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Returns the playlist only when the file loaded, was not cancelled and is fresh enough. Every
   * other outcome returns null, and the reason is left in status for the caller's broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist aPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before loading, so the file's age is measured against the time the load began.
        long loadTimestamp = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // Example: with maxAge 86,400,000 and a file stamped 1,000 ms before loadTimestamp, age
          // is 1,000, which is in range, so the result is FRESH. A timestamp later than
          // loadTimestamp gives a negative age, which counts as STALE.
          long age = loadTimestamp - playlistLoader.timestamp;
          if (maxAgeMilliseconds <= 0
            || (age >= 0 && age <= maxAgeMilliseconds)) {
            aPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist here. currentPlaylist is only updated later, in
            // onHandleIntent, and only if no cancel arrived meanwhile.
            AudioService.onPlaylistLoaded(aPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
     } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return aPlaylist;
  }
  
  /**
   * Writes the playlist through a PlaylistLoader that wraps it. It ends in SAVED plus a
   * PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist happens when SAVE arrives before any load or expand, and a null filename
    // when the intent lacks EXTRA_FILENAME.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // onDestroy checks for SAVING and then leaves the loader alone, so a save in progress is not
    // marked cancelled.
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
   * instance. Later LOAD or EXPAND intents handled by the same instance then report cancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * The in-memory copy of the status, which broadcasts read through status.name(). The persisted
   * copy is what the static getters read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Keeps the field and the preference in step, so call it before any broadcast that reports
   * status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    savePreference(PREF_STATUS, status);
  }

  /**
   * Either id may be null, and then its extra is left out. Receivers tell the failure kind apart
   * by EXTRA_STATUS.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    
    localBroadcastManager.sendBroadcast(intent);
  }
  
  // Save a preference in app's SharedPreferences
  private void savePreference(String key, PlaylistStatus status) {
    // commit() writes synchronously on the calling thread, so the status is stored before the next
    // step or broadcast runs.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }

  public Radio124100_PlaylistManager() {
    super("Radio124100_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here rather than in the constructor because the service has no usable context until
    // onCreate.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
 }

  @Override
  public void onDestroy() {
    // A running load is cancelled through its state field, but a save in progress is allowed to
    // finish.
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
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService can pass a null intent, for example when the service is restarted after its
    // process was killed.
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true for
      // the whole request.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        // Checked after the load returns because a cancel from onStartCommand can arrive while
        // loadPlaylist is running, and either the flag or the loader's state may show it.
        if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (loadedPlaylist == null) {
          // A null result that was not cancelled means NOT_FOUND, STALE or ERROR_LOADING, and the
          // status extra tells the receiver which one.
          Intent bcastIntent = new Intent();
          bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          bcastIntent.putExtra(EXTRA_STATUS, status.name());
          bcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(bcastIntent);
        } else {
          if (loadedPlaylist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(bcastIntent);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expands the current playlist from four parallel string-array resources, whose ids come as
      // int extras that default to 0.
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist exPlaylist = currentPlaylist;
      if (exPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String exPlaylistId = exPlaylist.id;
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // A null filename also passes this test, so saving can be requested without one, and
      // savePlaylist then ends in ERROR_SAVING.
      if (!"".equals(saveFilename)) {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      Playlist expandedPlaylist = null;
      // A cancel received before expansion starts skips reading the resource arrays altogether.
      if (cancelRequested) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, exPlaylistId);
        return;
      } else {
        // Expand full playlist
        if (exPlaylist != null) {
          Resources r = getResources();
          if (r != null) {
            // The expander starts from the current playlist's id and title, and the lines below
            // copy author, description, genre and image URL, so the expanded playlist keeps the
            // same metadata.
            playlistExpander = new Playlist.PlaylistExpander(exPlaylist.id, exPlaylist.title);
            if (playlistExpander != null) {
              final String[] filesArray = r.getStringArray(filesResId);
              final String[] titlesArray = r.getStringArray(titlesResId);
              final String[] descriptionsArray = r.getStringArray(descriptionsResId);
              final String[] trackTypesArray = r.getStringArray(trackTypesResId);

              // Set playlist properties on the PlaylistExpander

              playlistExpander.author = exPlaylist.author;
              playlistExpander.description = exPlaylist.description;
              playlistExpander.genre = exPlaylist.genre;
              playlistExpander.imageUrl = exPlaylist.imageUrl;

              // Expand the playlist
              expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
            }
          }
        }
      }
      // Cancellation is checked first, so a cancelled expansion is reported as cancelled even if
      // build() returned a playlist.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, exPlaylistId);
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist, as currentPlaylist below becomes.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent bcastIntent = new Intent();
          bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(bcastIntent);
        }
        // If requested, save the expanded playlist.
        if (saveAfterExpanding) {
          // The save runs on the same worker thread, so its SAVED or ERROR_SAVING status replaces
          // EXPANDED.
          savePlaylist(expandedPlaylist, saveFilename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, exPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist stores SAVING again, or ERROR_SAVING when there is no current playlist or no
      // filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel can reach
      // a load or expansion that is already running on the worker thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() has no start id here, so the service can be destroyed even with requests
        // still queued, and onDestroy then cancels any loader or expander still pending.
        stopSelf();
      }
    }
    // Passing the intent on still queues CANCEL, and its onHandleIntent branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
