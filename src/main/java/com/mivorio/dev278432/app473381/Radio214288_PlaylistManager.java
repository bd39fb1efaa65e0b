/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can answer from outside the service. A CANCEL intent is acted on in
 * onStartCommand on the main thread. It flags the running loader or expander through volatile
 * fields, which the worker checks after each step. The most recently loaded or expanded playlist
 * is kept in a static field that the EXPAND and SAVE actions work from.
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

public class Radio214288_PlaylistManager extends IntentService {

   /**
    * Only a CANCEL intent sets this, and nothing clears it, so later LOAD and EXPAND requests
    * handled by this instance report themselves cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Shared with the main thread so onStartCommand and onDestroy can cancel work that the worker
    * thread is running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   private LocalBroadcastManager broadcastManager;

   /**
    * Latest status of this instance; error and not-loaded broadcasts copy it into their STATUS
    * extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public static String getActionPrefix() {
      return "com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.";
   }

   public Radio214288_PlaylistManager() {
      super("Radio214288_PlaylistManager");
   }

   /**
    * Reads the last status stored in the shared preferences.
    *
    * @param context is the context
    * @return the stored status, or UNKNOWN if none was stored
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      // Falls back to UNKNOWN when the key is absent. A stored value must be a PlaylistStatus
      // constant name, as setStatus writes it, because valueOf accepts nothing else.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isLoading(final ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts here and in isSaving, so an expand in progress reports as both loading
      // and saving.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(final ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(final ContextWrapper context) {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

   static Intent createLoadIntent(final Context lifecycle, final String fileName) {
      final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.LOAD", null, lifecycle, Radio214288_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
      // A maximum age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
      // file of any age; without the extra, onHandleIntent would use 24 hours.
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   @Override public void onDestroy() {
      // A loader is not cancelled while the status is SAVING; otherwise a pending or running
      // loader is cancelled by setting its state directly, and the expander is cancelled whatever
      // the status.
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

   @Override public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // IntentService runs queued intents one after another on its worker thread, so a CANCEL
      // handled there would only run after the work it should stop. Here on the main thread it
      // marks the shared loader and expander cancelled and stops the service; the intent still
      // goes to super and later reaches onHandleIntent, which ignores it.
      if (intent != null && "com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoading is true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            // A missing extra means 24 hours, that is 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000L);
            if (fileName == null || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            } else {
               final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
               // Checked after the load returns, since the main thread may have cancelled the
               // loader or expander while it ran; a cancellation wins over any playlist that came
               // back.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else {
                  if (playlist != null) {
                     broadcastPlaylistLoaded(fileName, playlist);
                  } else {
                     // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, which
                     // loadPlaylist already stored and this broadcast carries as its STATUS extra.
                     broadcastPlaylistNotLoaded(fileName);
                  }
               }
            }
         } else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expanding works from the static last playlist, set by an earlier load or expand
            // broadcast or by setLastPlaylist; with none, the request ends as ERROR_EXPANDING.
            final Playlist lastPlaylist = getLastPlaylist();
            String id = null;
            if (lastPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               id = lastPlaylist.id;
               // Callers must pass all four string-array ids, because the 0 default names no
               // resource for getStringArray.
               final int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
               // An empty file name turns off saving; a null name passes this test, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, lastPlaylist.id);
                  return;
               } else {
                  final Resources resources = getResources();
                  if (resources != null) {
                     expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                     if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Reads the volatile field once, so the following assignments and the
                        // expand call all act on the same expander.
                        final Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.author = lastPlaylist.author;
                        currentExpander.imageUrl = lastPlaylist.imageUrl;
                        currentExpander.description = lastPlaylist.description;
                        currentExpander.genre = lastPlaylist.genre;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // the expander may be left over from an earlier request that was cancelled
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService hears of the playlist before the broadcast, and
                  // broadcastPlaylistExpanded replaces lastPlaylist, so a following SAVE writes
                  // the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastPlaylistExpanded(playlist);
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, fileName);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            }
         } else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static last playlist holds at this moment; with none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME"));
         } else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand()
         }
      }
   }

   private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before the load, so the age is measured from when loading started.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
               final long playlistAge = now - loader.timestamp;
               // With maxAgeMillisecs 0 the file is never stale. Example: now 10,000, timestamp
               // 4,000 and max 5,000 give an age of 6,000, so the status is STALE and null is
               // returned; a timestamp later than now gives a negative age and is stale too.
               if (maxAgeMillisecs > 0 && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Static, so it outlives each service instance, which IntentService stops once its queue is
    * empty.
    */
   private static Playlist lastPlaylist;

   static void setLastPlaylist(final Playlist lastPlaylist) {
      Radio214288_PlaylistManager.lastPlaylist = lastPlaylist;
   }

   private void savePlaylist(final Playlist playlist, final String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // The saving loader replaces the field, so a CANCEL can still reach it; onDestroy leaves
         // it running because the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
   }

   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      // Every status change is persisted so readStatus can see it from any context.
      writeStatusPref("STATUS", this.status);
   }

   private void writeStatusPref(final String key, final PlaylistStatus status) {
      final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the stored status is current before the broadcast
            // that follows.
            editor.commit();
         }
      }
   }

   private void broadcastError(final String fileName, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The STATUS extra tells receivers which failure or cancellation this was; the file name and
      // playlist id are added only when known.
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null) {
         intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // lastPlaylist is updated before sending, so a receiver that calls getLastPlaylist gets
         // this playlist.
         lastPlaylist = playlist;
         intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
         intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(final String fileName) {
      final Intent intent = new Intent();
      intent.setAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", this.status.name());
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(final Playlist playlist) {
      if (playlist != null) {
         final Intent intent = new Intent();
         intent.setAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         lastPlaylist = playlist;
         intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(final String fileName) {
      final Intent intent = new Intent();
      intent.setAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
   }
}
