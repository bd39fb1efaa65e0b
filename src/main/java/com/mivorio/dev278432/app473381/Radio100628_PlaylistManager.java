/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Each step writes its status to a field and to
 * SharedPreferences, so the static readStatus helpers let other components check progress without
 * binding. The current playlist lives in a static field: LOAD and EXPAND replace it on success,
 * and SAVE writes it to a file. CANCEL is handled in onStartCommand on the main thread, because an
 * intent queued for onHandleIntent would run only after the current job ends.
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

public class Radio100628_PlaylistManager extends IntentService
{
	  private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.Radio100628.PlaylistManager";
	  /**
	   * Static, so it outlives the service instance and is shared with callers through
	   * setLoadedPlaylist and getLoadedPlaylist.
	   */
	  private static Playlist loadedPlaylist = null;
	  /**
	   * The loader, expander and cancelled flag are volatile because the worker thread writes them
	   * while onStartCommand and onDestroy read or change them on the main thread.
	   */
	  private volatile Playlist.PlaylistLoader playlistLoader = null;
	  private volatile Playlist.PlaylistExpander playlistExpander = null;
	  /**
	   * Only ever set to true, so once CANCEL arrives every later job in this instance sees it.
	   */
	  private volatile boolean cancelled = false;
	  /**
	   * Mirrors the value stored under STATUS; broadcasts read this field, so setStatus must run
	   * before each broadcast.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	  private LocalBroadcastManager broadcastManager = null;

	  /**
	   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	   * treated as fresh.
	   */
	  static Intent createLoadIntent(Context context, String fileName)
	  {
	    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.LOAD", null, context, Radio100628_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
	    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }

	  public Radio100628_PlaylistManager()
	  {
	    super("Radio100628_PlaylistManager");
	  }

