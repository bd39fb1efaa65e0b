/*
 * Shows a fixed list of radio streams and tracks in a RecyclerView and drives playback through a
 * bound AudioService and offline copies through a bound AudioCacheService. onCreate either builds
 * the playlist directly from resource arrays or asks Radio265568_PlaylistManager to load or expand
 * it; the manager's local broadcasts then install the result, reconcile it with the service's
 * playlist in syncServicePlaylist, and rebind the adapter in refreshPlaylistView, which may also
 * start auto play. onStart binds both services and registers three local receivers, and onStop
 * saves the list, unbinds and unregisters, so the service fields are only meaningful between those
 * calls. Context menu choices go through permission steps before setAsSound, start downloads or
 * cache deletes, share text, or open a track info dialog that is filled by a background task.
 * Playback state from the service reaches the controls, seek bar and time text through
 * AudioServiceReceiver and a one-second progressUpdater loop.
 */
package com.mivorio.dev278432.app473381;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio265568 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextListener {
    ///////////////////////////////////////////////////////////////////////////
    //                      Statics
    ///////////////////////////////////////////////////////////////////////////
    private static String getAnalyticsEventName() {
        // Builds "radio_event" at call time: "Radio" is lower-cased to "radio" and "_event" is
        // appended.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Base name shared by the two file names below, so the playlist file is
     * "Radio265568_playlist.json" and the cache file is "Radio265568_cache.dat".
     */
    static final String STREAM_FOLDER = "Radio265568";
    /**
     * File name passed to every LOAD, SAVE and EXPAND request sent to the playlist manager, and to
     * the reload intent built for download-then-play.
     */
    static final String STREAM_PLAYLIST_FILE = STREAM_FOLDER + "_playlist.json";
    /**
     * Handed to AudioCacheService.requestLoadAndDelete each time the cache service connects.
     */
    static final String STREAM_CACHE_FILE = STREAM_FOLDER + "_cache.dat";

    /**
     * Name given to the playlist built in both paths: the direct build in onCreate and the
     * placeholder built by startPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Radio265568/radio_playlist_107";

    /**
     * Shared preferences file read through getAppPreferences, which stores the shuffle and repeat
     * modes; list position uses the activity's own getPreferences file instead.
     */
    private static final String PREFERENCE_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
    /**
     * Key for the first fully visible row, written by saveListPosition and read by
     * restoreListPosition, defaulting to row 0.
     */
    private static final String PREFS_POSITION = "listIndex";
    /**
     * Key for the playlist's playback state, stored by its enum name.
     */
    private static final String PREFS_STATUS = "playerState";
    /**
     * Key for the playlist's current index, which may be -1 when no track is selected.
     */
    private static final String PREFS_TRACK = "currentTrack";

    /**
     * 24 × 60 × 60 × 1000 = 86400000, so a saved playlist file up to one day old is the limit
     * passed with normal load requests.
     */
    private static final long PLAYLIST_SAVE_EXPIRY_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it, and it stays
     * apart from the permission request codes 1 to 3 used for sound types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Dialog id for the track info dialog created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_STREAM_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog shown while track info is being fetched.
     */
    private static final int DIALOG_GETTING_STREAM_INFO = 3;


    ///////////////////////////////////////////////////////////////////////////
    //                      Members
    ///////////////////////////////////////////////////////////////////////////
    int appTitleId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string.
     */
    private String statusText;

    private static boolean firstLaunch = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose info was requested from the context menu; onPrepareDialog reads it to start a
     * fetch, it is cleared on result, error or cancel, and it is parcelled across recreation so an
     * interrupted fetch starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TrackInfoLoader cacheHolder;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or
     * the settings screen is open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the item the pending sound request applies to; reset to -1 together
     * with pendingRequestCode.
     */
    private int pendingItemId = -1;
    /**
     * Reused by showToast, so quick repeated mode toggles replace the shown text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Background task fetching info for pendingTrackInfoItem; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;


    // Theme colors used to tint icons to match other objects
    private int primaryColor = -536870913;
    /**
     * Set by applyThemeColors from the toolbar theme, starting equal to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Toolbar swatch colour applied as the background of the playback controls.
     */
    private int swatchColor;
    /**
     * True from cacheConnection.onServiceConnected until onServiceDisconnected or onStop; onStart
     * only binds the cache service while it is false.
     */
    private boolean cacheBound;
    /**
     * True only while playerConnection holds a live connection; onStop unbinds only when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called for AudioService, so onStart does not issue a second bind
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Gates the ringtone entry in the context menu and its handler; with the value false here
     * neither acts.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Gates the notification sound entry and its handler.
     */
    private boolean notificationEnabled = false;
    /**
     * Gates the alarm sound entry and its handler.
     */
    private boolean alarmEnabled = false;
    /**
     * Gates the per-track share entry (group 4) in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned or
     * removed.
     */
    private boolean showShareOption = true;
    /**
     * State the blinker applies on its next run: true shows the time text, false hides it.
     */
    private boolean blinkVisible = false;

    /**
     * Handler bound to the thread that constructs the activity; task callbacks post dialog and
     * toast work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and registers each
     * receiver, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Found lazily by setTrackTitle; onStop and playTrack null it so the next lookup or
     * updateNowPlaying refreshes the title.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setCurrentTimeText and also used as a host for posting progressUpdater and
     * for blinking.
     */
    private TextView currentTimeView;

    // Recyclerview
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Cached lookups of the control buttons; the same fields are looked up again in
     * updatePlayPauseButtons when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Nulled in onStop; the receiver and progressUpdater handle null by updating only the time
     * text.
     */
    private SeekBar seekBar;

    /**
     * True while the track info dialog is on screen; saved in the bundle, and on recreation it
     * makes onCreate request the playlist with max age 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * View inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Playlist shown in the list; replaced when the manager broadcasts a loaded or expanded list,
     * or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use first checks
     * for null because broadcasts and clicks can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * True on a fresh launch not coming from a notification; whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Index from the "AutoPlayTrack" intent extra, -1 when absent; it takes precedence over
     * autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation recorded during onCreate.
     */
    private int rotation = -1;
    // Set when this instance is retained across a configuration change
    private boolean retainedInstance;
    /**
     * Cancelled and dropped in onStop so a running cache scan does not touch the list after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;


    /**
     * True when the track arrays describe a list the playlist manager must expand; only then does
     * the activity load, save and refresh through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh action; set with playlistExpandable and saved in
     * the bundle.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item captured in onCreateOptionsMenu so the progress action view can be
     * attached; null while the menu is absent or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to start the refresh animation once refreshMenuItem exists; startRefreshAnimation
     * sets it when the menu is not ready and onCreateOptionsMenu consumes it.
     */
    private boolean progressAnimating;


    ///////////////////////////////////////////////////////////////////////////
    //          Broadcastreceiver for AudioService
    ///////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each local broadcast matched by the filter built in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            // Broadcasts about a different playlist are dropped, so this screen's controls only
            // ever mirror playback of its own list.
            if (!isPlayingPlaylist()) {
                return;
            }

            AudioService.PlaybackState state;

            // STATE_CHANGED carries the state enum as a string; valueOf throws
            // IllegalArgumentException for a string that names no constant and
            // NullPointerException when the extra is missing.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");

                int type = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing counts as active for the buttons (pause shown) and resets seek bar and
                // time to 0:00 while the time text blinks.
                case Preparing: // Preparing to play
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // onStop nulls seekBar, so it is looked up again here before being reset.
                case Stopped: // Stopped
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked unless it already reads no_track, so a stopped player
                    // shows no stale track name while the placeholder stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updateNowPlaying refreshes the time text and restarts the one-second progress
                // loop.
                case Playing: // Playing
                    updateNowPlaying();

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Pausing only stops the blinker; the time text keeps whatever visibility the last
                // blink step left it with.
                case Paused: // Playback is paused
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.stop();
                    }
                    break;
                default:
                    break;
                }

                // The adapter shows the playback state of each row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their own playback state, so every state change redraws the whole
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar both the bar and the time text follow the reported position;
                // without one only the text changes, and a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track; a real text is replaced by "" while the
                // service is stopped and the title is not already no_track, matching the Stopped
                // case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();

                    if (playerState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title slot and stays there until the next
                // title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //          Broadcastreceiver for AudioCacheService
    ///////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //          Broadcastreceiver for Playlist
    ///////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded list from the manager: whether the service follows this screen is judged
            // before the field changes, counting a service with no playlist as following it.
            if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF; shuffle comes from getPlaylistMode, which still reads
                // the previous playlist because the field is assigned only afterwards.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist current = Radio265568_PlaylistManager.getCurrentPlaylist();

                if (current != null) {

                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Aligns the new list's current index and playback state with the service
                    // before the adapter is rebuilt, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the freshly loaded list back through the manager, which also
                    // registers it as the manager's current playlist.
                    savePlaylistToFile();

                    // The service gets the new instance only if it was playing this list or had
                    // none, leaving a service busy with another list untouched.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Stops blinking when the service is paused on this list, matching the Paused
                    // case of the audio receiver.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // First run, expand playlist from track listing
                startPlaylistExpand();
            } else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded list: handled like a load, but not saved here because the expand
                // request already asks the manager to save after expanding.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist current = Radio265568_PlaylistManager.getCurrentPlaylist();

                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no current playlist is available, so the refresh spinner never
                // stays up after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    // Only an expand failure stops the refresh animation; other error statuses
                    // leave the UI unchanged.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //          ServiceConnection for AudioService
    ///////////////////////////////////////////////////////////////////////////
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef supplies the AudioService instance, which may be null; every
            // later use checks for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons at once, since broadcasts sent before the bind
            // were not seen.
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist describing the same list replaces this screen's
                // instance, so both share one current index and state; a different list is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Points the adapter at the shared instance so rows reflect the service's
                        // current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If no playlist exists, set it to match this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in the list refresh, auto play starts only if the service is stopped, or
                // paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());

                // If a track index is passed, play it after the service is bound
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // Without an explicit index, a fresh launch starts from track 0 if the service
                // allows it.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /////////////////////////////////////////////////////////////////////////////
    //      ServiceConnection for AudioCacheService
    /////////////////////////////////////////////////////////////////////////////
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service's binder is unwrapped the same way as the player's.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the cache to "audio_cache.dat" first, then asks it to load and delete this
            // screen's own cache file; the two calls run in this order on every connection.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete(STREAM_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the holder together with the connection flag.
            cacheHolder = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////////
    //          Block of overrides
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows no longer bound
        // and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        // Logs a Play analytics event after the track is started.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio265568");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 12
        // download, 19 delete) and item ids carry the playlist position, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item; otherwise a generic
                // header is used.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices without a phone radio never see
            // it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With the cache service bound a cached file offers delete; without a bound
                // service the menu always offers download.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string the toolbar title uses in onCreate.
        return getString(R.string.Radio265568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, a granted right continues the stored sound
        // request at the storage permission step; a refusal drops the request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // Reset the request; choosing the menu item again asks for the permission again.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handle a button click
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        // Null views are ignored, so a detached callback cannot reach the switch.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            // Play, pause and stop need a bound service; until the connection arrives these taps
            // do nothing.
            if (audioService == null) {
                return;
            }

            // The service is given this screen's list before play, so the play button always
            // switches playback to this list, starting at its current index or 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265568");
            break;

        case R.id.pause:
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        case R.id.stop:
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        // When the service plays this list it moves to the previous track; otherwise only the
        // list's current index moves and the rows redraw, with no audio.
        case R.id.prev:
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Same split as previous, using a MANUAL advance on the local list.
        case R.id.next:
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on and
        // turns shuffle off.
        case R.id.indicator_shuffle:
            // Turn on Shuffle
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off Shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the mode reads as OFF, so
        // the first tap selects ONE_TRACK.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;

        // An item id of -1 carries no playlist position, so it goes to super untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Sound requests go through two steps: write-settings rights first via
        // requestSettingsPermission and onActivityResult, then storage permission via
        // requestStoragePermission, which ends in setAsSound.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, itemId);
                } else {
                    requestSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, itemId);
                } else {
                    requestSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, itemId);
                } else {
                    requestSettingsPermission(3, itemId);
                }
            }
            break;

        // Shares the describeItem text as plain text; a missing playlist or item only shows a
        // toast.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String message = describeItem(audioItem);

                        // Falls back to a "listening to" line naming the app when the description
                        // is empty.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch
        // when the dialog is prepared.
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(itemId);
                if (trackInfoItem != null) {
                    pendingTrackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_STREAM_INFO);
                }
            }
            break;

        // Download-then-play: only for downloadable items that are not live streams.
        case 11:
            // Download and play once downloaded
            if (playlist == null) {
                break;
            }

            AudioItem playItem = playlist.getItem(itemId);
            if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                break;
            }

            // RequestCodes.next gives each PendingIntent its own request code, so the play intent
            // and the nested reload intent stay separate and are not matched to each other or to
            // earlier ones.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = playItem.title;
            // Play intent for AudioService carrying the index, player type, playlist id, manager
            // prefix and, when present, the title, so it can rebuild playback later without this
            // activity.
            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio265568_PlaylistManager.getKeyPrefix());
            if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
            }
            // Nested PendingIntent that asks the playlist manager to load the saved playlist file,
            // handed along with the play request.
            Intent loadIntent = Radio265568_PlaylistManager.createLoadIntent(this, STREAM_PLAYLIST_FILE);
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }

            // A bound cache service takes the download call directly; otherwise a DOWNLOAD intent
            // with AUTOPLAY true starts the cache service with the same PendingIntent.
            if (audioCacheService != null) {
                audioCacheService.startDownload(playItem.uri, false, true, autoplayIntent);
            } else {
                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", playItem.uri);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265568");
            break;

        // Plain download: same guards as download-then-play but with AUTOPLAY false and no
        // PendingIntent.
        case 12:
            // Download
            if (playlist == null) {
                break;
            }

            AudioItem pItem = playlist.getItem(itemId);
            if (pItem == null) {
                break;
            }

            // This action is only active for files
            if (!pItem.isDownloadable() || pItem.type.isLiveStream()) {
                break;
            }

            if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", pItem.uri);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                startService(intent);
            } else {
                audioCacheService.download(pItem.uri);
            }
            break;

        // Cancelling needs the bound cache service; without it the choice does nothing.
        case 13:
            // Cancel download
            if (playlist == null || audioCacheService == null) {
                break;
            }

            AudioItem cancelItem = playlist.getItem(itemId);
            if (cancelItem != null) {
                audioCacheService.cancelDownload(cancelItem.uri);
            }
            break;

        // Both groups start the chosen track the same way a row tap does.
        case 14:
        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio265568");
            break;

        // Pause acts only when the service plays this list and the chosen row is its current
        // track, so another track's playback is never paused from here.
        case 16:
            // Pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Stop uses the same guard as pause.
        case 17:
            // Stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Reset position: for the current track playback stops and its saved progress is zeroed;
        // for another track only the cache progress is zeroed, which needs the cache service.
        case 18:
            // Reset position
            if (audioService == null || playlist == null) {
                break;
            }

            boolean changed = false;

            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                }
                changed = true;
            } else if (audioCacheService != null) {
                // Set the progress back to zero
                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                changed = true;
            }

            // Rows redraw only when a reset actually ran.
            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            // Delete from cache
            if (playlist == null) {
                break;
            }

            AudioItem dItem = playlist.getItem(itemId);
            if (dItem == null) {
                break;
            }

            if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", dItem.uri);
                startService(intent);
            } else {
                audioCacheService.deleteFromCache(dItem.uri);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its guards skipped the
        // action.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        // When sharing is enabled the share action is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; keeping a reference lets a deferred
        // refresh animation start as soon as the menu exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch colour; a real one becomes the controls' background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        // Passing the primary colour on, where -1 makes applyThemeColors read it from the toolbar
        // theme.
        applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; the same manager registers and
        // unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265568_activity_title);

        // The music_controls stub is replaced by the radio controls layout; NO_ID makes the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Nothing was inflated, so hide the stub
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; the shared onClick switch handles them by view
        // id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip relayout when only the adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }

        boolean pendingTrackInfo;

        // Recover pending info request if returning from a rotation change
        if (savedInstanceState != null) {
            // Flag to continue showing dialog in onResume
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A fetch is treated as pending when the info dialog was visible or an item was
            // waiting for info; either makes the load below skip the one-day age limit.
            pendingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }

            // These texts feed the info dialog when the platform recreates it after a rotation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether the refresh progress should run once the action is ready
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored instead of recomputed, since the manager may still be busy and the branch
            // below only recomputes them on a fresh launch.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean afterNotification;
        if (intent != null) {
            // The auto play index is read only on a fresh creation; a recreated activity uses -1
            // so a rotation does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            afterNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            afterNotification = false;
        }

        // Only auto play on a fresh launch that didn't come from a notification
        autoPlayPending = savedInstanceState == null && !afterNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is sent.
        boolean loading = Radio265568_PlaylistManager.isLoadingOrExpanding(this);

        // If it's not loading already, we need to start loading and deal with the results when it hits
        if (loading == false) {
            // Decided from the track types and files arrays; an expandable list is requested from
            // the manager, a plain one is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio265568_track_types, R.array.Radio265568_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Normal launches accept a saved list up to one day old; while an info dialog is
                // being restored the age limit passed is 0.
                this.loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? PLAYLIST_SAVE_EXPIRY_MILLISECS : 0L);
            } else {
                // Non-expandable list: built straight from the resource arrays with repeat OFF and
                // the current shuffle mode, then shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = PLAYLIST_KEY;
                expander = expander.fromResources(this, R.array.Radio265568_track_files, R.array.Radio265568_track_titles,
                        R.array.Radio265568_track_descriptions, R.array.Radio265568_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh launch while the manager is busy the flags are computed here; on
            // recreation the bundle values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio265568_track_types, R.array.Radio265568_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If we're expanding the array, start the animation
            if (Radio265568_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Handle re-start of the Activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an expanded but unsaved list is expanded
        // again, a saved one is reloaded with the one-day limit, other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio265568_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(PLAYLIST_SAVE_EXPIRY_MILLISECS);
            }
        }
    }


    /** Saves the current UI state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item survives recreation, so onCreate and the recreated progress dialog
        // fetch its info again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All info texts are saved so the recreated info dialog shows the same contents.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves whether a refresh animation is still waiting for its menu item.
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from this call until the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the preferred player type each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while cacheBound is false.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Now register for the broadcasts.
        if( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            // Adding the DEFAULT category still matches intents that carry no category or only
            // that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that is already bound.
        updateNowPlaying();
    }


    @Override
    public void onStop() {

        super.onStop();

        // Always save the playlist to store updated state
        if (playlistExpandable && !Radio265568_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the connection to prevent leaks.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may be posted on either view, so both queues are cleared to stop the
        // one-second loop.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next lookups find the current views again.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner from the menu item and clears any deferred request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Stops the blinker before the service reference is dropped.
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /** Saves the persistent data to storage.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Stores the visible row, playback state and current index each time the activity loses
        // focus.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the activity's main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Runs each time the progress dialog is shown, also after recreation, and starts the fetch
        // for pendingTrackInfoItem.
        case DIALOG_GETTING_STREAM_INFO: {
            final AudioItem info = pendingTrackInfoItem;
            if (info != null) {
                // Live streams are fetched with StreamInfoTask unless this URI failed last time; a
                // repeated failing URI shows empty info at once.
                if (info.type.isLiveStream()) {
                    if (differsFromLastBadHtml(info.uri)) {
                        pendingTrackInfoItem = info;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(TrackInfo2 streamInfo) {
                                // A null result is treated like a status error and shows empty
                                // info.
                                if (streamInfo == null) {
                                    errorDownloadingStreamInfo((String) null);
                                    return;
                                }
                                // Success clears the remembered failure, so the next request for
                                // any stream fetches again.
                                lastBadHtml = null;
                                showTrackInfo(info, streamInfo);
                            }

                            public void errorDownloadingStreamInfo(String status) {
                                lastBadHtml = null;
                                showTrackInfo(info, TrackInfo2.empty());
                            }

                            // An exception records the URI as failed, so the next request for it
                            // skips the network and shows empty info.
                            public void errorDownloadingStreamInfo(Throwable ex) {
                                lastBadHtml = info.uri;
                                pendingTrackInfoItem = null;

                                // Dialog and toast changes are posted to mainHandler instead of
                                // being done in the callback.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showingTrackInfo = false;
                                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                                            Toast.makeText(Radio265568.this, R.string.error_could_not_get_stream_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public boolean dialogPreparedForStreamInfo() {
                                return false;
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info, TrackInfo2.empty());
                    }
                } else {
                    // Non-stream items share the same callback shape but read their info from an
                    // asset or a remote file.
                    pendingTrackInfoItem = info;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 streamInfo) {
                            if (streamInfo == null) {
                                errorDownloadingStreamInfo((String) null);
                                return;
                            }
                            lastBadHtml = null;
                            showTrackInfo(info, streamInfo);
                        }

                        public void errorDownloadingStreamInfo(String status) {
                            lastBadHtml = null;
                            showTrackInfo(info, TrackInfo2.empty());
                        }

                        public void errorDownloadingStreamInfo(Throwable ex) {
                            lastBadHtml = info.uri;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        showingTrackInfo = false;
                                        removeDialog(DIALOG_GETTING_STREAM_INFO);
                                        Toast.makeText(Radio265568.this, R.string.error_could_not_get_stream_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        public boolean dialogPreparedForStreamInfo() {
                            return false;
                        }
                    };

                    // Asset tracks are read from the app's assets
                    if (info.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // The playlist folder, when not empty, is prefixed: folder "radio" and
                            // URI "a.mp3" open "radio/a.mp3"; an empty or null folder opens the
                            // URI alone.
                            String filename = info.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_STREAM_INFO);
                                        Toast.makeText(Radio265568.this, R.string.error_could_not_get_stream_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{info.uri});
                    }
                }
            } else {
                // No pending item, for example after a cancel, closes the progress dialog with a
                // toast.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_STREAM_INFO);
                            Toast.makeText(Radio265568.this, R.string.error_no_stream_to_get_info_for, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }

        // Fills the info dialog from the stored fields; each section's heading, line and text are
        // shown only when its value is non-empty.
        case DIALOG_STREAM_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog is laid out, so scrolling to the
                            // saved offset lands after the text has its height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    /**
     * Create the track info dialogs
     *
     * @param id
     *            Dialog to be created
     *
     * @return Dialog build
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_GETTING_STREAM_INFO:
            // Indeterminate progress dialog; cancelling it cancels a running fetch and removes the
            // dialog so it is rebuilt next time.
            ProgressDialog getInfoDialog = new ProgressDialog(this);
            dialog = getInfoDialog;

            getInfoDialog.setMessage(getString(R.string.getting_track_info));
            getInfoDialog.setIndeterminate(true);
            getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_STREAM_INFO);
                    }
                }
            });
            break;


        case DIALOG_STREAM_INFO:
            // Info dialog built once around trackInfoView; OK and cancel both clear
            // showingTrackInfo so it is not restored after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Signal Activity to remove dialog next time we resume
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Signal Activity to remove dialog next time we resume if it gets canceled from other means
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;

            default:
                // Other ids fall through to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Only shows a toast that there is no current track.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            handled = true;
            // The visible row is saved first, so refreshPlaylistView can scroll back to it once
            // the expanded list arrives.
            saveListPosition();
            startPlaylistExpand();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio265568");
            break;

        case R.id.share:
            handled = true;
            String message = "";

            // The service's track takes priority, even when it plays another list: title "Song" on
            // a remote item gives the listening_to text for "Song", a space, then the URI.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }

            // An empty message falls back to naming the app.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            break;

        // Stop is sent only with a bound service.
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        // Repeat choices apply only when a playlist exists; otherwise the item is passed to super.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        // Shuffle choices apply even without a playlist, since setShuffleMode also updates the
        // service and preferences.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;
        }

        default:
            break;
        }
        // Unhandled ids go to super.
        return handled == true || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 match the sound request codes passed by requestStoragePermission, and the
        // item comes from pendingItemId stored before the request.
        switch (requestCode) {
            case 1:
                // An empty result array, which the platform sends when the request is interrupted,
                // counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /////////////////////////////////////////////////////////////////////////////
    //          Block of our private methods
    /////////////////////////////////////////////////////////////////////////////

    private String describeItem(AudioItem audioItem) {
        // Builds the share text: title with artist, album and year in parentheses, e.g. "Song (A,
        // 1999)" when the album is missing, plus the URI for remote items, all wrapped in
        // listening_to.
        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is present,
                // joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title +=  " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }

                message = title;

                // Remote items add their URI after a space so the receiver can open the stream.
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used, or nothing when it is empty too.
                title = audioItem.uri;

                if (title != null && title.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        // The result is always passed through listening_to, even when the described text is empty.
        message = getString(R.string.listening_to, message);
        return message;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // playlistReceiver.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.LOAD", null, this, Radio265568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Brings the given playlist in line with the service's current playback position
     * and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares with the playlist field, which callers have already set to newPlaylist;
                // when the service list does not match it, reconciliation only continues if both
                // describe the same list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points at the item the service is
                    // playing; otherwise that item is searched in the new list by identity and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = newPlaylist.indexOf(activeItem);
                            // For streams try matching by location
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An unusable index such as -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows draw the right state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service has no list, which hands the new list over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //          Settings dialog methods and handling
    /////////////////////////////////////////////////////////////////////////////
    private void requestStoragePermission(int requestCode, int itemId) {
        // The request is stored first so dialog callbacks and onRequestPermissionsResult know
        // which sound and item it is for.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains first and only its OK
            // button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio265568.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }

                };
                showPermissionRationale(message, cb, cl);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Without the permission the method returns; the result arrives in
            // onRequestPermissionsResult.
            return;
        }

        // With the permission already granted the sound is set now and the pending request
        // cleared.
        switch (requestCode) {
        case 1:
            setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(itemId, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Shows why write-settings rights are needed; OK opens the system screen for this app's
     * package, whose result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }

        };
        showPermissionRationale(message, cb, cl);
    }

    private boolean canWriteSettings() {
        // From Android M on the right is granted per app and must be checked; on older versions it
        // is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and the list exist and the service's list describes the
        // same list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /////////////////////////////////////////////////////////////////////////////
    //          Stream button/scroller handler helpers
    /////////////////////////////////////////////////////////////////////////////
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // While the service plays, the position is read once per second and the runnable
            // reposts itself; it stops reposting once playback is not playing.
            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means none is known, so the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the loop reposts on
                    // that view.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time view on and off while the blinker runs
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run applies blinkVisible and flips it: starting from false the text hides, then
            // shows on the next run, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /////////////////////////////////////////////////////////////////////////////
    //          UI method block
    /////////////////////////////////////////////////////////////////////////////
    private void saveListPosition() {
        if (layoutManager != null) {
            // Track the position so we can jump to it when the list reloads
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_POSITION, listIndex);

                    // Playback state and current index are saved only when a list exists.
                    if (playlist != null) {
                        editor.putString(PREFS_STATUS, playlist.playbackState.name());
                        editor.putInt(PREFS_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

        if (appPrefs != null) {
            // Rows missing from the saved file scroll to 0.
            int listIndex = appPrefs.getInt(PREFS_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Shuffle handled set in the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The mode is persisted by enum name under PLAYLIST_MODE.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only button toggles show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service applies repeat itself, then the local list and the stored REPEAT_MODE
        // follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener cb, DialogInterface.OnCancelListener cl) {
        // The same click listener serves both buttons and checks which one was pressed; the cancel
        // listener covers back and outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, cb);
        builder.setNegativeButton(android.R.string.cancel, cb);
        builder.setOnCancelListener(cl);
        builder.create().show();
    }

    private void startRefreshAnimation() {
        // If the menu item isn't available yet, remember to start once it is
        if (refreshMenuItem != null) {
            // The spinner layout replaces the menu icon, and the deferred request is cleared.
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressAnimating = false;
        } else {
            progressAnimating = true;
        }
    }

    /**
     * Restores the icon when the menu item exists and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressAnimating = false;
    }

    private void startPlaylistExpand() {
        // Uses the application context for the intent.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager's current playlist is replaced by one built without resource arrays; the
        // service receives the array ids below and expands into it.
        Radio265568_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service expands the playlist from these resource arrays
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265568_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265568_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265568_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265568_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILE);
        // Asks the manager to save the expanded list to the playlist file, which is why the
        // EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio265568.PlaylistManager.action.SAVE", null, this, Radio265568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILE);
        // The manager's current playlist is set before the SAVE request starts, so the manager has
        // this list when it handles the action.
        Radio265568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265568));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the saved row each time the list is rebound.
        restoreListPosition();

        // If we have a track index to auto play, start it unless this list is already playing
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: auto play only while the service is stopped, or
            // paused on another list. E.g. AutoPlayTrack=3 with a stopped service plays index 3,
            // then the index becomes -1.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Nothing to start unless a fresh launch is still waiting for auto play.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Without a bound service the flags stay set for onServiceConnected to handle.
            autoPlayPending = false;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolution order is the local list's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void updatePlayPauseButtons(boolean state) {
        // Pause shows only when the caller reports activity and the service plays this list; in
        // every other case play shows, e.g. while another list plays.
        boolean isCurrentStream = state && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing time view is looked up again on each call.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is set first, so the text is kept for saving even if the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateNowPlaying() {
        // Only acts when the service plays this list.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only after the cached view was dropped, as onStop and
                // playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Callbacks are removed before reposting so only one progress loop runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The list's current index moves even when no service is bound.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, which shares the list's positions.
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view makes updateNowPlaying take the new title from the service.
            trackTitleView = null;

            // Without a live connection the service is bound with the same play intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 reads the primary colour from the toolbar theme; a theme id of 0 means the attribute
        // did not resolve, and the previous colour stays.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            primaryColor = color;
        }
        // The secondary colour defaults to the primary and is derived from the theme when it
        // resolves.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause and stop icons are tinted with the primary colour, as are the title and time
        // texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the track at the given playlist position as a ringtone, notification or alarm sound
     *
     */
    private void setAsSound(final int id, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the list's folder and the sound type;
                        // its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Whether the given location differs from the last one whose stream info failed to load
     *
     */
    private boolean differsFromLastBadHtml(String url) {
        // A null URL reports false, so a stream without a URI shows empty info without a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        // Task and pending item are cleared at once; the dialog work follows on mainHandler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_STREAM_INFO);
                    String info = "";
                    String separator = System.getProperty("line.separator");

                    // A null result or the TrackInfo2.empty() object leaves only the item title
                    // and an empty status section.
                    if (streamInfo == null || streamInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        info = streamInfo.getSongTitle();
                        trackInfoTitle = item.title;
                        if (info.length() > 0) {
                            // The song title follows two line separators, e.g. "Station", blank
                            // line, "Song".
                            trackInfoTitle += separator + separator + streamInfo.getSongTitle();
                        }

                        // The status block lists online or offline (status non-zero means online),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Artist, album and year are cleared so those sections are hidden, and the
                    // scroll goes back to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog fills trackInfoView
                    // for this dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_STREAM_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks whether external storage is mounted
     *
     * @return state true if external storage is mounted
     */
    private static boolean isStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int ringtoneType) {
        int id;
        // Only the three RingtoneManager types used by this activity are valid; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }


    ///////////////////////////////////////////////////////////////////////////
    //                      Cache state sync task
    ///////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the scan reads; doInBackground dereferences it, so
         * it must be set before execute.
         */
        Radio265568 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Online state decides whether queued downloads start during this scan.
                boolean isOnline = NetworkState.isOnline();
                AudioItem currentItem;
                boolean isActive;

                if (radio.audioService != null) {
                    // When the service plays another list, an empty item stands in as current, so
                    // no row matches it.
                    isActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    currentItem = isActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = radio.playlist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel ends the
                    // scan early.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentUrl = item.isSameAs(currentItem);

                            // Only items the cache reports as downloaded are checked against the
                            // disk.
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A pinned file counts as present only with a non-empty path
                                    // that exists on disk. Otherwise the pin is dropped.
                                    boolean exists = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // A pinned entry whose file is gone loses its pin.
                                    if (!exists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads once online
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isCurrentUrl) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If this is the current item, mark it with the playback state
                            if (isActive && isCurrentUrl) {
                                // The current item is marked STREAMING or PLAYING by how the
                                // service plays it, or PAUSED; other states leave its mark alone.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are not touched.
                    int cnt = radio.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The flag is boxed into the task's Object result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list redraws only when the scan changed something, was not cancelled and the
            // list still exists.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Block for Track Info task
    ///////////////////////////////////////////////////////////////////////////
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; showTrackInfo fills them and the bundle keeps them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last stream whose info fetch threw; volatile so writes from task callbacks are
     * seen on the main thread, and a success or status error resets it to null.
     */
    volatile String lastBadHtml;
}
