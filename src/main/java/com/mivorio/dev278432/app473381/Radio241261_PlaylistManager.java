/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * CANCEL intents are caught earlier, in onStartCommand on the main thread, where they set a
 * cancellation flag and stop the active loader or expander. Each step records a PlaylistStatus
 * both in the volatile field and in shared preferences under "STATUS", so static helpers such as
 * readStatus let other components query progress without binding to the service. Outcomes go out
 * as local broadcasts whose actions are PREFIX plus a suffix, and error broadcasts carry the
 * status name. The static currentPlaylist is set by a successful load or expand and is what EXPAND
 * and SAVE work on, so those need a prior load or setCurrentPlaylist call.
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
 * Loads, expands and saves playlists in a separate thread,
 * then broadcasts this fact
 */
public class Radio241261_PlaylistManager extends IntentService {
    /**
     * PREFIX ends in a dot, so broadcast actions are formed by appending a suffix such as
     * "broadcast.ERROR". The preferences file name is PREFIX with that dot cut off.
     */
    private static final String PREFIX = "com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Holds the latest status for this instance; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		// stores most recently set status
    /**
     * Set only by a CANCEL intent and never cleared on this instance; LOAD checks it after
     * loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives between service instances. It is written by broadcastPlaylistLoaded,
     * the EXPAND branch and setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Radio241261_PlaylistManager() {
        super("Radio241261_PlaylistManager");
    }

    /**
     * Decides from the persisted status rather than the field, so it answers from any component
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Stores a max age of 0, which makes loadPlaylist skip the staleness check; an intent built
     * without this extra would get the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.LOAD", null, context, Radio241261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences hold no "STATUS" entry. The stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException for anything
     * else.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Uses the same file name saveStatus writes to: PREFIX without its trailing dot.
        SharedPreferences preferences = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this local manager, which delivers only within the
        // app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if still loading, assume the user doesn't want to wait
        // any longer and attempt to cancel it
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // The SAVING check above leaves the loader alone when savePlaylist has put a
                    // saving loader into playlistLoader.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // if still expanding, assume the user doesn't want to wait
        // any longer and attempt to cancel it
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service; CANCEL intents also arrive here but do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);		// 24 hours in millisecs

            // no point trying to load a file without a name ...
            if (fileName == null || "".equals(fileName)) {
                // A null or empty name ends the request with ERROR_LOADING before any loader is
                // created.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // A CANCEL can arrive from onStartCommand while loadPlaylist runs. This check
            // overrides whatever status loading set, and because it comes before the null check, a
            // cancelled load never reports PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A null result carries the status loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING. For example, a file saved 25 hours ago under the 24-hour default
            // gives STALE.
            if (playlist == null) {
                Intent broadCastIntent = new Intent();
                broadCastIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadCastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());

                broadCastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", fileName);

                // notify that no playlist could be loaded from the file
                broadcastManager.sendBroadcast(broadCastIntent);
            } else {
                // notify completion via broadcast
                broadcastPlaylistLoaded(fileName, playlist);
            }
        } else if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on the shared currentPlaylist; when there is none, it falls through to
            // ERROR_EXPANDING with no playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originalPlaylist = currentPlaylist;
            Playlist playlist = null;
            String playlistId = null;
            String fileName = null;
            boolean saveAfteExpanding = false;

            if (originalPlaylist != null) {
                playlistId = originalPlaylist.id;
                // All four resource ids must be supplied, because an absent one reads as 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
                // Saving after expansion is honoured only when the file name is not "". A null
                // name passes this test and is then turned away by savePlaylist with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfteExpanding = intent.getBooleanExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // A cancellation here ends the request with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                // make sure we have the playlist we're going to expand to begin with
                else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the original id and title; image, imageUrl, author
                        // and genre are copied across below before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.image = originalPlaylist.image;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.genre = originalPlaylist.genre;

                            // Runs synchronously on this thread, so a CANCEL that arrives
                            // meanwhile is caught by the isCancelled check that follows.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // hand the playlist over to the audio service
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the expanded playlist, which currentPlaylist
                    // also becomes below.
                    AudioService.onPlaylistExpanded(playlist);

                    // notify completion via broadcast
                    if (playlist != null) {
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers of
                        // PLAYLIST_EXPANDED that call getCurrentPlaylist get the expanded list.
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                    if (saveAfteExpanding) {
                        // Saves to the file name from the same intent, so SAVED or ERROR
                        // broadcasts follow the EXPANDED one.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlistToSave = currentPlaylist;

            String fileName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, fileName);
        } else if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel checks. The CANCEL intent
                // is still passed on to super and later reaches onHandleIntent, where it does
                // nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only on the FRESH path. Each null return leaves a status behind except
     * cancellation, which onHandleIntent detects itself.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                long date = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // With a max age of 86,400,000, a timestamp 25 hours old gives a fileAge of
                // 90,000,000, which exceeds the limit and yields STALE. A future timestamp gives a
                // negative age and is stale too, and a max age of 0 or less skips the test.
                long fileAge = date - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0) {
                    if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this clause must come
                // first to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The field serves this instance and its broadcasts, while the preferences serve readStatus in
     * other components; both are written on every change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        // the status is kept in the playlist manager's shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an ERROR
     * broadcast. Otherwise it wraps the playlist in a new loader held in playlistLoader, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave != null) {
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", playlistFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String playlistFile, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending so receivers of PLAYLIST_LOADED can read it with
        // getCurrentPlaylist; playlist must be non-null here.
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers set it first. File name and id extras are added
     * only when non-null; for example, EXPAND errors carry only the id.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null) {
            intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", playlistFile);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
