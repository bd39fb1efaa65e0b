/*
 * Shows a radio station list with play, pause and stop controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads. The playlist is either
 * built directly from resource arrays in onCreate or loaded, expanded and saved by a playlist
 * manager service whose results arrive as local broadcasts. onStart binds both services and
 * registers the receivers, and onStop undoes it, so code touching the services or views must
 * tolerate nulls between those calls. On connection the activity's and the service's playlists are
 * reconciled and a pending auto-play runs; broadcasts then refresh the title, time, seek bar and
 * buttons while the service holds this playlist.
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
import android.text.format.DateUtils;

/**
 * The activity is its own click listener for the transport buttons and its own row-tap and
 * context-menu listener for the PlaylistAdapter, so onClick, onItemClick and
 * onCreateItemContextMenu all run on the main thread with direct access to the fields below.
 */
public class Shoutcastradio_1585269438_335200c33f extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Handles playback broadcasts from the audio service. It is registered through
     * LocalBroadcastManager in onStart and removed in onStop, so it only fires while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service's playlist is this activity's, so playback
            // of some other playlist cannot change this screen's buttons, time label or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the sender must include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    // Preparing shows the pause button before audio actually starts, and resets
                    // the seek bar and time label to the start so the previous track's position
                    // does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // The blink is stopped and the label forced visible, because the last
                        // blink toggle may have left the label hidden.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If the title is a status message and playback stops, clear the message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads the title and position from the service and restarts the
                    // once-a-second progress updater through updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused makes the time label blink through blinkController until a later
                    // Preparing, Playing or Stopped state stops it and makes the label visible
                    // again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    default:
                        break;
                }

                // After any state change all rows are rebound, not only the current one, since the
                // broadcast carries no row index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time label are fed from the same position value, with 0
                    // when the extra is missing. Without a seek bar only the label is updated.
                    int currentSeekPos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPos);
                    setCurrentTime(TimeFormatter.format(currentSeekPos));
                } else {
                    int currentSeekPos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentSeekPos));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Otherwise, when the service is
                // stopped and the title shows anything other than the no-track string, the new
                // text is dropped and the title cleared. Example: title "Station", service
                // Stopped, new text "Tune" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is; otherwise the error text becomes
                // the title and statusText, which a later Stopped state clears.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service started by startPlaylistLoad,
     * expandPlaylist and savePlaylist. The new playlist is read from the manager's static
     * getPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should adopt the new list is decided before playlist is
                // replaced: true when a service is connected and it has no playlist yet or holds
                // one with the same items as the current list.
                boolean oldPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is reset to OFF for every loaded list while shuffle mode is carried
                // over; getPlaybackMode still reads the old playlist here because the assignment
                // happens below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Shoutcastradio_1585269438_335200c33f_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService moves the service's current track and state onto the
                    // new list before the view and the save see it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // The loaded list, now carrying this screen's shuffle and repeat modes, is
                    // handed back to the manager to be saved.
                    savePlaylist();

                    // oldPlaylistPlaying can only be true when audioService was non-null, so the
                    // service reference is present here.
                    if (oldPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service already paused on this list gets the blinking time label, as a
                    // Paused broadcast would have given.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays; the
                // outcome is handled by the EXPANDED and ERROR branches below.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean oldPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Shoutcastradio_1585269438_335200c33f_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (oldPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when the manager returned no playlist, so an
                // expansion that yields no list still ends the spinner.
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes the UI, ending the refresh spinner started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 name the sound type through the permission flow: they go into
     * pendingRequestCode, are passed to requestPermissions, and come back in
     * onRequestPermissionsResult, which maps each to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONES_ITEM = 1;
    private static final int REQUEST_NOTIFICATIONS_ITEM = 2;
    private static final int REQUEST_ALARMS_ITEM = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult; it
     * differs from 1 to 3 so onActivityResult can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the app-wide SharedPreferences file holding shuffle and repeat modes; list position
     * and track state go instead to the activity's own getPreferences file.
     */
    private static final String PREF_APP_PREFS = "com.mivorio.dev278432.app473381.AudioActivity";

    /**
     * Keys in the activity's getPreferences file written by saveListPosition; PREF_LIST_INDEX is
     * read back by restoreListPosition to scroll the list.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREF_APP_PREFS file; the stored values are enum names such as "SHUFFLE" or
     * "ONE_TRACK".
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean firstRun = true;

    // Default values for buttons, for when metadata doesn't specify theme or color
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Sound type and track waiting for a permission answer, with -1 meaning none. Set by
     * requestRingtonePermission and requestWriteSettingsPermission, and cleared when the user
     * declines or cancels, or when a permission result arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one ParentChecker is shared by every instance of this activity; isParentReachable
     * asks it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    private int toolbarSwatchColor;

    /**
     * Resource id of the app name, looked up once in onCreate and -1 until then; used for the
     * share fallback text.
     */
    int appNameId = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * serviceBound reflects an established connection, while bindRequested stops onStart from
     * binding a second time while the first connection is still pending; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean audioCacheBound;

    /**
     * The first four are checked both when the row menu is built and when an entry is chosen;
     * shareIconEnabled decides whether the toolbar share item is shown.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * playlistExpandable says the manager service must build the list; refreshActionPending keeps
     * the refresh item in the toolbar menu; progressWhenReady records a spinner request made
     * before that menu item existed. All three survive recreation through onSaveInstanceState.
     */
    private boolean playlistExpandable;
    private boolean refreshActionPending;
    private boolean progressWhenReady;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; autoPlayFirst asks to
     * start track 0 instead. Both are one-shot: onServiceConnected or refreshPlaylistView consumes
     * them, whichever first runs with both a service and a playlist present.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayFirst;
    /**
     * Toggled by the blink runnable: each run shows or hides the label according to this flag,
     * then flips it.
     */
    private boolean timeLabelVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no-track string to decide whether to clear a
     * message.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask trackInfoTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioHolder cacheServiceHandle;

    private MenuItem refreshMenuItem;

    private AudioService audioService;

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. audioService is read from the binder's serviceRef and checked
     * for null before each use below.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciliation runs only once the activity has a playlist; when it has none yet, the
            // load result later goes through syncPlaylistWithService instead.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        // There is a playlist in the service.
                        // This might be the same one as the activity, or a new one.

                        if (playlist.isSameAs(serviceList)) {
                            // Both playlists contain the same items; use the one from the service,
                            // which holds the current playback status.

                            playlist = serviceList;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // The adapter is pointed at the service's instance too, so the list
                            // view and the playlist field refer to one object.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // The playlist does not exist in the service yet
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent takes priority over auto-playing
                    // the first track. Both are consumed here so they run only once.
                    // Auto-play does not interrupt playback. It starts only if the service is
                    // stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist());
                    // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                    // plays and both flags are cleared; if the service was already playing,
                    // nothing plays but the flags are still cleared.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService is cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, the cache is first pointed at the shared cache
     * file, then asked to load and delete this activity's own cache file, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");

            final String cacheLoadFileName = "Shoutcastradio_1585269438_335200c33f_cache.dat";
            audioCacheService.requestLoadAndDelete(cacheLoadFileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheServiceHandle = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Runs the toggle below while started. Callers that stop it also set the label VISIBLE, so the
     * last toggle cannot leave it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    // Updates the progress numbers once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so it stops on its
        // own after a pause or stop; onStop removes any pending run from both views it may have
        // been posted on.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // Without a seek bar only the label is updated, and the next run is posted on the time
            // view, which setCurrentTime has just looked up.
            if (seekBar == null) {
                int currentPos = audioService.getPosition();
                // A position of -1 means none and is shown as "0:00".
                if (currentPos != -1) {
                    String positionDescription = TimeFormatter.format(currentPos);
                    setCurrentTime(positionDescription);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // With a seek bar, -1 also goes to setProgress; ProgressBar clamps it to its
                // minimum, so the bar shows the start.
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);

                    // Update the time label
                    String positionDescription = TimeFormatter.format(currentPos);
                    setCurrentTime(positionDescription);
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it can
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getAnalyticsEvent();
        String screenName = getActivityTitleForAnalytics();
        // The logged label is the fixed activity name, not the track.
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269438_335200c33f");
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position, so one menu can act on any
     * track without extra state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Group 6 (track info) is added only when the row has an item; otherwise the header
            // falls back to a generic title.
            menu.add(6/* group id */, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the feature switch and a phone radio; setRingtoneFromTrack also
        // refuses the ringtone type without telephony.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1/* group id */, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2/* group id */, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3/* group id */, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(4/* group id */, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Only downloadable, non-live items offer a cache action: group 19 deletes when the cache
        // already holds the uri, otherwise group 12 downloads. While the cache service is not
        // bound, the download entry is offered.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19/* group id */, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12/* group id */, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1585269438_335200c33f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Delegates to the shared static ParentChecker with this context and the fixed "material"
        // argument.
        return activityHelper.isReachable(this/* context */, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the system write-settings screen returns. The result code is not used;
     * canWriteSystemSettings is checked again, because the user can leave that screen without
     * granting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                // With the setting granted, the saved sound type and track continue to the
                // storage-permission step; both must still be set, since dismissing the earlier
                // dialog clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Request the pending file write permission,
                    // which is needed when the UI requests setting a ringtone.
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Denied: the pending request is dropped, so no later permission result acts on
                // it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; other ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        String event;
        String screenName;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service first, replacing whatever it
                // held, then starts the service with the play action at the list's current index,
                // or 0 when there is no list.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null /* URI */,
                        Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                event = getAnalyticsEvent();
                screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269438_335200c33f");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null /* URI */,
                        Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null /* URI */,
                        Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise only
            // the local cursor moves and the rows redraw, and a later Play starts from that
            // cursor.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null /* URI */,
                        Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                startService(prevIntent);

            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this/* context */, R.string.error_no_playlist,
                            Toast.LENGTH_LONG/* duration */).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null /* URI */,
                        Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                startService(nextIntent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this/* context */, R.string.error_no_playlist,
                            Toast.LENGTH_LONG/* duration */).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode mode = getPlaybackMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu; an id of -1 is not treated
     * as a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        String event;
        String screenName;
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants: system write-settings first, then storage.
                    // When write-settings is already allowed the flow starts at the storage step;
                    // otherwise the request code and track wait in the pending fields while the
                    // settings screen is open.
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONES_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONES_ITEM, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATIONS_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATIONS_ITEM, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_ALARMS_ITEM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARMS_ITEM, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text comes from describeTrack and is sent as plain text to
                            // whatever activity handles ACTION_SEND; the app-name wording applies
                            // when that text is empty.
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                trackDescription = getString(R.string.listening_to, appName);
                            }

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG/* duration */).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG/* duration */).show();
                    }
                }
                break;
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is parked in pendingTrackItem and the progress dialog is shown;
                        // onPrepareDialog for DIALOG_PROGRESS then starts the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download then play: the play request is wrapped in a PendingIntent
                        // handed to the cache service with the autoPlay flag. It carries the track
                        // index, player type 3, playlist id, the manager's name prefix, the title
                        // when non-empty, and a second PendingIntent that loads the saved playlist
                        // file.
                        int code = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY" /* action */,
                                null /* URI */, this/* context */, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1585269438_335200c33f_PlaylistManager.getNamePrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                        }

                        String playlistFileName = "Shoutcastradio_1585269438_335200c33f_playlist.json";
                        Intent loadIntent = Shoutcastradio_1585269438_335200c33f_PlaylistManager.createLoadIntent(this, playlistFileName);
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents whose intents match and share a request code are the same
                        // token, so distinct codes keep these two requests apart from each other
                        // and from earlier ones.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // uri, autoplay flag and play intent go in a DOWNLOAD intent through
                            // startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true/* autoPlay */, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null/* URI */, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }

                            event = getAnalyticsEvent();
                            screenName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269438_335200c33f");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download: autoplay is false, the call is direct when the cache
                        // service is bound, and a DOWNLOAD intent goes through startService
                        // otherwise.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null/* URI */, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);

                event = getAnalyticsEvent();
                screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269438_335200c33f");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Reached only when the service holds this playlist and the chosen row is its
                    // current track; a menu on any other row does nothing. Auto-play is switched
                    // off before the command.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null /* URI */,
                            Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null /* URI */,
                            Shoutcastradio_1585269438_335200c33f.this/* context */, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Stop and clear the playback progress
                boolean messagesQueued = false;
                // Stopping the current track also resets its saved progress to 0 in the cache; for
                // any other row only the progress is reset, which needs the cache service. Rows
                // are redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        messagesQueued = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        messagesQueued = true;
                    }

                    if (messagesQueued) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting goes directly to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null/* URI */, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its conditions led it to do nothing.
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and status state after recreation, takes
     * auto-play settings from the launching intent, and obtains the playlist either directly or
     * through the manager. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1585269438_335200c33f_activity_title);

        // The controls stub is inflated with the radio_controls layout; NO_ID as the inflated id
        // keeps the id given in that layout. If inflate returns null, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not set yet; any that the layout lacks stay null and get
        // no listener.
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

        // Lookup the recyclerview in activity layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relaying itself out.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this/* context */);
        }

        boolean needsLoad;
        // needsLoad becomes true when the track info dialog was showing or a lookup was in
        // progress; it turns the saved-playlist age limit passed below to 0.
        if (savedInstanceState != null) {
            needsLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needsLoad;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText puts the last title or message back on screen before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needsLoad = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play comes only from a fresh launch. Example: a first launch with AutoPlayTrack
            // 2 sets index 2 and autoPlayFirst true; a launch from the notification sets
            // autoPlayFirst false; a recreation after rotation sets index -1 and autoPlayFirst
            // false.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null) && (fromNotification == false);

        if (!Shoutcastradio_1585269438_335200c33f_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is not loading or expanding the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1585269438_335200c33f_track_types,
                    R.array.Shoutcastradio_1585269438_335200c33f_track_files);
            // Expandable lists go through the manager: refreshActionPending keeps the refresh
            // item, and the outcome is handled by PlaylistManagerReceiver as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                refreshActionPending = true;

                // Accept a saved playlist up to a day old, unless track info is pending
                long maxAgeMillis = (!showingTrackInfo && !needsLoad) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // We can directly create the playlist from the array of titles and files
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Name, source, modes and owner are set to the same values as in expandPlaylist,
                // so both paths build lists with the same identity fields.
                playlistExpander.name = "Shoutcastradio_1585269438_335200c33f/radio_playlist_115";
                playlistExpander = playlistExpander.fromResources(this/* context */,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_files,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_titles,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_descriptions,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate both playlist and audioService are still null, so getPlaybackMode
                // returns SEQUENTIAL here.
                playlistExpander.shuffleMode = getPlaybackMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();

            }
        } else {
            // The manager is already busy. Expandable status is recomputed only on a fresh start,
            // since a recreated activity restored it above, and the spinner is shown while an
            // expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_types,
                        R.array.Shoutcastradio_1585269438_335200c33f_track_files);
                refreshActionPending = playlistExpandable;
            }

            if (Shoutcastradio_1585269438_335200c33f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the ad frame and try to load the ad
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog discards
     * them, so content that changes per show belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The track info view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this/* context */).inflate(R.layout.audio_track_info, null/* root */);

                dialog = new android.support.v7.app.AlertDialog.Builder(this/* context */)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView/* v */)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // neither refilled nor saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;

                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this/* context */);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a lookup runs cancels the task, forgets the item and removes
                // the dialog, so the next show creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeping the share and refresh items only when their features
     * apply; refreshMenuItem is stored for showRefreshAction and hideRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share icon enabled the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner request made before the menu existed is replayed here. Without the refresh
        // item, refreshMenuItem is null and later spinner calls only update progressWhenReady.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // The refresh progress was requested before the menu item existed.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and addNavOptions true to the superclass variant.
        return super.onCreateOptionsMenu(inflater/* inflater */, menu/* menu */, true/* addNavOptions */);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad was not ready before, so try the load again.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup and drops the service reference; the bindings themselves
     * were released in onStop.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved first, since expansion rebuilds the list and
                // refreshPlaylistView then restores that position.
                saveListPosition();
                expandPlaylist();

                String event = getAnalyticsEvent();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585269438_335200c33f");
                handled = true;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text in the listening_to wording,
                // plus a space and the uri for a remote item; without a track in the service the
                // current list item is described; if both give nothing, the app name is used.
                // Example: now playing "Tune" on a remote item gives the listening_to text for
                // "Tune", a space, then the item's uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items change the mode without a toast and report unhandled, so the
            // superclass receives them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including all other ids, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and track state whenever the activity leaves the foreground.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Text for the track info dialog sections, filled by showTrackInfo, saved and restored across
     * recreation, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * For DIALOG_TRACK_INFO fills the fields from the trackInfo strings; for DIALOG_PROGRESS
     * starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are applied only while showingTrackInfo is true. Each optional section shows
            // its heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String newTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(newTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the text has height to
                        // scroll; trackInfoScrollY is the saved offset, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams are queried through StreamInfoTask only when isNewHtml reports the uri
            // as differing from lastHtml; otherwise the dialog gets TrackInfo2.empty() and shows
            // only title and description.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // The callback passes the stream result to showTrackInfo, which posts the
                        // UI work to handler.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {

                    // For files the callback ignores the task's result and passes null, so the
                    // dialog shows the item's title and description only.
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 trackInfo) {
                            showTrackInfo(audioItem, null);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // AssetManager.openFd throws IOException for a missing asset or one
                            // stored compressed; the failure clears the pending state and removes
                            // the progress dialog on a later handler turn.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed through a posted runnable,
                // after this callback returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * pendingTrackItem is the item whose info is being fetched and is saved in instance state;
     * pendingTask is the running lookup, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Restored from and saved to instance state under the "LastBad7Html" key, and compared with
     * item uris by isNewHtml.
     */
    volatile String lastHtml;

    /**
     * True only for a non-null value that differs from lastHtml. Example: with lastHtml null, any
     * non-null uri is new; a null uri never is.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastHtml)));
    }

    /**
     * Pending state is cleared at once, while the dialog swap is posted to handler, so it runs on
     * the main thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastInfo;
                    // With stream info, the title gains the song after a blank line, and the
                    // Shoutcast section lists status, current and unique listeners, peak, maximum
                    // and bitrate on separate lines. Example: station "Station" and song "Tune"
                    // give "Station", two line separators, then "Tune". Status 0 reads offline,
                    // any other value online.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcastInfo = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts scrolled to the top; showingTrackInfo must be set before
                    // showDialog because onPrepareDialog fills the fields only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission request for a sound type. The track comes from
     * pendingTrackIndex, since the callback only returns the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONES_ITEM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATIONS_ITEM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARMS_ITEM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every outcome, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped with an expandable list, AdManager is reset,
     * an EXPANDED list is expanded again, and a SAVED one is reloaded if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Shoutcastradio_1585269438_335200c33f_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS/* maxAgeMillis */);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a recreation for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * showingTrackInfo is true while the track info dialog is up; trackInfoScrollY holds its
     * scroll offset for restoring.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Saves what onCreate reads back, under the same keys, so the key names must stay in step with
     * that method.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll view could possibly be null
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Binds the services and registers the three receivers each time the activity becomes visible;
     * onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is pending; playTrack
        // also sets it when it binds.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START" /* action */,
                        null/* uri */, this/* context */, AudioService.class);
                // The START action and player type 3 go to the service in the binding intent;
                // BIND_AUTO_CREATE creates the service if it is not running.
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on each start while not connected; the result arrives in
        // audioCacheConnection.
        if (!audioCacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so none is
        // registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; with no service available it does nothing, and
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist before leaving, unless the manager is saving or expanding it.
            if (!Shoutcastradio_1585269438_335200c33f_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled; its loop checks isCancelled before each item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress updater may be queued on either view, so both are cleared of it.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes updatePlaybackUi write the title again after the next
        // start, since it only writes it when the view has not been looked up; seekBar is looked
        // up again by the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The refresh spinner is taken down when the activity stops.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A colour of -1 means no swatch: the controls background keeps its colour and
     * applyToolbarColor gets only the text colour, which in turn falls back to the theme when it
     * is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, and setRingtoneFromTrack passes only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. A titled item gets its non-empty artist, album and year
     * in parentheses, comma separated, and a remote item then adds a space and its uri; an
     * untitled item uses its uri alone. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples for title "T": artist "A", album "B", year "1999" give "T (A, B,
                // 1999)"; album and year only give "T (B, 1999)"; year only gives "T (1999)"; none
                // of them leaves "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title the non-empty uri is used; with neither, the description stays
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Applies the primary colour to the play, pause and stop icons and to the title and time text.
     * -1 takes the colour from the toolbar theme, and if that theme attribute is missing the
     * previous primaryColor is kept. secondaryColor is derived from the theme and the primary
     * colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this/* context */, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this/* context */, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Apply to individual views
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for the ringtone type; each failure shows a toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (!isStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this/* context */, text, Toast.LENGTH_LONG/* duration */).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(trackIndex)) {
                track = playlist.getItem(trackIndex);
            }

            if (track != null) {
                if (track.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String text = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this/* context */, text, Toast.LENGTH_LONG/* duration */).show();
                } else {
                    // Ringtones can only be set on devices with a telephony radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this/* context */, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG/* duration */).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this/* context */, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pause shows and play hides only when the caller says playing and the service holds this
     * playlist; otherwise play shows. Example: isPlaying true while the service holds another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list cursor, then starts the service on that row. Nothing is sent when the adapter
     * has no item at that position or no service is connected, though the cursor has already
     * moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null && audioService != null) {
            // The service receives the activity's playlist before the play intent, so the index
            // refers to this list; auto-play is switched off before the explicit request.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null /* URI */,
                    this/* context */, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(playIntent);

            // The title view is forgotten so updatePlaybackUi writes the new track's title. If the
            // connection is not up, binding with the play intent leads to onServiceConnected,
            // which refreshes the UI.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only up to maxAgeMillis old;
     * DateUtils.DAY_IN_MILLIS is 86,400,000. The result arrives in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        String filename = "Shoutcastradio_1585269438_335200c33f_playlist.json";

        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.LOAD",
                null/* uri */, this, Shoutcastradio_1585269438_335200c33f_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra(
                "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager through its static setPlaylist with a playlist carrying this screen's
     * name, source, modes and owner, then asks it to fill it from the four resource arrays. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.EXPAND",
                null/* uri */, getApplicationContext(), Shoutcastradio_1585269438_335200c33f_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Shoutcastradio_1585269438_335200c33f/radio_playlist_115";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        Shoutcastradio_1585269438_335200c33f_PlaylistManager.setPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1585269438_335200c33f_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1585269438_335200c33f_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1585269438_335200c33f_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1585269438_335200c33f_track_types);

        String filename = "Shoutcastradio_1585269438_335200c33f_playlist.json";
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        // Because SAVE_AFTER_EXPANDING is true, the receiver's EXPANDED branch does not save
        // again.
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    // Keeps the current item and playback state of the service's playlist when a new playlist arrives.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Three cases: no service playlist, so the new list is simply handed over; a service list
        // that matches the activity's playlist field, where only the state is copied; or a service
        // list with the same items as the new one, where the current index is aligned too. Both
        // callers assign playlist first, so that field is the new list itself. A service list
        // fitting neither case returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item is the one the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: the service plays uri U, found at index 4
                    // of the new list, so index 4 becomes current. Not found leaves -1 and no
                    // index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, which the service then
                // holds.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ---- Playlist recyclerView methods

    private void refreshPlaylistView() {
        // Attaches the adapter on first use or swaps its playlist, restores the saved scroll
        // position, then consumes a pending auto-play if a service is connected. Without a service
        // the flags stay for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this/* activity */, this/* itemClickListener */, this/* contextMenuListener */,
                    playlist, R.layout.audio_list_row_shoutcastradio_1585269438_335200c33f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Same rules as onServiceConnected: an explicit index wins over autoPlayFirst, and
                // either plays only if the service is stopped or paused on another list. Both
                // flags are cleared afterwards, even when nothing played.
                if (autoPlayTrackIndex >= 0) {
                    // There is an auto play parameter from the notification
                    boolean playingThisEpisode = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !playingThisEpisode)) {
                        // Start playing if the service is stopped,
                        // or paused on another playlist.
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirst) {
                    boolean playingThisEpisode = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            (audioService.isPaused() && !playingThisEpisode)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    // ---- App preferences methods

    private SharedPreferences getAppPreferences() {
        // The app-wide preference file holding shuffle and repeat modes; MODE_PRIVATE keeps it to
        // this app.
        return getSharedPreferences(PREF_APP_PREFS, MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the activity's playlist, then from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then commits it to preferences synchronously by name; mode must be non-null because
     * mode.name() is called.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told first, then the activity's list, then the
     * preference, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        setRepeatModePref(mode.name());

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this/* context */, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatModePref(String modeName) {
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, modeName);
                editor.commit();
            }
        }
    }

    // ---- Restoring list position methods

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or to row 0 when none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, for an empty list or no fully visible row, is saved as 0. The playlist's
     * playback state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position;

            // Use complete visibility, so that when restoring we don't
            // get a cut-off list item
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // ----

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected, the activity has a playlist, and the service's
        // playlist has the same items by isSameAs.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) == true);
    }

    private void updatePlaybackUi() {
        // Refreshes controls only when the service holds this playlist. With a loaded track the
        // time label is set, the title is written if the title view is not yet looked up, and the
        // once-a-second updater restarts while playing; with no track the label shows "0:00". The
        // buttons are updated in both cases.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                String zero = "0:00";
                String positionDescription = (currentPos != -1) ? TimeFormatter.format(currentPos) : zero;
                setCurrentTime(positionDescription);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps at most one updater pending on this view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time label lazily; a missing view is skipped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check, so the text is kept in saved state even when
     * the title view is absent.
     */
    private void setTrackTitle(String songTitle) {
        statusText = songTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(songTitle);
        }

    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions write-settings is granted
     * at install, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the path the service
     * returns for it exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Second step of the sound-setting flow: storage permission. Pending fields are set first so
     * the result callback knows the type and track. If already granted, the sound is set at once
     * and the pending fields cleared; otherwise a rationale dialog or the system request follows.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this/* context */, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, an explanation dialog appears first: OK requests
            // the permission with pendingRequestCode, while Cancel, dismissal or any other button
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1585269438_335200c33f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No need to explain the permission before asking
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted.
            switch (requestCode) {
                case REQUEST_RINGTONES_ITEM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATIONS_ITEM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARMS_ITEM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when writing system settings is not allowed: an explanation dialog whose OK opens
     * the write-settings screen for this app with REQUEST_WRITE_SETTINGS, continued in
     * onActivityResult. Cancel, dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev278432.app473381");
                        intent.setData(packageUri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this/* context */)
                .setMessage(message/* message */)
                .setPositiveButton(android.R.string.ok, listener/* onClickListener */)
                .setNegativeButton(android.R.string.cancel, listener/* onClickListener */)
                .setOnCancelListener(cancelListener/* onCancelListener */)
                .create()
                .show();
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps in the progress action view if the refresh item exists; otherwise records the request
     * so onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Hands the current list to the manager through its static setter, then asks it to save to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269438_335200c33f.PlaylistManager.action.SAVE",
                null/* uri */, this, Shoutcastradio_1585269438_335200c33f_PlaylistManager.class);

        String filename = "Shoutcastradio_1585269438_335200c33f_playlist.json";
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        Shoutcastradio_1585269438_335200c33f_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Background pass that reconciles cache records with files on disk and with what the service
     * is playing. activity must be set before execute, since doInBackground reads through it
     * without a null check. Returns true when any record changed, so onPostExecute redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Shoutcastradio_1585269438_335200c33f activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Queued items are downloaded only when NetworkState reports online.
                boolean autoDownloadEnabled = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds a different list, the current track is
                    // AudioItem.empty(), so no row here counts as playing.
                    AudioItem currentTrack = (playlistsMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int n = 0; n < trackCount; ++n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem == null) {
                            continue;
                        }

                        String episodeUrl = audioItem.uri;
                        boolean isPlayingThisEpisode = audioItem.isSameAs(currentTrack);

                        // Records marked cached whose file is gone lose the flag; records in
                        // DOWNLOADED state without the flag get it back when the file exists, or
                        // drop to NONE when it does not. Example: state DOWNLOADED, flag false,
                        // file present: the flag is set true and result becomes true.
                        if (activity.audioCacheService.isDownloaded(episodeUrl) == true) {

                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(episodeUrl);
                            // If a file marked downloaded is gone, the downloaded flag is
                            // cleared.
                            if (cacheInfo.cached) {
                                boolean fileExists = activity.cachedFileExists(cacheInfo.fileName);
                                if (fileExists == false) {
                                    activity.audioCacheService.setItemFlag(episodeUrl, false);
                                    result = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.cachedFileExists(cacheInfo.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(episodeUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState itemStatus = cacheInfo.state;
                            if (autoDownloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING) {
                                if (!playlistsMatch || !isPlayingThisEpisode) {
                                    activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's record becomes STREAMING or PLAYING while the
                        // service plays, or PAUSED while it is paused; a stopped service leaves it
                        // unchanged.
                        if (playlistsMatch && isPlayingThisEpisode) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only fix items whose cached file is missing.
                    int trackCount = activity.playlist.size();
                    for (int n = 0; n < trackCount; ++n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem == null) {
                            continue;
                        }

                        String episodeUrl = audioItem.uri;

                        if (activity.audioCacheService.isDownloaded(episodeUrl) == true) {

                            CacheItem cacheInfo = activity.audioCacheService.getCacheItem(episodeUrl);
                            if (cacheInfo.cached) {
                                boolean fileExists = activity.cachedFileExists(cacheInfo.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(episodeUrl, false);
                                    result = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.cachedFileExists(cacheInfo.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(episodeUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(episodeUrl, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the pass finished without being cancelled and changed at
            // least one record.
            if (!isCancelled() && result == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
