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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as the click listener for the transport buttons and as both PlaylistAdapter callbacks
 * (row tap and row context menu), which is why updateListAdapter passes the activity to the
 * adapter three times.
 */
public class Radio100626 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.ItemContextListener {

    /**
     * Keys of the Bundle entries written in onSaveInstanceState and read back in onCreate. A key
     * changed on only one side silently loses that value after recreation, because the getters
     * fall back to null, false or 0.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Context menu group IDs. onContextItemSelected switches on the group ID, while the item ID
     * carries the playlist index of the row. Every group value here and in the next block must
     * stay distinct, or two menu entries would run the same case.
     */
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_ADD_TO_CACHE = 12;
    private static final int CONTEXTMENU_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_FROM_CACHE = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_RESET = 18;
    private static final int CONTEXTMENU_DELETE_FROM_CACHE = 19;

    /**
     * Group IDs of the second block of menu entries; they share the same switch as the block
     * above, so no value may overlap it.
     */
    private static final int CONTEXTMENU_RINGTONE = 1;
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACKINFO = 6;

    /**
     * The values 1 to 3 serve both as runtime permission request codes and as the selector in the
     * switches of checkPermissionAndSetRingtone and onRequestPermissionsResult, so each one ties a
     * prompt result to one ringtone type. The value 50 is the request code for the system
     * write-settings screen, and it must differ from 1 to 3 so that onActivityResult can recognise
     * it.
     */
    private final static int SELECT_RINGTONE_PERMISSION_REQUEST = 1;
    private final static int SELECT_NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int SELECT_ALARM_PERMISSION_REQUEST = 3;
    private static final int MODIFY_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * IDs for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A URI compared by isNewHtml to decide whether a live stream's info should be fetched again;
     * saved and restored under STATE_LAST_BAD7_HTML.
     */
    volatile String lastHtml;
    /**
     * Track info texts are filled by setTrackInfo, rendered by onPrepareDialog and saved across
     * recreation, so a rotated info dialog shows the same content without another fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Both fields are -1 when no ringtone request is in progress. They are set at the start of
     * each permission flow and reset to -1 on every way the flow can end: success, denial, a
     * dialog cancel or a refused settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * bindRequested keeps onStart and playTrack from calling bindService a second time while the
     * first connection is still pending. onStop resets both this field and bindRequested after it
     * unbinds.
     */
    private boolean serviceBound = false;

    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    private boolean bindRequested = false;

    private AudioCacheService cacheService;