	  /**
	   * Gives UNKNOWN when the key was never written; Enum.valueOf throws if the stored name
	   * matches no constant.
	   */
	  static PlaylistStatus readStatus(ContextWrapper context)
	  {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if ((prefs != null) && (prefs.contains("STATUS"))) {
	      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	  }

	  static boolean isLoadingOrExpanding(ContextWrapper context)
	  {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	  }

	  static boolean isExpanding(ContextWrapper context)
	  {
	    PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	  }

	  /**
	   * EXPAND can go on to save, so both states mean the file may be about to be written.
	   */
	  static boolean isSavingOrExpanding(ContextWrapper context)
	  {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	  }

	  public static String getPrefix()
	  {
	    return "com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.";
	  }

	  static void setLoadedPlaylist(Playlist playlist)
	  {
	    loadedPlaylist = playlist;
	  }

	  static Playlist getLoadedPlaylist()
	  {
	    return loadedPlaylist;
	  }

	  @Override
	  public void onCreate()
	  {
	    super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	  }

	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
	    if (intent != null)
	    {
	      String action = intent.getAction();
	      // The loader and expander are flagged here so a job running on the worker thread can
	      // stop early instead of finishing first.
	      if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.CANCEL".equals(action))
	      {
	        this.cancelled = true;
	        if (this.playlistLoader != null) {
	          this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (this.playlistExpander != null) {
	          this.playlistExpander.cancel();
	        }
	        // stopSelf leads to onDestroy, which cancels again anything still pending or running.
	        stopSelf();
	      }
	    }
	    // The CANCEL intent still reaches the queue through super, and onHandleIntent does nothing
	    // with it.
	    return super.onStartCommand(intent, flags, startId);
	  }

	  @Override
	  public void onDestroy()
	  {
	    // While the status is SAVING the loader is left alone, so a save in progress runs to the
	    // end.
	    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))) {
	      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
	      this.playlistExpander.cancel();
	    }
	    super.onDestroy();
	  }

	  @Override
	  protected void onHandleIntent(Intent intent)
	  {
	    if (intent != null)
	    {
	      String action = intent.getAction();
	      if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.LOAD".equals(action))
	      {
	        // Set first so readers see LOADING for the whole job, including time spent in
	        // loadPlaylist.
	        setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
	        // A missing max age gives one day.
	        long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        // A null or empty name skips loading and reports ERROR_LOADING.
	        if ((filename != null) && (!"".equals(filename)))
	        {
	          Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
	          // Cancellation is checked after loading, so a cancelled job reports
	          // CANCELLED_LOADING even if a playlist came back.
	          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
	          {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	          }
	          else if (playlist != null)
	          {
	            if (playlist != null)
	            {
	              Intent loadedIntent = new Intent();
	              loadedIntent.setAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_LOADED");
	              loadedIntent.addCategory("android.intent.category.DEFAULT");
	              loadedPlaylist = playlist;
	              loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
	              loadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	              this.broadcastManager.sendBroadcast(loadedIntent);
	            }
	          }
	          else
	          {
	            // The status set by loadPlaylist travels with the broadcast so receivers can tell
	            // the cases apart; with the default one-day max age, a file two days old gives
	            // STALE here.
	            Intent notLoadedIntent = new Intent();
	            notLoadedIntent.setAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
	            notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
	            notLoadedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
	            this.broadcastManager.sendBroadcast(notLoadedIntent);
	          }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(filename, null);
	        }
	      }
	      else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.EXPAND".equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);

	        // Expansion works on the static playlist, so a LOAD or setLoadedPlaylist must come
	        // first; otherwise it ends with ERROR_EXPANDING and no id.
	        Playlist origPlaylist = loadedPlaylist;
	        if (origPlaylist != null)
	        {
	          String origPlaylistId = origPlaylist.id;

	          Playlist playlist = null;
	          // Each id must name a string array; getStringArray throws for an id it cannot find.
	          int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
	          int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
	          boolean saveAfterExpand = false;
	          // A null filename passes this test, and savePlaylist then rejects it with
	          // ERROR_SAVING.
	          if (("".equals(filename) == false) && (intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true)) {
	            saveAfterExpand = true;
	          }
	          // Checked before any work so a CANCEL that arrived earlier stops the job at once.
	          if (this.cancelled == true)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, origPlaylistId);
	            return;
	          }
	          else if (origPlaylist != null)
	          {
	            Resources resources = getResources();
	            if (resources != null)
	            {
	              // The expander keeps the original id and metadata so the expanded playlist
	              // replaces the original under the same id.
	              this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
	              if (this.playlistExpander != null)
	              {
	                String[] files = resources.getStringArray(filesResId);
	                String[] titles = resources.getStringArray(titlesResId);
	                String[] descriptions = resources.getStringArray(descriptionsResId);
	                String[] trackTypes = resources.getStringArray(trackTypesResId);
	                this.playlistExpander.description = origPlaylist.description;
	                this.playlistExpander.genre = origPlaylist.genre;
	                this.playlistExpander.author = origPlaylist.author;
	                this.playlistExpander.imageUrl = origPlaylist.imageUrl;
	                // The four arrays are parallel, one entry per track, read from the resources
	                // named in the intent.
	                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	              }
	            }
	          }
	          // A cancel during expansion wins over any result, and the expanded playlist is then
	          // dropped.
	          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled() == true))
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, origPlaylistId);
	          }
	          else if (playlist != null)
	          {
	            setStatus(PlaylistStatus.EXPANDED);
	            // The service, receivers and loadedPlaylist all get the expanded playlist.
	            AudioService.onPlaylistExpanded(playlist);
	            if (playlist != null)
	            {
	              Intent expandedIntent = new Intent();
	              expandedIntent.setAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	              expandedIntent.addCategory("android.intent.category.DEFAULT");
	              loadedPlaylist = playlist;
	              expandedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	              this.broadcastManager.sendBroadcast(expandedIntent);
	            }
	            if (saveAfterExpand == true) {
	              // Runs after the EXPANDED broadcast, so the status goes from EXPANDED to SAVING
	              // and then SAVED or ERROR_SAVING.
	              savePlaylist(playlist, filename);
	            }
	          }
	          else
	          {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, origPlaylistId);
	          }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.SAVE".equals(action))
	      {
	        setStatus(PlaylistStatus.SAVING);
	        // Saves whatever playlist the static field holds at this moment, which may be null and
	        // gives ERROR_SAVING.
	        Playlist playList = loadedPlaylist;
	        String filename = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
	        savePlaylist(playList, filename);
	      }
	      else if ("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.action.CANCEL".equals(action)) {
	        // Cancellation is handled in onStartCommand
	      }
	    }
	  }

	  /**
	   * A null playlist or a null or empty filename gives ERROR_SAVING; otherwise a loader wraps
	   * the playlist and writes it, and an IOException also ends as ERROR_SAVING.
	   */
	  private void savePlaylist(Playlist playlist, String filename)
	  {
	    if ((playlist == null) || (filename == null) || ("".equals(filename)))
	    {
	      setStatus(PlaylistStatus.ERROR_SAVING);
	      broadcastError(filename, null);
	      return;
	    }

	    setStatus(PlaylistStatus.SAVING);
	    // Kept in the field so CANCEL can flag it; onDestroy skips it because the status is
	    // SAVING.
	    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
	    if (this.playlistLoader != null) {
	      try
	      {
	        this.playlistLoader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        broadcastSaved(filename);
	      }
	      catch (IOException exception)
	      {
	        exception.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	      }
	    }
	  }

	  /**
	   * Returns the playlist only when loading succeeded, was not cancelled and the file is not
	   * too old; every other case returns null with the reason left in status.
	   */
	  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	  {
	    Playlist playlist = null;
	    this.playlistLoader = new Playlist.PlaylistLoader();
	    if (this.playlistLoader != null) {
	      try
	      {
	        // Taken before the load so the file age is measured from the start of the job.
	        long currentTime = System.currentTimeMillis();
	        this.playlistLoader.load(this, filename);
	        // A cancelled load sets no status here and stays LOADING; onHandleIntent then reports
	        // CANCELLED_LOADING.
	        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
	        {
	          long fileLastModified = this.playlistLoader.timestamp;
	          long fileAgeInMillisecs = currentTime - fileLastModified;
	          // With a one-day max age of 86,400,000 ms, a file modified 90,000,000 ms before
	          // currentTime is STALE; a negative age, meaning a timestamp ahead of the clock, is
	          // stale too; a max age of 0 or less never marks a file stale.
	          if ((maxAgeInMillisecs > 0L) && ((fileAgeInMillisecs < 0L) || (fileAgeInMillisecs > maxAgeInMillisecs)))
	          {
	            setStatus(PlaylistStatus.STALE);
	          }
	          else
	          {
	            playlist = this.playlistLoader.getPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService gets the playlist here, before onHandleIntent stores it and
	            // broadcasts PLAYLIST_LOADED.
	            AudioService.onPlaylistLoaded(playlist);
	          }
	        }
	        else if (this.playlistLoader.isFailed())
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      }
	      catch (FileNotFoundException exception)
	      {
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException exception)
	      {
	        exception.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return playlist;
	  }

	  /**
	   * The field and the preference are updated together so broadcasts and readStatus report the
	   * same state.
	   */
	  private void setStatus(PlaylistStatus status)
	  {
	    this.status = status;
	    saveStatus("STATUS", status);
	  }

	  private void broadcastSaved(String filename)
	  {
	    Intent savedIntent = new Intent();
	    savedIntent.setAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    savedIntent.addCategory("android.intent.category.DEFAULT");
	    savedIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
	    this.broadcastManager.sendBroadcast(savedIntent);
	  }

	  private void saveStatus(String key, PlaylistStatus status)
	  {
	    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (preferences != null)
	    {
	      SharedPreferences.Editor editor = preferences.edit();
	      if (editor != null)
	      {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so the status is stored before the broadcast that
	        // follows it.
	        editor.commit();
	      }
	    }
	  }

	  /**
	   * STATUS is always included and read from the field; filename and playlist id are added only
	   * when not null.
	   */
	  private void broadcastError(String filename, String playlistId)
	  {
	    Intent errorIntent = new Intent();
	    errorIntent.setAction("com.mivorio.dev278432.app473381.Radio100628.PlaylistManager.broadcast.ERROR");
	    errorIntent.addCategory("android.intent.category.DEFAULT");
	    errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
	    if (filename != null) {
	      errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	      errorIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    this.broadcastManager.sendBroadcast(errorIntent);
	  }
	}
