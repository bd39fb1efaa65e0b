/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * one intent at a time, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers, and reports its outcome as a
 * LocalBroadcastManager broadcast. The loaded or expanded playlist is kept in a static field,
 * which EXPAND and SAVE read, so they act on whatever LOAD, an earlier EXPAND or
 * setCurrentPlaylist last stored there. Cancellation arrives through onStartCommand on the main
 * thread, ahead of the worker queue, and flags the active loader or expander.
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

public class Radio130596_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, and every broadcast helper uses it, so results reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name, and
     * onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, replaced on each one; onStartCommand and onDestroy read
     * it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the latest EXPAND, null until the first one; it is cancelled from the main
     * thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Receivers build broadcast action names as this prefix plus a suffix such as
     * broadcast.PLAYLIST_LOADED, which is why getPackagePrefix exposes it.
     */
    private static String PACKAGE_PREFIX = "com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.";
    private static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    /**
     * Every extra key is this prefix plus a suffix such as .FILENAME or .STATUS, so senders and
     * receivers must use the same concatenation.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev278432.app473381.PlaylistManager.extra";
    /**
     * Status is persisted under this preferences file and the STATUS key, so getStatus can read it
     * from any Context without a service instance.
     */
    private static final String SETTINGS_PREFS_NAME = "com.mivorio.dev278432.app473381.Radio130596.PlaylistManager";
    private static final String SETTINGS_STATUS = "STATUS";
    /**
     * Set by a CANCEL intent and never cleared for the life of this service instance, so a LOAD or
     * EXPAND handled after it in the same instance reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared across the process: successful LOAD and EXPAND store their result here, and EXPAND
     * and SAVE read whatever was stored last.
     */
    private static Playlist currentPlaylist;

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio130596_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Radio130596_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {

        Radio130596_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; the stored string must be the name of a
     * PlaylistStatus constant, as Enum.valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(SETTINGS_STATUS)) {

            status = PlaylistStatus.valueOf(settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status afresh on each call, so they reflect the latest
     * setStatus from any instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    public Radio130596_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Radio130596_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Runs on the main thread as the intent arrives, before it is queued, so a CANCEL can
        // reach a load or expansion the worker thread is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if (this.playlistFile != null) {

                // The loader is cancelled by writing its state directly, the expander through its
                // cancel method; both are checked after their work returns.
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {

                this.playlistExpander.cancel();
            }

            // Requests the service to stop; onDestroy then repeats the cancellation for anything
            // still pending or running.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Runs on the worker thread in arrival order, so a SAVE queued after a LOAD sees the
        // playlist that LOAD stored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");

                // Falls back to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, only when the extra
                // is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (filename == null || "".equals(filename)) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                } else {

                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over the result: even a loaded playlist is dropped, and
                    // the flag or either worker's own cancelled state can trigger it.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);

                    } else if (playlist == null) {

                        // The STATUS extra carries the status loadPlaylist last set, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons
                        // apart.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_PREFIX + ".STATUS", this.status.name());
                        notLoadedIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);

                    } else if (playlist != null) {

                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load leaves
                        // the previous one in place for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
                        loadedIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Radio130596_PlaylistManager.getCurrentPlaylist();

                // Expansion needs a stored playlist; without one the error broadcast carries
                // neither filename nor playlist id.
                if (playlist == null) {

                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                } else {

                    Playlist expandedPlaylist = null;

                    // All four array ids must be supplied: the default 0 is not a valid resource
                    // id, and Resources.getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);

                    final String autoSaveFilename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");

                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; savePlaylist itself rejects a null name.
                    final boolean saveOnceExpanded = !"".equals(autoSaveFilename) && intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point ends the intent here, before any
                    // expander is built.
                    if (this.cancelled) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        final Resources resources = this.getResources();

                        if (resources != null) {

                            // A new expander per EXPAND; publishing it in the field lets
                            // onStartCommand and onDestroy cancel it while expand runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.playlistExpander != null) {

                                final String[] filesArray = resources.getStringArray(filesResId);

                                final String[] titlesArray = resources.getStringArray(titlesResId);

                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);

                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Id and title go in through the constructor; these four copies
                                // carry the rest of the source playlist's metadata into the built
                                // one.
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.image = playlist.image;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.imageUrl = playlist.imageUrl;

                                // A cancel during expand is detected by the check right after this
                                // call.
                                expandedPlaylist = this.playlistExpander
                                        .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);

                    } else if (expandedPlaylist != null) {

                        // Status becomes EXPANDED and AudioService is told before the shared
                        // playlist is replaced and the broadcast sent.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // This passes the expanded playlist built above.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveOnceExpanded) {

                            // Runs in this same worker call, moving the status on to SAVING and
                            // then SAVED or ERROR_SAVING, each with its own broadcast.
                            this.savePlaylist(expandedPlaylist, autoSaveFilename);
                        }

                    } else {

                        // Reached when resources were null or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set here and again inside savePlaylist; the playlist saved is the
                // shared one at the moment this intent is handled.
                this.setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Radio130596_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");

                this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load ends without cancel or failure and its age is in
     * range; otherwise it returns null, with the reason left in the status. A cancelled load sets
     * no status here, so LOADING stays until the caller replaces it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {

            PlaylistStatus currentStatus;

            try {

                // Read before load, so time spent loading does not count toward the file's age.
                final long currentMillisecs = System.currentTimeMillis();

                this.playlistFile.load(this, filename);

                // A cancelled or failed load leaves the playlist null; a failed one sets
                // ERROR_LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {

                    final long ageMillisecs = currentMillisecs - this.playlistFile.timestamp;

                    // With the one-day default, a timestamp 90,000,000 ms old gives STALE; one
                    // 1,000 ms in the future gives age -1,000, also STALE; with a max age of 0 or
                    // less neither check runs.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {

                        this.setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = this.playlistFile.getPlaylist(this);

                        currentStatus = PlaylistStatus.FRESH;

                        this.setStatus(currentStatus);

                        // AudioService hears of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistFile.isFailed()) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {

                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                currentStatus = PlaylistStatus.NOT_FOUND;

                this.setStatus(currentStatus);

            } catch (final IOException e) {

                e.printStackTrace();

                currentStatus = PlaylistStatus.ERROR_LOADING;

                this.setStatus(currentStatus);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * and an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);

            // Storing the loader in the field lets onDestroy find it, and onDestroy skips
            // cancelling while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);

            if (this.playlistFile == null) {

                return;
            }

            try {

                this.playlistFile.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(filename);

                // Returns so that the error status below is reached only on failure paths.
                return;

            } catch (final IOException e) {

                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while a save is in progress, so the write is not cut off; any
        // other pending or running load is cancelled, as is a pending or running expansion.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {

            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {

            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Broadcasts read the field, so the status must be set before the broadcast that reports it.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        this.writeStatusPref(SETTINGS_STATUS, status);
    }

    private void writeStatusPref(final String key, final PlaylistStatus value) {

        final SharedPreferences settings = this.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit writes synchronously, so getStatus can read the new status before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status in effect at the call; filename and playlist id are
     * added only when not null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String expandingPlaylistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + ".STATUS", this.status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        }

        if (expandingPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", expandingPlaylistId);
        }

        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }
}
