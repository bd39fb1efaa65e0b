/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the job
 * by comparing the intent action with getActionPrefix() plus a suffix. Each step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences, so other components
 * can read it through getStatus and the is... helpers. Results go out as local broadcasts, and a
 * successful load or expand replaces the static currentPlaylist. Expand and save both read that
 * playlist, so one of them needs a prior load, expand or setCurrentPlaylist call. A CANCEL intent
 * is handled in onStartCommand before queueing: it sets the cancelled flag and cancels the active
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
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio162925_PlaylistManager extends IntentService {

  /**
   * The same prefix builds every action and broadcast name, and, without its trailing dot, the
   * preferences file name.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.";
  }

  /**
   * Static, so it outlives each service instance; it is replaced when a loaded or expanded
   * playlist is broadcast.
   */
  private static Playlist currentPlaylist = null;

  static final PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The regex strips one final dot, so the prefs file is the prefix minus its last character,
    // the same name putStatus writes to.
    SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().replaceAll("\\.$",""), MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored text is not a constant name; the
      // UNKNOWN default matters only once the key exists.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  private void putStatus(String key, PlaylistStatus value) {
    // commit() writes synchronously, so the status is on disk before the worker thread moves on.
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$",""), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static final boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus state = getStatus(ctx);
    return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
  }

  static final boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus state = getStatus(ctx);
    return state == PlaylistStatus.EXPANDING;
  }

  static final boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus state = getStatus(ctx);
    return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
  }

  /**
   * Holds the last value passed to setStatus; error broadcasts and onDestroy read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static final Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio162925_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    // 0*24*60*60*1000L evaluates to 0, and loadPlaylist skips its age check when maxAgeMillis is
    // not positive, so intents from here never report STALE.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0*24*60*60*1000L);
    return intent;
  }

  public Radio162925_PlaylistManager() {
    super("Radio162925_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    // A null intent is ignored, and no status is written for it.
    if (workIntent != null) {
      final String action = workIntent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = workIntent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
        // Without the extra the default is one day.
        final long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty filename fails before any loader is created, so the ERROR broadcast
        // carries no FILENAME extra for null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // The load counts as cancelled when the flag is set, when the loader still reports
          // running after load returned, or when an expander from an earlier job was cancelled.
          if (cancelled || (loader != null && loader.isRunning()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          } else {
            // This is a synchronous load. Broadcast when the playlist is loaded or if it failed to load.
            if (playlist != null) {
              sendPlaylistLoaded(filename, playlist);
            } else {
              // playlist is null for STALE, NOT_FOUND and ERROR_LOADING, and the broadcast carries
              // that status name so receivers can tell the cases apart.
              sendPlaylistNotLoaded(filename);
            }
          }
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works only on an existing current playlist; without one it fails before
        // reading any extras.
        Playlist currPlaylist = getCurrentPlaylist();
        Playlist newPlaylist = null;
        String currPlaylistId = null;
        if (currPlaylist != null) {
          currPlaylistId = currPlaylist.playlistId;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
          return;
        }
        // Missing array IDs default to 0, which is not a valid resource ID, so callers must supply
        // all four.
        final int filesResId = workIntent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = workIntent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = workIntent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = workIntent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // An empty filename turns saving off; a null filename leaves the flag set, and
        // savePlaylist then reports ERROR_SAVING.
        if ("".equals(filename)) {
          saveAfterExpanding = false;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, currPlaylist.playlistId);
          return;
        } else {
          if (currPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The field is set before expanding, so a CANCEL arriving mid-expand can reach this
              // expander.
              expander = new Playlist.PlaylistExpander(currPlaylist.playlistId, currPlaylist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = currPlaylist.description;
                expander.name = currPlaylist.folder;
                expander.author = currPlaylist.author;
                expander.genre = currPlaylist.genre;
                // The four arrays are handed to expand in this order, after the metadata copied
                // from the current playlist.
                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // A cancel during expand() wins over any result, and the partly built playlist is
        // discarded.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, currPlaylistId);
        } else {
          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Services are notified with the newly built playlist.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              // This is a synchronous expand. Broadcast when the playlist is created.
              sendPlaylistExpanded(newPlaylist.playlistId, newPlaylist);
            }
            if (saveAfterExpanding) {
              // Saving after the broadcast moves the status from EXPANDED through SAVING to SAVED
              // or ERROR_SAVING.
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, currPlaylistId);
          }
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = workIntent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
        // A null current playlist makes savePlaylist report ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      }
    }
  }

  /**
   * Returns a playlist only when it is fresh; for every other outcome it sets the status and
   * returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    // The loader is stored in the field so onStartCommand and onDestroy can cancel it.
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      long loadStart = System.currentTimeMillis();
      try {
        loader.load(this, filename);
        // A playlist is built only when the loader is neither running nor failed after load returns.
        if (!loader.isRunning() && !loader.isFailed()) {
          // Age is now minus the loader timestamp, so the timestamp must be in
          // System.currentTimeMillis units. Example: start 10,000,000 and timestamp 9,000,000 give
          // an offset of 1,000,000, under a one-day limit of 86,400,000, so FRESH.
          long offset = loadStart - loader.timestamp;
          // A negative offset means a timestamp in the future, which is also treated as STALE.
          if (maxAgeMillis > 0 && (offset < 0 || offset > maxAgeMillis)) {
            stat = PlaylistStatus.STALE;
            setStatus(stat);
            return null;
          }
          result = loader.getPlaylist(this);
          stat = PlaylistStatus.FRESH;
          setStatus(stat);
          AudioService.onPlaylistLoaded(result);
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        stat = PlaylistStatus.NOT_FOUND;
        setStatus(stat);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        stat = PlaylistStatus.ERROR_LOADING;
        setStatus(stat);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, so a later cancel or onDestroy acts on this save loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendError(filename, null);
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so the flags are set while a queued job may still be working.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends this instance; cancelled stays true only for it, and a new instance starts
      // uncancelled.
      stopSelf();
    }
    // The CANCEL intent is still passed to super, so it is queued and later reaches the empty
    // CANCEL branch.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every send... method uses it without a null check.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If the service is stopped while a background operation is still running, cancel it.
    if (status != PlaylistStatus.SAVING) {
      // The loader is left running while status is SAVING; otherwise a pending or running loader
      // is marked CANCELLED.
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Keeps the field and the stored value in step, so getStatus from other components sees each
    // change.
    putStatus("STATUS", status);
  }

  private void sendPlaylistLoaded(String id, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Assigned before sending, so receivers calling getCurrentPlaylist see the new playlist.
    currentPlaylist = playlist;
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", id);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
    broadcaster.sendBroadcast(intent);
  }

  private void sendPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void sendPlaylistExpanded(String id, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
    broadcaster.sendBroadcast(intent);
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name tells receivers which failure happened; FILENAME and PLAYLIST_ID are
    // added only when they are non-null.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
}
