/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. Every status change goes through setStatus, which
 * also persists it in shared preferences, so readStatus and the is* helpers can query progress
 * from any component without a service instance. The static currentPlaylist links the steps: a
 * successful load or expand replaces it, and EXPAND and SAVE act on it, so they need an earlier
 * load or a setCurrentPlaylist call. CANCEL is caught on the main thread in onStartCommand, which
 * flags the request and cancels the running loader or expander.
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

public class Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager extends IntentService
{
  /**
   * Being static, it survives from one service instance to the next; it is written by successful
   * loads and expands and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; it
   * is checked after loading and before expanding.
   */
  private volatile boolean cancelRequested;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Last status given to setStatus; broadcastError and the not-loaded broadcast copy its name into
   * the STATUS extra, so it must be set before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Assigned in onCreate; every broadcast sent by this class goes through it.
   */
  private LocalBroadcastManager localBroadcast;

  public Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager()
  {
    super("Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so a cached file of any
    // age is accepted.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, loader error, stale data, a missing file or an IOException. The status
   * is set on stale data, a missing file, a loader error and an IOException, but not on cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The age is measured from this moment, before the load starts, not from when it finishes.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled())
          return null;
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // Example with the one-day default: a timestamp 25 hours before now gives an age of
        // 90,000,000 ms, above 86,400,000, so the result is STALE.
        long age = now - this.loader.timestamp;
        // a positive maximum age rejects cached playlists that are too old or from the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service receives the playlist here, before onHandleIntent checks for
        // cancellation.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    // Action and broadcast names here begin with this string; extra keys use a shorter prefix
    // without the class segment.
    return "com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips the save and falls through to
    // ERROR_SAVING, as does an IOException.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy sees this saving loader and leaves it running
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    // commit() writes synchronously, so the persisted status is stored before the next step runs
    // on the worker thread.
    writeStatusPref("STATUS", playlistStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcast.sendBroadcast(intent);
  }

  private void writeStatusPref(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Uses the status field, so the reason sent is whatever setStatus last recorded.
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcast.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // These checks read the persisted status, so they reflect the last value written even when no
    // service is running.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still running or pending is marked CANCELLED unless the status is SAVING,
    // so a save in progress is not cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before any check, so isLoadingOrExpanding reports true for the whole
      // request.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
      // When the extra is absent the maximum age defaults to one day; createLoadIntent always sets
      // it to 0.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation overrides whatever loadPlaylist recorded, even FRESH, and replaces it with
      // CANCELLED_LOADING.
      if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist == null)
          return;
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist
        // see the new playlist.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.localBroadcast.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // STATUS here is the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
      this.localBroadcast.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist left; with
      // none it ends in ERROR_EXPANDING and an ERROR broadcast without an id.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        // Each resource id defaults to 0 when absent, and getStringArray throws
        // Resources.NotFoundException for 0, so all four arrays must be supplied.
        int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null filename also passes this test; the later save then ends in ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        if (this.cancelRequested)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Copies id and title into a new expander, then author, description, image URL and
            // genre, before expanding the four arrays and building the result.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              playlistExpander.genre = sourcePlaylist.genre;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // An expander cancelled mid-run by onStartCommand is reported as CANCELLED_EXPANDING, even
        // if it returned a playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is given the expanded playlist here.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaces the shared playlist, so a following SAVE writes the expanded version.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcast.sendBroadcast(expandedIntent);
          }
          // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
          // each with its own broadcast.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves currentPlaylist; when none is loaded, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
    // expander while the worker thread is still busy with an earlier intent.
    if ((intent != null) && ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf() without a start id stops the service even if other intents are still queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