    private String statusText;
    private boolean blinkOn = false;
    /**
     * The value -1 means the app name resource has not been looked up yet; onCreate resolves it
     * once and the share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    private final Handler handler = new Handler();

    /**
     * These flags gate both the building of the context menu and the handlers in
     * onContextItemSelected, so a menu entry cannot act while its flag is off. With the values set
     * here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * The callback receives the service through ServiceBinder's serviceRef and then reconciles the
     * playlist between the activity and the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi needs audioService to be assigned first; it does nothing unless the
            // service holds this list.
            updatePlaybackUi();
            if (audioService != null) {
                // A track that is already paused when the activity connects gets the same blinking
                // time display that the Paused broadcast would start.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // If the service has no list, it receives this one. If it already holds an equal list
            // (isSameAs), the activity adopts the service's object so that the current index and
            // playback state match what is playing, and the adapter is pointed at it. A different
            // list is left alone so that its playback keeps going.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The player type value 3 is the same value this activity sends as the
                    // PLAYER_TYPE extra everywhere else.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        // Replace our list with the service list
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit track from the launching intent wins over the default auto-play of
                // track 0, and both flags are cleared so that later reconnects do not restart
                // playback. As in updateListAdapter, auto-play does not interrupt active playback.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioHolder connectionHolder;

    /**
     * Connection to the cache service, which the context menu and CacheSyncTask call directly
     * while it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The two calls are made in this order, naming the shared cache file and then the
            // per-activity file, each time the cache service connects.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio100626_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHolder = null;
        }
    };

    /**
     * Each run toggles currentTimeView between visible and invisible and flips blinkOn only when
     * the view exists. startBlinking runs it while paused, and stopBlinking makes the view visible
     * again so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new
    Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    }
    );

    /**
     * Reads the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends on its own after a pause or
     * stop. A position of -1 means the service has none, and the time then reads 0:00. The
     * runnable is posted on either the seek bar or the time view, which is why onStop removes it
     * from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(pos);
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String time = TimeFormatter.format(pos);
                        setCurrentTime(time);
                    } else {
                        String time = "0:00";
                        setCurrentTime(time);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play, pause and stop are sent as start-service intents that use the service's own action
     * strings. Play first hands the service this playlist and the current index, so pressing play
     * always plays this list even if another one was active.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index falls back to 0.
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100626");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous is delegated to it. Otherwise only
                // the list's current index moves back and the rows are redrawn; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service handles next for its own list, and otherwise
                // the index advances locally with AdvanceMode.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS to OFF. With
                // no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Completes the storage permission step of the ringtone flow. The request code chooses the
     * ringtone type, and pendingTrackIndex, saved before the prompt, supplies the row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SELECT_RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SELECT_NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SELECT_ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass, so a stale
        // index can never be reused by a later prompt.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager are registered through this
        // manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100626_activity_title);

        // The placeholder is replaced by the radio control layout. NO_ID leaves the inflated
        // layout's own ID in place instead of overriding it, and if inflation yields nothing the
        // stub is hidden.
        ViewStub vsTemp = (ViewStub) findViewById(R.id.music_controls);
        if (vsTemp != null) {
            vsTemp.setLayoutResource(R.layout.radio_controls);
            vsTemp.setInflatedId(android.view.View.NO_ID);
            if (vsTemp.inflate() == null) {
                vsTemp.setVisibility(View.GONE);
            }
        }

        // The buttons may already be set, or may be missing from the layout, so each one is looked
        // up only when null and wired only when found.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve RecyclerView performance
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // showingInfo is true when a track info dialog was open or a fetch was pending. It later
        // forces the playlist load to accept only a fresh file (max age 0) instead of one up to a
        // day old.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read from the launching intent only on a fresh start; after
            // recreation it is -1, so a rotation never replays the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the playlist manager is not already at work, an expandable playlist is loaded
        // through it and a plain one is built here from the four resource arrays and attached at
        // once. When the manager is active, only the flags are recomputed on a fresh start, and
        // the refresh spinner is resumed if an expansion is under way.
        if (!Radio100626_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio100626_track_types, R.array.Radio100626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age of the saved
                // playlist file to accept; 0 is passed when an info dialog is being restored.
                requestPlaylistLoad((!showingTrackInfo && !showingInfo) ? (24 * 60 * 60 * 1000) : 0);
            } else {
                // The builder's name, source, modes and owner class are the same values
                // expandPlaylist sets, so both routes produce playlists that compare alike.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio100626/radio_playlist_61";
                builder = builder.fromResources(this, R.array.Radio100626_track_files,
                    R.array.Radio100626_track_titles, R.array.Radio100626_track_descriptions,
                    R.array.Radio100626_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio100626_track_types, R.array.Radio100626_track_files);
            }
            if (Radio100626_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 makes applyTintColor use the toolbar theme's primary color until onToolbarSwatchReady
        // provides one.
        applyTintColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100626_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed, the flow goes on
     * to the storage permission step with the saved code and row; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MODIFY_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the toolbar or removed according to shareVisible. The refresh
     * item is kept only for expandable playlists, and its reference is stored so the spinner can
     * be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady is set when an expansion started before this menu existed;
            // the spinner is attached now that the item can be found.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The runtime write-settings check exists only from Android M; earlier versions have no such
     * per-app switch, so the method returns true for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the three RingtoneManager types are accepted, and every caller in this activity passes
     * one of them; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int msg;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(msg);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * trackIndex is a playlist index. Live streams cannot be used, and a ringtone needs
     * telephony; the file work runs in SetRingtoneService.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        // Each failed precondition (no external storage, no playlist, an invalid index, a live
        // stream, or a ringtone requested without telephony) ends with a toast instead of starting
        // the service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService; its
                        // result and error broadcasts are received by SetRingtoneReceiver while
                        // the activity is started.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * The pending fields are stored first, because both asynchronous routes (the rationale dialog
     * and the system prompt) finish in callbacks that read them. When the permission is already
     * held, the matching type is applied at once and the fields are cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission
                // is requested again once the user has seen it.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio100626.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {

                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case SELECT_RINGTONE_PERMISSION_REQUEST: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SELECT_NOTIFICATION_PERMISSION_REQUEST: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SELECT_ALARM_PERMISSION_REQUEST: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First link of the chain write-settings screen, onActivityResult,
     * checkPermissionAndSetRingtone, storage prompt, setRingtoneOfType. The pending fields hold
     * the request across these steps.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsPermissionIntent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page of this app itself.
                            settingsPermissionIntent.setData(
                                Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(settingsPermissionIntent, MODIFY_SETTINGS_PERMISSION_REQUEST);
                            // Now, wait for onActivityResult()
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside tap reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so quickly repeated mode changes replace the visible message instead of
     * queueing several. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode is written to the activity's list and to the service's list, because they can be
     * different objects, and is stored under PLAYLIST_MODE as the enum name. commit writes
     * synchronously. getPlaylistMode reads from the lists, not from this preference.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its own setter before the local list is updated, and
     * the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The item ID is the playlist index of the long-pressed row and the group ID selects the
     * action. An ID of -1 goes to the superclass without reaching this switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the pending item is recorded here; the fetch itself begins in onPrepareDialog
            // when the progress dialog is prepared.
            case CONTEXTMENU_TRACKINFO: {
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(itemId);
                    if (curItem != null) {
                        pendingTrackInfoItem = curItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Each of the three sound types first needs the write-settings permission and then the
            // storage permission; the flags are checked again so that a disabled entry cannot act.
            case CONTEXTMENU_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(SELECT_RINGTONE_PERMISSION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SELECT_RINGTONE_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            }
            case CONTEXTMENU_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(SELECT_NOTIFICATION_PERMISSION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SELECT_NOTIFICATION_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            }
            case CONTEXTMENU_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(SELECT_ALARM_PERMISSION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(SELECT_ALARM_PERMISSION_REQUEST, itemId);
                    }
                }
                break;
            }
            case CONTEXTMENU_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String label = buildTrackLabel(selectedItem);
                            // buildTrackLabel already wraps its text in listening_to; the app-name
                            // text is used only when that result is empty.
                            String track = (label.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Builds a PLAY intent for AudioService with the index, playlist ID, manager prefix,
            // optional title and a PendingIntent that reloads the playlist file. That intent is
            // wrapped in another PendingIntent that the cache service fires once the download
            // completes. Each PendingIntent gets its own code from RequestCodes.next(), so they
            // are not matched with and replaced by earlier ones.
            case CONTEXTMENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        // Intent that starts playback once the download has finished
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100626_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio100626_PlaylistManager.getLoadIntent(this,
                            "Radio100626_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio100626");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
            }
            // Live streams are skipped. Without a bound cache service, the download is requested
            // by intent with AUTOPLAY false.
            case CONTEXTMENU_ADD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXTMENU_REMOVE_FROM_CACHE: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXTMENU_PLAY:
            case CONTEXTMENU_PLAY_FROM_CACHE: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio100626");
                break;
            }
            // Pause and stop act only when the row is the current item of the list the service
            // holds, so a long press on another row cannot stop unrelated playback.
            case CONTEXTMENU_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXTMENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the track now loaded, playback is stopped and its saved progress is set to 0.
            // For any other track only the progress is reset, and only while the cache service is
            // bound. The rows are redrawn only when something changed.
            case CONTEXTMENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Show the changes we made
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to a bound cache service, or otherwise through a DELETE
            // intent.
            case CONTEXTMENU_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                // If we didn't handle the item, do what MivorioActivity does
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio100626");
    }

    /**
     * Each entry carries the row index as its item ID. Whether the row offers download or delete
     * from cache depends on the cache state when the menu is built; with the cache service
     * unbound, download is always offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemId)) {
            return;
        }
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(CONTEXTMENU_TRACKINFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // WIFI devices may not have a Ringtone Manager
            if (hasTelephony()) {
                menu.add(CONTEXTMENU_RINGTONE, itemId, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(CONTEXTMENU_NOTIFICATION, itemId, Menu.NONE,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXTMENU_ALARM, itemId, Menu.NONE,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXTMENU_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(CONTEXTMENU_DELETE_FROM_CACHE, itemId, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(CONTEXTMENU_ADD_TO_CACHE, itemId, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Creates the adapter only once and later just swaps its list, then restores the saved scroll
     * position. After that it consumes the auto-play flags the same way the service callback does,
     * so whichever of the two runs last with both a playlist and a service present starts
     * playback.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio100626));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            // updateListAdapter will be called again from the service callback or from PLM receiver
            return;
        }
        // An explicit track wins over auto-play of track 0. Example: with the service stopped,
        // autoPlayPending true and autoPlayTrack -1, track 0 plays and the pending flag is
        // cleared, so later calls return early.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode of this list, else of the service's list, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * The first fully visible row saved by saveListPosition is scrolled into view, or row 0 when
     * nothing has been saved.
     */
    private void restoreListPosition() {
        int visibleRow = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            visibleRow = prefs.getInt("listIndex", visibleRow);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleRow);
            }
        }
    }

    /**
     * NO_POSITION, which occurs with an empty list or when no row is fully visible, is saved as 0.
     * The playback state name and current index are stored beside it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleRow == RecyclerView.NO_POSITION) {
                visibleRow = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means only that the service holds a list equal to ours by isSameAs, whatever its playback
     * state; the receivers and UI updates use this to ignore another playlist's playback.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(serviceList);
        }
        return isPlaying;
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Restore in case blinker was off when it was stopped
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up on first use, because onStop clears the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The checks short-circuit, so getFilePath is never called with a null or empty name or while
     * the cache service is unbound.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: title "Song", album "A", empty year, artist "B" gives "Song (A, B)"; with a remote
     * item a space and its URI follow. With no title the URI alone is used. The result always
     * passes through the listening_to format, even when the label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                label = title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                int albumLen = (album != null) ? album.length() : 0;
                int yearLen = (year != null) ? year.length() : 0;
                int artistLen = (artist != null) ? artist.length() : 0;
                boolean hasAlbum = ((album != null) && (albumLen > 0));
                boolean hasYear = ((year != null) && (yearLen > 0));
                boolean hasArtist = ((artist != null) && (artistLen > 0));
                if (hasAlbum || hasYear || hasArtist) {
                    // Automatically frame this in parentheses
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", ";
                            label += year;
                            if (hasArtist) {
                                label += ", ";
                                label += artist;
                            }
                        } else {
                            if (hasArtist) {
                                label += ", ";
                                label += artist;
                            }
                        }
                    } else {
                        if (hasYear) {
                            label += year;
                            if (hasArtist) {
                                label += ", ";
                                label += artist;
                            }
                        } else {
                            if (hasArtist) {
                                label += artist;
                            }
                        }
                    }
                    label += ")";
                }
                if (item.isRemote()) {
                    // Automatically prepend a space
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String file = item.uri;
                if ((file != null) && (file.length() > 0)) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * The local current index is set first, so the row highlight follows even when nothing plays.
     * Playback starts only when the adapter yields an item and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Need to update our service Playlist object
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Prevent bind from bringing up old title - wait for updated title
            trackTitleView = null;
            // Binding with the play intent lets the connection callback refresh the UI once the
            // service is available.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved in the Bundle and
     * seen by the Stopped and now-playing checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMs.
     * PlaylistManagerReceiver handles the loaded and not-loaded answers, and not-loaded leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.action.LOAD",
            null, this, Radio100626_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
            "Radio100626_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(serviceIntent);
    }

    /**
     * The manager receives a bare playlist with the same name and settings as in onCreate through
     * its static setter, plus the resource array IDs to expand it from, and is told to save the
     * file afterwards. The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio100626_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio100626/radio_playlist_61";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100626_PlaylistManager.setPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio100626_track_files);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio100626_track_titles);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio100626_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio100626_track_types);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
            "Radio100626_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Returns false for null and for a value equal to the stored lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * TrackInfo2.empty() is compared by reference. With stream info, the title gains two line
     * breaks and the song title, and the shoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always cleared, so those dialog
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast = "";
        if ((info != null) && (info != TrackInfo2.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcast = getString(
                (info.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += nl;
            shoutcast += getString(
                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += nl;
            shoutcast += getString(
                R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += nl;
            shoutcast += getString(
                R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += nl;
            shoutcast += getString(
                R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once, so a save after this point does not restart
     * the fetch. The dialog work is posted to the handler to run on the main thread. The progress
     * dialog is removed rather than dismissed, so the next request builds a fresh one, and the
     * scroll position starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The framework calls this once per ID and keeps the dialog until removeDialog. Cancelling the
     * progress dialog also cancels a running fetch and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * A non-null pendingTrackInfoItem marks a fetch in progress; it is saved as a Parcelable, so
     * after recreation the restored progress dialog restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Runs on every showDialog, including the framework's re-show after recreation. For the info
     * dialog, each section (artist, album, year, shoutcast, description) shows its heading, rule
     * and text only when its text is non-empty, and hides all three otherwise. The albumHeading,
     * albumLine and titleView variables are reused for every section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View albumLine = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.year_heading);
                    albumLine = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    albumLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    albumHeading = trackInfoView.findViewById(R.id.description_heading);
                    albumLine = trackInfoView.findViewById(R.id.description_line);
                    titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoDescription);
                            titleView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after a
                            // rotation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses a fetcher by item type: a live stream uses StreamInfoTask on its URI, an
            // asset uses AssetInfoTask on an opened descriptor, and anything else uses
            // RemoteInfoTask. Every task reports back through showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        // An unchanged stream URI skips the network and shows only the item's
                        // title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor descriptor = null;
                        String uri = item.uri;
                        try {
                            String assetPath = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open the asset
                            // "music/a.mp3"; an empty or missing folder opens the URI as it is.
                            if ((assetPath != null) && !"".equals(assetPath)) {
                                uri = assetPath + "/" + uri;
                            }
                            descriptor = getAssets().openFd(uri);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                        task.execute(new AssetFileDescriptor[] {descriptor});
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No pending item, for example a progress dialog restored after its fetch already
                // ended, so the dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding and receiver removal happen in onStop; here a running fetch is cancelled, the
     * service reference dropped and the blinker stopped so nothing touches the destroyed views.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Repeat items fall through to the superclass when there is no playlist. The share item
     * prefers the service's now-playing text, then the local current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch  (itemId) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio100626");
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleLine = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if ((titleLine != null) && (titleLine.length() > 0) &&
                        !titleLine.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleLine);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items get their URI appended so the shared text points at the stream.
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // No current track so just put something in the box
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            default: {
                // The item wasn't one the activity handled so let the superclass handle it.
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The scroll position is saved here, so it survives both recreation and leaving the
        // screen.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, and a
     * SAVED status reloads the file if it is at most one day (86,400,000 ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio100626_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise the
     * key is not written and onCreate's getInt returns 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Each binding and receiver registration is guarded by a flag or null check, so a repeated
     * onStart without onStop cannot register twice. updatePlaybackUi does nothing here until the
     * service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Only cacheBound guards this call, so until the connection arrives every onStart issues
        // another bind.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is busy. Both bindings and all three receivers are
     * released, the progress loop is removed from both views it may be posted on, and the cached
     * seek bar and title views are dropped so they are looked up again. The spinner is cleared
     * along with its pending flag.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio100626_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the ringtone result and error broadcasts of SetRingtoneService; both branches are
     * empty, so neither leads to any UI change.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Brings the given playlist in line with the one the service is playing and
     * hands it to the service.
     */
    private void mergeServicePlaylist(Playlist list) {
        if ((audioService != null) && (list != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this very object only its playback state is
                // copied. A different list that is not isSameAs returns at once without handing
                // anything to the service.
                if (serviceList != list) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    int position = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is searched in the new list by equality and then
                    // by URI, so a reordered list still marks the right row.
                    if ((position == -1) || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            // Find matching item in list
                            position = list.indexOf(curItem);
                            if (position == -1) {
                                position = list.indexOfUri(curItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (list.isValidIndex(position)) {
                        list.setCurrentIndex(position);
                    }
                }
                list.playbackState = audioService.getState();
            }
            // Reached when the service has no list or holds a matching one, so the service always
            // ends up with the newly built list object.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's answers. On load, wasPlaying is computed before the playlist is
     * replaced and is true when the service has no list or holds one equal to the old list. The
     * new list gets repeat OFF and the shuffle mode read from the old list, is merged with the
     * service, rebound to the adapter, saved and handed to the service, and then the UI and
     * blinking are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = false;
            if ("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                wasPlaying = audioService != null &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist list = Radio100626_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    updateListAdapter();
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as on load but without saving, because expandPlaylist already
                // asked the manager to save. The spinner stops even when no list arrived.
                wasPlaying = audioService != null &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist list = Radio100626_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    updateListAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No response required
            } else if ("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = (statusString != null)
                    ? PlaylistStatus.valueOf(statusString)
                    : null;
                if (status != null) {
                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this list, so another screen's
            // playback never changes this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(stateName);
                switch (mediaState) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the time is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Need to clear the status line
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        String noTrack = getString(R.string.no_track);
                        // The title is cleared only when it holds real text; a null or no_track
                        // status line is left as it is.
                        if ((statusText != null) && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the once-per-second progress loop.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // This line renders the list item pointers correctly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int start = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(start));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    String noTrack = getString(R.string.no_track);
                    if ((statusText != null) && !statusText.equals(noTrack)) {
                        // Keep the status line cleared after playback stops
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Removes the spinner and clears the pending flag, so onCreateOptionsMenu does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Attaches the spinner when the menu item exists; otherwise only records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when the state of the player has changed so change information
     * such as Play button visibility is reflected on screen.
     */
    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this list; in all other cases
        // play is shown.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * View references are looked up on first use by the setters, and onStop clears the seek bar
     * and title references so they are found again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Default tint, replaced by applyTintColor during onCreate and when the toolbar swatch
     * arrives.
     */
    private int tintColor = 0xdfffffff;

    private Toast toast;
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced whenever the manager delivers a list; after a service connection it may be the same
     * object the service holds.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean retainingInstance;
    /**
     * Set in onCreate and cleared by the first auto-play attempt that finds both the playlist and
     * the service present.
     */
    private boolean autoPlayPending;

    /**
     * Does nothing unless the service holds this list. The title is taken from the service only
     * when the view reference was cleared, as playTrack and onStop do. The progress loop is
     * removed before it is posted, so only one loop is ever pending on the time view.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String time = TimeFormatter.format(currentPosition);
                    setCurrentTime(time);
                } else {
                    String duration = "0:00";
                    setCurrentTime(duration);
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Keep the position display updating while playing
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                String time = "0:00";
                setCurrentTime(time);
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service writes this list to the named file.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio100626.PlaylistManager.action.SAVE", null,
            Radio100626.this, Radio100626_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
            "Radio100626_playlist.json");
        Radio100626_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout through the MivorioActivity content hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set from Playlist.isExpandable on the track type and file arrays, or restored from the
     * Bundle; it decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    private int highlightColor = 0xdfffffff;
    private boolean needRefreshAction;
    /**
     * -1 means no explicit track requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int iconTintColor) {
        // -1 means no color; the controls background keeps its color, but the tint is still
        // applied.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(iconTintColor);
    }

    /**
     * -1 selects the toolbar theme's primary color. If no theme attribute is found, the previous
     * tint stays. highlightColor is derived from the theme's secondary color with the tint as
     * fallback argument. The tint is applied to the three buttons and both text views.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        this.highlightColor = this.tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Radio100626 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean canDownload = NetworkState.isOnline();
                // With the audio service present, each cached item has its flag brought in line
                // with its file, queued items are downloaded when online, stale playing or
                // streaming states are reset to STOPPED, and the current item gets STREAMING,
                // PLAYING or PAUSED. The loop stops as soon as the task is cancelled.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used as the comparison
                    // target, and the status updates for the current item below require sameList
                    // anyway.
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Example: the flag says cached but storage is unmounted or
                                    // the file is gone, so the flag is cleared.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag checks run; the continue
                    // statements skip items that need no change, so changed stays accurate.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
