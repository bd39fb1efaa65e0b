/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with track data from string-array resources, and saving it
 * to a file. Each outcome is reported through local broadcasts. The playlist last loaded or
 * expanded lives in a static field, and EXPAND and SAVE act on it, so a LOAD (or
 * setCurrentPlaylist) must come first. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static is... helpers. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags the loader or expander
 * that is running; the worker checks those flags when the load or expansion returns.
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

public class Shoutcastradio_1585269826_68ab84e96d_PlaylistManager
extends IntentService
{

        public Shoutcastradio_1585269826_68ab84e96d_PlaylistManager() {
                super("Shoutcastradio_1585269826_68ab84e96d_PlaylistManager");
        }

        /**
         * Shared by every instance and by callers through the static accessors. A finished,
         * uncancelled load or expansion replaces it, as does setCurrentPlaylist. A failed or
         * cancelled job leaves the previous playlist in place.
         */
        private static Playlist currentPlaylist;
        /**
         * Written on the main thread by onStartCommand and read on the worker thread in
         * onHandleIntent, hence volatile. It is never reset, so once it is set, every later LOAD
         * or EXPAND handled by this instance reports cancellation.
         */
        private volatile boolean cancelled;
        /**
         * Loader of the current load or save, replaced by each one. onStartCommand and onDestroy
         * cancel it by writing its state field directly.
         */
        private volatile com.mivorio.dev278432.app473381.Playlist.PlaylistLoader loader;
        private LocalBroadcastManager broadcastManager;
        /**
         * Expander of the last EXPAND job. It is cancelled from the main thread the same way as
         * the loader.
         */
        private volatile com.mivorio.dev278432.app473381.Playlist.PlaylistExpander expander;
        /**
         * In-memory copy of the last status, which the broadcasts report. The static helpers read
         * the persisted copy instead, because they have no service instance.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private static final String PREF_STATUS_KEY = "STATUS";
        private static final String ACTION_LOAD = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.LOAD";
        private static final String ACTION_SAVE = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.SAVE";
        private static final String ACTION_EXPAND = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.EXPAND";
        private static final String ACTION_CANCEL = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.CANCEL";
        private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.broadcast.ERROR";
        /**
         * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not
         * match them.
         */
        private static final String EXTRA_FILENAME = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID";
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS = "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS";
        /**
         * Same string as Intent.CATEGORY_DEFAULT. Every broadcast adds it, so a receiver's
         * IntentFilter has to list that category to match.
         */
        private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

        /**
         * Common prefix of every ACTION_ and BROADCAST_ACTION_ string, so callers can build or
         * recognise them without the private constants.
         */
        public static String getActionPrefix() {
                return "com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.";
        }

        /**
         * Reads the persisted status, so any component can call it, and the answer reflects the
         * last status written even after the service has stopped.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus currentStatus = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.readStatus(contextWrapper);
                return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
        }

        static boolean isExpanding(ContextWrapper contextWrapper) {
                return Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus currentStatus = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.readStatus(contextWrapper);
                return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
        }

        static Playlist getCurrentPlaylist() {
                return Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.currentPlaylist;
        }

        /**
         * Returns UNKNOWN when nothing has been stored yet. The stored text goes through
         * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
         * constant; persistStatus only writes name() values.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
                PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
                SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager", Context.MODE_PRIVATE);
                if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS_KEY)) {
                        playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
                }
                return playlistStatus;
        }

        /**
         * commit() writes synchronously on the calling thread, so readStatus sees the new value as
         * soon as this returns.
         */
        private void persistStatus(String key, PlaylistStatus status) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                                editor.putString(key, status.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Every status change goes through here, which keeps the field and the preference in step.
         */
        private void setStatus(PlaylistStatus newStatus) {
                this.status = newStatus;
                this.persistStatus(PREF_STATUS_KEY, newStatus);
        }

        static void setCurrentPlaylist(Playlist playlist) {
                Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.currentPlaylist = playlist;
        }

        /**
         * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without
         * that extra gets one day instead (see onHandleIntent).
         */
        static Intent createLoadIntent(Context context, String fileName) {
                Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269826_68ab84e96d.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        /**
         * Returns the playlist only when the file loads, is neither cancelled nor failed, and
         * passes the age check. Otherwise it returns null with the status set to say why, except
         * on cancellation, where the status stays LOADING and onHandleIntent reports it.
         */
        private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
                this.loader = new Playlist.PlaylistLoader();
                if (this.loader == null) {
                        return null;
                }
                Playlist playlist = null;
                try {
                        // The time is taken before loading, so the time spent loading does not
                        // count toward the file's age.
                        long now = System.currentTimeMillis();
                        this.loader.load(this, fileName);
                        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                                long age;
                                // A positive max age rejects files older than it (or with a future timestamp).
                                if (maxAgeMillis > 0L && ((age = now - this.loader.timestamp) < 0L || age > maxAgeMillis)) {
                                        // Example: a max age of 86,400,000 ms (one day) and a file
                                        // stamped 25 hours ago give an age of 90,000,000, which is
                                        // over the limit, so the status is STALE and no playlist
                                        // is returned. With maxAgeMillis 0 this branch is never
                                        // taken.
                                        this.setStatus(PlaylistStatus.STALE);
                                } else {
                                        playlist = this.loader.getPlaylist(this);
                                        this.setStatus(PlaylistStatus.FRESH);
                                        // AudioService is told here, before onHandleIntent makes
                                        // the playlist current and broadcasts it.
                                        AudioService.onPlaylistLoaded(playlist);
                                }
                        } else if (this.loader.isFailed()) {
                                this.setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        return playlist;
                }
                catch (FileNotFoundException e) {
                        this.setStatus(PlaylistStatus.NOT_FOUND);
                        return null;
                }
                catch (IOException e) {
                        e.printStackTrace();
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                }
        }

        /**
         * Rejects a null playlist, or a null or empty name, with ERROR_SAVING and an error
         * broadcast before touching storage. Writing goes through a PlaylistLoader that wraps the
         * playlist; on success the status becomes SAVED and PLAYLIST_SAVED carries the file name.
         */
        private void savePlaylist(Playlist playlist, String fileName) {
                if (playlist == null || fileName == null || "".equals(fileName)) {
                        this.setStatus(PlaylistStatus.ERROR_SAVING);
                        this.broadcastError(fileName, null);
                        return;
                }
                this.setStatus(PlaylistStatus.SAVING);
                // Storing the save's loader in this.loader lets onDestroy see it, and onDestroy
                // skips cancelling the loader while the status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                        return;
                }
                try {
                        this.loader.save(this, fileName);
                        this.setStatus(PlaylistStatus.SAVED);
                        this.broadcastSaved(fileName);
                        return;
                }
                catch (IOException e) {
                        e.printStackTrace();
                        this.setStatus(PlaylistStatus.ERROR_SAVING);
                        this.broadcastError(fileName, null);
                        return;
                }
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // LocalBroadcastManager.getInstance needs the service's attached context, which is
                // available from onCreate on.
                this.broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A save in progress is left to finish. Any other pending or running load is
                // marked cancelled, which the worker sees when load returns.
                if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
                        this.expander.cancel();
                }
                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                        // LOADING is recorded before the name is checked, so isLoadingOrExpanding
                        // reports the job as soon as it starts.
                        this.setStatus(PlaylistStatus.LOADING);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing extra defaults to one day. createLoadIntent always sends 0,
                        // which disables the check.
                        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                        if (fileName == null || "".equals(fileName)) {
                                this.setStatus(PlaylistStatus.ERROR_LOADING);
                                this.broadcastError(fileName, null);
                                return;
                        }
                        Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                        // Cancellation wins over the result. Even a loaded playlist is dropped,
                        // the current playlist is kept, and an ERROR broadcast goes out with
                        // status CANCELLED_LOADING.
                        if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                this.broadcastError(fileName, null);
                                return;
                        }
                        // Null here means NOT_FOUND, STALE or ERROR_LOADING. The status name goes
                        // out with the broadcast so receivers can tell which.
                        if (playlist == null) {
                                Intent notLoadedIntent = new Intent();
                                notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                                notLoadedIntent.addCategory(CATEGORY_DEFAULT);
                                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                this.broadcastManager.sendBroadcast(notLoadedIntent);
                                return;
                        }
                        if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets this one.
                                Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                                return;
                        }
                        return;
                }
                if (ACTION_EXPAND.equals(action)) {
                        this.setStatus(PlaylistStatus.EXPANDING);
                        // Expansion works on the current playlist, so it needs an earlier
                        // successful LOAD or a call to setCurrentPlaylist.
                        Playlist playlist = Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.getCurrentPlaylist();
                        if (playlist == null) {
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, null);
                                return;
                        }
                        // All four extras must name string-array resources. An absent extra yields
                        // 0, which is not a valid resource id, and getStringArray would then throw
                        // Resources.NotFoundException.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // The save flag is read whenever the name is not the empty string. A
                        // missing name (null) still reads the flag, and savePlaylist then rejects
                        // it with ERROR_SAVING.
                        boolean saveAfterExpanding = false;
                        if (!"".equals(fileName)) {
                                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        Playlist expandedPlaylist = null;
                        // A CANCEL that arrived before this job started stops it here with
                        // CANCELLED_EXPANDING, before any resources are read.
                        if (this.cancelled) {
                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                this.broadcastError(null, playlist.id);
                                return;
                        } else if (playlist != null) {
                                Resources resources = this.getResources();
                                if (resources != null) {
                                        // Metadata is copied from the current playlist so the
                                        // expanded one keeps its id, title, author, image,
                                        // description and genre.
                                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                        if (this.expander != null) {
                                                String[] files = resources.getStringArray(filesResId);
                                                String[] titles = resources.getStringArray(titlesResId);
                                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                this.expander.author = playlist.author;
                                                this.expander.imageUrl = playlist.imageUrl;
                                                this.expander.description = playlist.description;
                                                this.expander.genre = playlist.genre;
                                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                        }
                                }
                        }
                        // Unless the expander reports cancelled, a built playlist becomes current
                        // and is broadcast. A null result, for example when getResources returned
                        // null, is reported as ERROR_EXPANDING.
                        if (this.expander == null || !this.expander.isCancelled()) {
                                if (expandedPlaylist != null) {
                                        this.setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.onPlaylistExpanded(expandedPlaylist);
                                        if (expandedPlaylist != null) {
                                                Intent expandedIntent = new Intent();
                                                expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                                expandedIntent.addCategory(CATEGORY_DEFAULT);
                                                Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                                this.broadcastManager.sendBroadcast(expandedIntent);
                                        }
                                        // The save runs inside the same job, so the status moves
                                        // from EXPANDED to SAVING and then to SAVED or
                                        // ERROR_SAVING, and a second broadcast follows
                                        // PLAYLIST_EXPANDED.
                                        if (saveAfterExpanding) {
                                                this.savePlaylist(expandedPlaylist, fileName);
                                                return;
                                        }
                                } else {
                                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        this.broadcastError(null, playlist.id);
                                }
                                return;
                        }
                        // Reached only when the expander reports cancelled; any playlist it built
                        // is discarded.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                }
                if (ACTION_SAVE.equals(action)) {
                        // SAVING is set before savePlaylist checks its arguments, so an invalid
                        // request still goes from SAVING to ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(Shoutcastradio_1585269826_68ab84e96d_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                        return;
                }
                // CANCEL has already been handled in onStartCommand, so its queued copy does
                // nothing here.
                if (ACTION_CANCEL.equals(action)) return;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                        this.cancelled = true;
                        if (this.loader != null) {
                                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        }
                        if (this.expander != null) {
                                this.expander.cancel();
                        }
                        // stopSelf() without a start id stops the service whatever is still
                        // queued, which leads to onDestroy.
                        this.stopSelf();
                }
                return super.onStartCommand(intent, flags, startId);
        }

        /**
         * ERROR broadcasts always carry the current status name. The file name and playlist id are
         * added only when non-null, so receivers must allow for either being absent.
         */
        private void broadcastError(String fileName, String playlistId) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_ERROR);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, this.status.name());
                if (fileName != null) {
                        intent.putExtra(EXTRA_FILENAME, fileName);
                }
                if (playlistId != null) {
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                this.broadcastManager.sendBroadcast(intent);
        }

        private void broadcastSaved(String fileName) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent);
        }
}
