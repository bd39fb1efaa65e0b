/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, the playlist ID or the status name. A successful load or
 * expansion replaces the process-wide currentPlaylist, which expand and save then use as their
 * input. Cancel requests are acted on in onStartCommand before they are queued, marking the active
 * loader or expander.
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

/**
 * The broadcastManager field is set in onCreate, so every broadcast helper relies on onCreate
 * having run first.
 */
public class Radio123616_PlaylistManager extends IntentService {

  /**
   * The worker thread writes this while onStartCommand and onDestroy read it on the main thread,
   * which is why it is volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept as a field, not a local, so the cancel paths on the main thread can reach the loader that
   * is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel action; it is checked after a load and before an expansion starts.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;

  // Last loaded or expanded playlist, shared within the process
  private static Playlist currentPlaylist;

  // Action to begin loading a playlist
  private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.action.CANCEL";

  // Broadcast on success
  private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Sent if the playlist couldn't be loaded
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  // Something went wrong (see the status for details)
  private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.broadcast.ERROR";

  // The playlist file name
  private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";

  // The maximum age to allow when loading a playlist
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Contains the current status
  private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";

  // Contains the ID of the playlist
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";

  // Contains the resource ID for the file names
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";

  // Contains the resource ID for the titles
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";

  // Contains the resource ID for the descriptions
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  // Contains the resource ID for the track types
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // If specified then the playlist is saved after expanding
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Shared preferences file holding the status
  private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager";

  /**
   * Key inside the preferences file under which the status enum name is stored.
   */
  private static final String PREFERENCES_STATUS = "STATUS";

  /**
   * Every action string above starts with this prefix, so callers can match this service's actions
   * by prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev278432.app473381.Radio123616.PlaylistManager.";
  }

  public Radio123616_PlaylistManager() {
    // The name passed to super names the IntentService worker thread.
    super("Radio123616_PlaylistManager");
  }

  // Loads the specified playlist
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
      Radio123616_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
    // onHandleIntent would fall back to one day (86,400,000 ms).
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns null for a stale, missing, failed or cancelled file, and status records which case
   * occurred. Example: maxAge 3,600,000 with a file two hours old gives age 7,200,000 > max, so
   * the status is STALE. A timestamp in the future gives a negative age, which also counts as
   * STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    
    if (loader == null) {
      return playlist;
    }

    try {

      // Captured before load, so age is measured from when loading began.
      long now = System.currentTimeMillis();

      loader.load(this, filename);

      // A cancelled loader skips both branches, leaving playlist null and status LOADING;
      // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
      if (!loader.isCancelled() && !loader.isFailed()) {

        long age = now - loader.timestamp;

        // If a max age has been specified and the playlist file is too old
        if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {

          setStatus(PlaylistStatus.STALE);

          return playlist;
        }

        // Otherwise load the playlist
        playlist = loader.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        // The audio service is told before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);

      } else if (loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;

  }

  /**
   * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
   * without touching loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set before loader is replaced, so a cancel arriving now sees SAVING and leaves the
    // writing loader alone.
    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
      return;
    }

    try {

      loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);

      broadcastSaved(filename);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }

  }

  private void saveStatus(String key, PlaylistStatus status) {
    // commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    // Every status change goes through here, which keeps the field and the stored preference in
    // step.
    status = newStatus;
    saveStatus(PREFERENCES_STATUS, status);
  }

  /**
   * Reads the stored preference rather than the field, so it works from other components. It
   * returns UNKNOWN when nothing has been stored. Enum.valueOf throws if the stored name matches
   * no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
      String statusName = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status extra comes from the field, so each caller runs setStatus before calling this; the
   * filename and ID extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A static, unsynchronized slot written by the worker thread and read by any caller in the
   * process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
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

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save is not interrupted on destroy. A running or pending loader is cancelled by setting
    // its state directly, and the expander through cancel().
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra is absent.
      final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
      // Cancellation is tested first, so a cancel reported by the loader or the flag overrides any
      // playlist that was returned.
      if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else {
        if (playlist != null) {
          if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
        } else {
          Intent localIntent = new Intent();
          localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
          localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
    }
    else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Read once into a local, so a later setCurrentPlaylist does not change the source partway
      // through the expansion.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        final String playlistId = sourcePlaylist.id;
        // Absent extras default to 0, which is not a valid resource ID, so getStringArray would
        // throw for it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still passes this test when the flag is set; savePlaylist then reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist;
        // A cancel before expansion starts reports CANCELLED_EXPANDING and leaves currentPlaylist
        // unchanged.
        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist == null) {
          playlist = null;
        } else {
          Resources resources = getResources();
          if (resources == null) {
            playlist = null;
          } else {
            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (expander == null) {
              playlist = null;
            } else {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Metadata is copied from the source before expand, so the built playlist carries
              // the same description, image, author and genre.
              expander.description = sourcePlaylist.description;
              expander.imageUrl = sourcePlaylist.imageUrl;
              expander.author = sourcePlaylist.author;
              expander.genre = sourcePlaylist.genre;
              Playlist.PlaylistExpander ex = expander.expand(files, titles, descriptions, trackTypes);
              playlist = ex.build();
            }
          }
        }
        // A cancel during expansion wins over any playlist that was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The audio service receives the expanded playlist, not the source one.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final String pid = playlist.id;
              Intent localIntent = new Intent();
              localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before any save, so both see the expanded
              // playlist.
              currentPlaylist = playlist;
              localIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
              broadcastManager.sendBroadcast(localIntent);
            }
            // Saving follows the EXPANDED broadcast, moving the status on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
    }
    else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current; if none exists, savePlaylist reports ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        cancelRequested = true;
        if (status != PlaylistStatus.SAVING && loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
