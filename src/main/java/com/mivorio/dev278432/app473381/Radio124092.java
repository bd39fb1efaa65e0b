package com.mivorio.dev278432.app473381;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

/**
 * The three interfaces route all input here: View.OnClickListener takes the transport buttons
 * wired in onCreate, TrackClickListener delivers row taps to onItemClick, and ItemContextListener
 * lets the adapter ask onCreateItemContextMenu to fill a row's long-press menu, whose choices come
 * back through onContextItemSelected.
 */
public class Radio124092 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady, painted behind
     * the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it as "StatusText" and onCreate can show it again; the Stopped
     * handler and NOW_PLAYING_TEXT_CHANGED compare it with the no_track string.
     */
    private String statusText;
    /**
     * Filled from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so
     * after onStop unbinds it can still point at the service while isServiceBound is false.
     */
    private AudioService audioService;
    private Radio124092.AudioServiceReceiver audioServiceReceiver;
    private boolean isCacheServiceBound;
    /**
     * Set by cacheServiceConnection; the context-menu download and delete actions fall back to
     * starting AudioCacheService with an explicit intent while this is null.
     */
    private AudioCacheService cacheService;
    private Radio124092.SetRingtoneReceiver ringtoneReceiver;
    private Radio124092.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its background pass reaches this screen's playlist and
     * services through its own activity field.
     */
    private Radio124092.CacheSyncTask cacheTask;
    /**
     * Inflated anew in onCreateDialog for dialog 2, then read by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, reset to 0 for each newly fetched track and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of info dialog 2; they are written on the main
     * thread just before showDialog(2) and carried across recreation under matching "TrackInfo..."
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; onPrepareDialog(3) reads it to
     * pick a task, and it is cleared when the fetch ends, is cancelled or the activity is
     * destroyed. Saved as "GettingTrackInfo", a non-null value makes onCreate treat the next
     * playlist load like a pending info request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown with empty info at once instead of
     * starting a StreamInfoTask; it is saved and restored under "LastBad7Html".
     */
    volatile String lastFailedHtml;
    /**
     * True when Playlist.isExpandable says the track resources go through
     * Radio124092_PlaylistManager; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification, and cleared
     * by whichever of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and
     * a service.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before onCreateOptionsMenu runs or when the refresh action is
     * removed; the spinner helpers leave the menu alone while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then, and it is saved as "StartProgressWhenActionReady" so a recreation during expansion
     * keeps the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from the expandability checks in
     * onCreate and saved as "NeedRefreshAction".
     */
    private boolean needsRefreshAction;
    /**
     * True while info dialog 2 is on screen or about to be; the dialog's OK and cancel handlers
     * clear it, and a saved true value affects the max age chosen in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it is replaced by the service's own instance when the two are
     * isSameAs, so index and state changes made through the service are seen here on the same
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioHolder activeConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo; used for the
     * fallback share text.
     */
    int appNameId;
    /**
     * Pending sound request while permissions are sought: 1 ringtone, 2 notification, 3 alarm, -1
     * none. The same value doubles as the storage permission request code, which is how
     * onRequestPermissionsResult tells the three apart.
     */
    private int pendingSoundType;
    /**
     * Playlist position for the pending sound request, -1 when none; onActivityResult resumes only
     * when both pending fields are set.
     */
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Colour applied by applyToolbarColor to the control icons and texts; it keeps its previous
     * value when the theme lookup finds nothing.
     */
    private int themeColor;
    private int themeAccentColor;
    /**
     * isServiceBound tracks a live binding to AudioService and isBindingService a bind call
     * already made; onStart binds only when both are false so repeated starts do not stack
     * bindings.
     */
    private boolean isServiceBound;
    private boolean isBindingService;
    /**
     * Context-menu sound flags, each false from the constructor; the ringtone, notification and
     * alarm entries are added, and their selections acted on, only when the matching flag is true.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    /**
     * canShare adds the Share row action; showShareOption keeps the toolbar share item, which
     * onCreateOptionsMenu removes otherwise.
     */
    private boolean canShare;
    private boolean showShareOption;
    /**
     * Visibility flag flipped on each blinkTimer tick.
     */
    private boolean titleVisible;
    /**
     * Created with the looper of the constructing thread, the main thread for an activity, so
     * runnables posted from the info-fetch callbacks touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track to start, taken from the launching intent's "AutoPlayTrack" extra; it wins over
     * autoPlayOnStart and goes back to -1 once consumed, whether or not playback was started.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the blinking of the elapsed time while paused; started on Paused and stopped on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkController blinkTimer;
    /**
     * Self-rescheduling one-second ticker that pulls the position from the service; its body
     * decides when it stops.
     */
    private Runnable progressUpdater;

    /**
     * Field defaults live here; the two service connections, the blink runnable and the progress
     * ticker are inner objects because they read and write this activity's fields.
     */
    public Radio124092() {
        this.appNameId = -1;
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.themeAccentColor = -536870913;
        this.isServiceBound = false;
        this.isBindingService = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareOption = true;
        this.titleVisible = false;
        this.displayRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Runs on each connection to AudioService: it records the service, redraws the controls,
        // then reconciles playlists, adopting the service's instance when it is an equivalent one
        // and handing over this screen's list when the service has none, and only after that
        // considers the pending auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // The binder is a ServiceBinder whose serviceRef yields the service; the later
                // steps check audioService for null before using it.
                Radio124092.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio124092.this.isServiceBound = true;
                // Fills title, elapsed time and buttons straight away rather than waiting for the
                // next state broadcast.
                Radio124092.this.updatePlaybackUi();
                // A service found already paused on this playlist starts the time blinking, as the
                // Paused broadcast would.
                if(Radio124092.this.audioService != null && Radio124092.this.isCurrentPlaylistPlaying() && Radio124092.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio124092.this.blinkTimer != null) {
                    Radio124092.this.blinkTimer.start();
                }

                if(Radio124092.this.playlist != null && Radio124092.this.audioService != null) {
                    Playlist servicePlaylist = Radio124092.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Taking the service's instance lets this screen and the service share
                        // current index and playback state; a different non-empty service playlist
                        // is left alone.
                        if(Radio124092.this.playlist.isSameAs(servicePlaylist)) {
                            Radio124092.this.playlist = servicePlaylist;
                            Radio124092.this.audioService.playerType = 3;
                            // Auto-play is switched off on the service each time this screen hands
                            // over or adopts a playlist; starting playback is left to playTrack
                            // and the play button.
                            Radio124092.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio124092.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced with this screen's
                        // list, so the first bind gives the service something to play.
                        Radio124092.this.audioService.setPlaylist(Radio124092.this.playlist);
                        Radio124092.this.audioService.playerType = 3;
                        Radio124092.this.audioService.setAutoPlay(false);
                    }

                    // An explicit AutoPlayTrack index wins over plain auto-play of track 0. Both
                    // flags are cleared so a later reconnect does not start playback again. As in
                    // refreshPlaylistAdapter, playback starts only when the service is idle, or
                    // paused on another playlist.
                    boolean mayPlay = Radio124092.this.audioService.isStopped() || Radio124092.this.audioService.isPaused() && !Radio124092.this.isCurrentPlaylistPlaying();
                    if(Radio124092.this.autoPlayTrackIndex >= 0) {
                        if(mayPlay) {
                            Radio124092.this.playTrack(Radio124092.this.autoPlayTrackIndex);
                        }
                        Radio124092.this.autoPlayTrackIndex = -1;
                        Radio124092.this.autoPlayOnStart = false;
                    } else if(Radio124092.this.autoPlayOnStart) {
                        if(mayPlay) {
                            Radio124092.this.playTrack(0);
                        }
                        Radio124092.this.autoPlayOnStart = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Called when the connection is lost, not on unbindService; audioService keeps its
                // old reference.
                Radio124092.this.isServiceBound = false;
            }
        };
        // On connection it calls switchToFile with "audio_cache.dat" first and
        // requestLoadAndDelete with the per-screen "Radio124092_cache.dat" second, an order kept
        // on every connect.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                Radio124092.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio124092.this.isCacheServiceBound = true;
                Radio124092.this.cacheService.switchToFile("audio_cache.dat");
                Radio124092.this.cacheService.requestLoadAndDelete("Radio124092" + "_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio124092.this.isCacheServiceBound = false;
                Radio124092.this.activeConnection = null;
            }
        };
        // Each tick flips currentTimeView: with titleVisible false it hides the text and sets the
        // flag, so the next tick shows it again, giving an on/off blink at the BlinkController's
        // pace.
        this.blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Radio124092.this.currentTimeView != null) {
                    if(Radio124092.this.titleVisible) {
                        Radio124092.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio124092.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio124092.this.titleVisible = !Radio124092.this.titleVisible;
                }

            }
        });
        // Reads the position once per run and shows it in the seek bar, if any, and as formatted
        // text; -1 means the service has no position and shows "0:00". It re-posts itself after
        // 1000 ms only while isPlaying, so pausing or stopping ends the chain without an explicit
        // removal.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio124092.this.audioService != null) {
                    int position;
                    if(Radio124092.this.seekBar != null) {
                        position = Radio124092.this.audioService.getPosition();
                        if(position != -1) {
                            Radio124092.this.seekBar.setProgress(position);
                            Radio124092.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio124092.this.seekBar.setProgress(position);
                            Radio124092.this.setCurrentTimeText("0:00");
                        }

                        if(Radio124092.this.audioService.isPlaying()) {
                            // The next tick is queued on the seek bar when there is one and on the
                            // time view otherwise, which is why onStop removes callbacks from both
                            // views.
                            Radio124092.this.seekBar.postDelayed(Radio124092.this.progressUpdater, 1000L);
                        }
                    } else {
                        position = Radio124092.this.audioService.getPosition();
                        if(position != -1) {
                            Radio124092.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio124092.this.setCurrentTimeText("0:00");
                        }

                        if(Radio124092.this.audioService.isPlaying()) {
                            Radio124092.this.currentTimeView.postDelayed(Radio124092.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Lower-cases "Radio" and appends "_event", so it returns "radio_event" and reads no state.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio124092_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if(backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers all three receivers on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio124092_activity_title);
        // music_controls is a ViewStub swapped for radio_controls here; onToolbarSwatchReady later
        // looks up the same id as a LinearLayout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout rather than taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null and may be missing from the
        // inflated controls; every one found sends clicks to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler is used without a null check; it is a fixed-size linear list whose adapter
        // is attached later by refreshPlaylistAdapter.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; the constructor starts it at -1.
        if(this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean isExpanding;
        // Saved state brings back the info-dialog content and flags; isExpanding ends up true if
        // the dialog was showing or a fetch was pending.
        if(savedInstanceState != null) {
            isExpanding = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isExpanding;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                isExpanding = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These flags let a spinner or refresh item requested before recreation come back once
            // the new menu is built.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isExpanding = false;
        }

        // The intent's "AutoPlayTrack" extra is honoured only on a fresh launch that did not come
        // from the notification; otherwise autoPlayTrackIndex stays -1.
        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if(launchIntent != null) {
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
            if(savedInstanceState == null && !fromNotification) {
                this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        // Same rule for plain auto-play: a restored instance or a notification launch never
        // auto-plays.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no second request is sent; its result
        // arrives as a broadcast to PlaylistManagerReceiver, which onStart registers.
        if(!Radio124092_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager: the refresh action is enabled and a
            // LOAD is sent; DAY_IN_MILLIS is 86,400,000 ms.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124092_track_types, R.array.Radio124092_track_files);
            if(this.playlistExpandable) {
                this.needsRefreshAction = true;
                long maxAge = 0L;
                // A max age of 0 is passed while track info is shown or being fetched, otherwise
                // one day.
                if(!this.showingTrackInfo && !isExpanding) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built here from four parallel resource arrays with
                // repeat OFF; with no playlist and no service yet, getPlaylistMode falls through
                // to SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124092" + "/radio_playlist_50";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio124092_track_files, R.array.Radio124092_track_titles, R.array.Radio124092_track_descriptions, R.array.Radio124092_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // Attaches the adapter now; its auto-play block needs audioService, which is still
                // null at this point.
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                // Expandability is recomputed only for a fresh launch; a restored instance keeps
                // its saved flags.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124092_track_types, R.array.Radio124092_track_files);
                this.needsRefreshAction = this.playlistExpandable;
            }

            // An expansion already running shows the spinner; with no menu yet this only sets
            // startProgressWhenReady.
            if(Radio124092_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is recorded once per creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colour from the toolbar theme, so the controls are
        // tinted before any swatch arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * First stage of setting a track as a system sound. The request is parked in the pending
     * fields; without the storage permission it shows a rationale whose OK asks again, or asks
     * directly with soundType as request code, and onRequestPermissionsResult resumes. With
     * permission held, soundType maps to a RingtoneManager type (for example 2 to
     * TYPE_NOTIFICATION) and the pending fields are cleared.
     */
    private void setSoundFromTrack(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio124092.this.pendingSoundType = -1;
                                Radio124092.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is reused as request code, so a later grant
                                // lands in case 1, 2 or 3 of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio124092.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio124092.this.pendingSoundType);
                                break;
                            default:
                                Radio124092.this.pendingSoundType = -1;
                                Radio124092.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio124092.this.pendingSoundType = -1;
                        Radio124092.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            switch(soundType) {
                case 1:
                    this.setSoundFromTrackIndex(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromTrackIndex(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromTrackIndex(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Types other than 1 to 3 do nothing but still clear the pending request.
                default:
            }

            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when the write-settings grant is missing: OK opens the system page for this package
     * with request code 50 and keeps the pending request for onActivityResult, while any other
     * outcome drops it.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio124092.this.pendingSoundType = -1;
                        Radio124092.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        Radio124092.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio124092.this.pendingSoundType = -1;
                        Radio124092.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio124092.this.pendingSoundType = -1;
                Radio124092.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundFromTrack(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrackIndex(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrackIndex(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrackIndex(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false, which hides the ringtone entry and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124092_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is stored, so onCreate gets null when no fetch was in
        // flight.
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title falls back to the track_has_no_title string; the title
                    // row itself is never hidden.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        // A section with a null or empty value is hidden together with its
                        // heading and rule.
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; the saved
                        // offset is only reapplied when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio124092.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            // The item was set by the Track info context action before showDialog(3).
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A live stream whose uri differs from lastFailedHtml is queried with a
                    // StreamInfoTask; a matching or null uri skips the query and shows the dialog
                    // with empty info.
                    if(this.isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                Radio124092.this.showTrackInfo(audioItem, info);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;
                // One listener serves both the asset and remote tasks: a null result shows the
                // plain dialog, while real metadata fills title, album, artist and year, blanks
                // the stream section and posts the dialog swap to the main thread.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(final TrackInfo2 metadata) {
                        if(metadata == null) {
                            Radio124092.this.showTrackInfo(audioItem, TrackInfo2.empty());
                            return;
                        }

                        Radio124092.this.trackInfoTask = null;
                        Radio124092.this.pendingTrackInfoItem = null;
                        if(Radio124092.this.handler != null) {
                            Radio124092.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dialog 3 is removed rather than dismissed, so the next
                                    // request builds it anew through onCreateDialog.
                                    Radio124092.this.removeDialog(3);
                                    Radio124092.this.trackInfoTitle = metadata.title;
                                    Radio124092.this.trackInfoAlbum = metadata.album;
                                    Radio124092.this.trackInfoArtist = metadata.artist;
                                    Radio124092.this.trackInfoYear = metadata.year;
                                    Radio124092.this.trackInfoShoutcast = "";
                                    Radio124092.this.trackInfoDescription = audioItem.description;
                                    Radio124092.this.trackInfoScrollY = 0;
                                    Radio124092.this.showingTrackInfo = true;
                                    Radio124092.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets are opened relative to the playlist folder: folder "radio" and
                        // uri "a.mp3" give "radio/a.mp3", while a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio124092.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Anything that is neither a live stream nor an asset is queried by uri through
                // RemoteInfoTask.
                RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item to query, the progress dialog is removed and an error toast shown, both
            // posted to the main thread.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio124092.this.removeDialog(3);
                        Toast.makeText(Radio124092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * True only for a non-null uri that differs from lastFailedHtml; while lastFailedHtml is null,
     * every non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastFailedHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same
     * file name sees the same values.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        switch(item.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // Refresh stores the list position first, then starts a full expansion through the
                // manager and logs the event.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124092");
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text (ignoring the no_track
                // placeholder), followed by the current item's uri when it is remote; without a
                // service track it uses the playlist's current item, and as a last resort the app
                // name. For now-playing text "N" and remote uri "U" it is listening_to formatted
                // with "N", a space, then "U".
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(newShuffleMode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    // Stop is sent as a service intent carrying the service's own stop action
                    // rather than as a direct call.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                isHandled = true;
                break;
            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.isServiceBound && !this.isBindingService) {
            this.isBindingService = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            // PLAYER_TYPE 3 matches the playerType set on the service everywhere in this screen.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.isCacheServiceBound) {
            this.bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio broadcasts cover state, now-playing text, position, track change and error; the
        // receiver drops all of them unless the service holds this playlist.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio124092.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService, which setSoundFromTrackIndex starts.
        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio124092.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Manager results drive the playlist: loaded, not loaded, saved, expanded and error.
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio124092.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio124092_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.isServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.isServiceBound = false;
            this.isBindingService = false;
        }

        if(this.isCacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.isCacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, so callbacks are removed from both.
        if(this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Nulling trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service; seekBar is looked up again by the Stopped handler.
        this.trackTitleView = null;
        this.seekBar = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // The time text is left visible so a stop during the off half of a blink does not leave it
        // hidden.
        if(this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio124092.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio124092.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio124092.this.trackInfoTask != null) {
                            Radio124092.this.trackInfoTask.cancel(true);
                            Radio124092.this.trackInfoTask = null;
                            Radio124092.this.pendingTrackInfoItem = null;
                            Radio124092.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int buttonId = v.getId();
            if(buttonId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124092");
                }
            } else if(buttonId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(buttonId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(buttonId == R.id.prev) {
                // Prev and next go to the service when it holds this playlist; otherwise the local
                // index moves without starting playback and the list is redrawn, and a missing
                // playlist shows error_no_playlist.
                if(this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(buttonId == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(buttonId == R.id.indicator_shuffle) {
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(currentRepeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if(this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(this.canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(this.canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(this.canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The offline cache for a file that can be downloaded (groups 19 and 12)
            if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // The cache service chooses between delete and download; while it is not bound the
                // download entry is offered.
                if(this.cacheService != null && this.cacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124092");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a track entry, so it goes to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch(item.getGroupId()) {
            case 1:
                // Each sound action first checks the write-settings grant: with it,
                // setSoundFromTrack goes on to the storage permission; without it, the request is
                // parked and the settings page offered.
                if(this.canSetRingtone) {
                    if(this.canWriteSettings()) {
                        this.setSoundFromTrack(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.canSetNotificationSound) {
                    if(this.canWriteSettings()) {
                        this.setSoundFromTrack(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.canSetAlarmSound) {
                    if(this.canWriteSettings()) {
                        this.setSoundFromTrack(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.canShare) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            // Share text for a row is built from that item alone, not from what
                            // the service is playing.
                            String text = this.buildNowPlayingText(audioItem);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog(3) reads
                        // it to start the fetch.
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download then play: a PLAY intent for this track, carrying playlist id,
                        // manager action prefix, an optional title and a PendingIntent that
                        // reloads the saved playlist file, is wrapped in a PendingIntent and given
                        // to the cache service with the download. Each PendingIntent gets its own
                        // value from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124092_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio124092_PlaylistManager.createLoadIntent(this, "Radio124092" + "_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoPlayIntent != null) {
                            if(this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }

                            getEventKey();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124092");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by starting
                        // AudioCacheService with a DOWNLOAD intent and AUTOPLAY false.
                        if(this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row and log it as a tap would.
                this.playTrack(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124092");
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; any other row is ignored.
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case 18:
                // Resets a row's saved progress to 0. For the service's current track playback is
                // stopped first; for any other row only the cache progress changes, which needs
                // the cache service. The list is redrawn when something changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second stage of setting a system sound, reached once permissions are held. It refuses with a
     * toast when external storage is not mounted, there is no playlist, the index is invalid, the
     * item is a live stream, or a ringtone is asked for without telephony; otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromTrackIndex(int trackIndex, int toneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", toneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(toneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types used in this screen to display names for the toasts;
     * any other value throws IllegalArgumentException, for example "Invalid type: 5".
     */
    private String getSoundTypeName(int toneType) {
        int resId;
        switch(toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(toneType)));
        }

        return this.getString(resId);
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state string; a read-only or removed volume gives false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored; the shared toast is created on first use with empty text
     * and short duration.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Resolves the control tint: -1 reads the primary colour from the toolbar theme, keeping the
     * old themeColor if the theme attribute is missing, and any other value is used as given. The
     * accent is the theme's secondary colour with themeColor as fallback. Play, pause and stop
     * icons get an SRC_IN filter and the title and time texts are recoloured.
     */
    private void applyToolbarColor(int titleColor) {
        if(titleColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = titleColor;
            }
        } else {
            this.themeColor = titleColor;
        }

        this.themeAccentColor = this.themeColor;
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(accentThemeId != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentThemeId), this.themeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.themeColor);
        }

        view = (ImageView)this.findViewById(R.id.stop);
        if(view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Redraws from the service only while it holds this playlist. A null trackTitleView marks the
     * title as stale, so only then is it rewritten. While playing, the ticker is removed before
     * being posted again, so one chain runs at a time.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlaybackButtons(this.audioService.isPlaying());
        }

    }

    private void updatePlaybackButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown: pause only while playing this playlist, play in
        // every other case.
        boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void setCurrentTimeText(String text) {
        // Lazy lookup; the text is dropped when the view is absent.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Selects the position in the local playlist, then starts it on the service if the adapter has
     * an item there and a service reference exists. Clearing trackTitleView forces the title to be
     * rewritten. The bind branch is reached when audioService is set but isServiceBound is false,
     * as after onServiceDisconnected, and reuses the PLAY intent to bind.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.isServiceBound) {
                this.isBindingService = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is updated even when there is no title view, so the text survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whatever its playback state;
     * the receivers and UI updates use it as their gate.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Shows the spinner in place of the refresh item; without the menu item it only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the spinner and any deferred request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Formats an item for sharing. A titled item becomes the title with any of artist, album and
     * year in parentheses, then a space and the uri when remote: title "T", artist "A", year "Y"
     * gives "T (A, Y)". An untitled item falls back to its uri, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if(hasArtist) {
                        trackTitle = trackTitle + artist;
                        if(hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasAlbum) {
                        trackTitle = trackTitle + album;
                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                if(item.isRemote()) {
                    if(trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, as the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.action.SAVE", null, this, Radio124092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124092" + "_playlist.json");
        Radio124092_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Scrolls to the stored listIndex, 0 when none was stored; getPreferences uses this activity's
     * own file.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, with a synchronous commit.
     */
    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Precedence is this screen's playlist, then the service's shuffle mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Attaches or updates the PlaylistAdapter with the current playlist and restores the scroll
     * position. When a service is known it then applies the same auto-play rule as
     * onServiceConnected, the AutoPlayTrack index first, else track 0.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio124092);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrent;
                if(this.autoPlayTrackIndex >= 0) {
                    isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else if(this.autoPlayOnStart) {
                    isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrack(0);
                    }
                }

                // Cleared once a service is present, whether or not anything was played.
                this.autoPlayOnStart = false;
            }
        }

    }

    /**
     * Sets the mode on this screen's playlist and on the service's, which may be the same object,
     * stores its name as PLAYLIST_MODE, and toasts only a non-empty message; the menu passes null
     * and stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set and REPEAT_MODE stored.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it as
     * "Radio124092_playlist.json". A playlist built here without the resource arrays, carrying
     * name, source, shuffle mode and repeat OFF, is handed over first through setCurrentPlaylist.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio124092_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124092" + "/radio_playlist_50";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio124092_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124092_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124092_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124092_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124092_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124092" + "_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Passes ageMilliseconds as MAX_AGE_MILLISECS; 0 and one day are the values used here. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.action.LOAD", null, this, Radio124092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124092" + "_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        this.startService(intent);
    }

    // Keeps the service's current track and state when it already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist matches the current one, only its playback state is copied.
        // When it matches neither the current nor the new one, the service is left untouched.
        // Otherwise the new list takes the service's index if it points at the service's current
        // item, else that item's position by item then uri; an index of 4 holding another track is
        // replaced, and if nothing is found the new index stays.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the fetch references at once and posts the dialog swap. With real stream info the
     * title gets the current song after two line separators and the stream section lists status,
     * listeners, peak, maximum and bitrate on five lines; otherwise only the item title is used.
     * Artist, album and year are blanked, so those sections are hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio124092.this.removeDialog(3);
                    if(info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio124092.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A status of 0 reads as offline, any other value as online.
                        String status = Radio124092.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Radio124092.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakListeners = Radio124092.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxListeners = Radio124092.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = Radio124092.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        Radio124092.this.trackInfoShoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        Radio124092.this.trackInfoTitle = item.title;
                        Radio124092.this.trackInfoShoutcast = "";
                    }

                    Radio124092.this.trackInfoArtist = "";
                    Radio124092.this.trackInfoAlbum = "";
                    Radio124092.this.trackInfoYear = "";
                    Radio124092.this.trackInfoDescription = item.description;
                    Radio124092.this.trackInfoScrollY = 0;
                    Radio124092.this.showingTrackInfo = true;
                    Radio124092.this.showDialog(2);
                    Radio124092.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }

    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback, returning whether anything changed. It reads the activity's
     * fields from the worker thread through activity, which must be set before execute, and stops
     * early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio124092 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            if(playlist != null && this.activity.cacheService != null) {
                boolean connected = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty(), so none counts as the current track.
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                boolean found;
                                // A cached entry whose file is gone loses its cached flag.
                                if(cacheItem.cached) {
                                    found = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(!found) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    found = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(found) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is started again while the network is up, and a
                                // PLAYING or STREAMING mark on a track the service is not playing
                                // becomes STOPPED.
                                if(connected && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves its mark as it was.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service only the file checks run; an entry whose flag already
                    // matches its file is skipped without counting as a change.
                    int itemCount = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                boolean found;
                                if(cacheItem.cached) {
                                    found = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(found) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    found = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if(found) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls after dropping every broadcast unless the
     * service holds this playlist. The STATE extra must name a PlaybackState constant, since
     * valueOf throws for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio124092.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button early and resets the time
                    // and seek bar.
                    case Preparing:
                        if(Radio124092.this.audioService != null) {
                            Radio124092.this.setTrackTitle(Radio124092.this.audioService.getNowPlayingText());
                        }

                        Radio124092.this.updatePlaybackButtons(true);
                        if(Radio124092.this.blinkTimer != null && Radio124092.this.currentTimeView != null) {
                            Radio124092.this.blinkTimer.stop();
                            Radio124092.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio124092.this.seekBar != null) {
                            Radio124092.this.seekBar.setProgress(0);
                        }

                        Radio124092.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the controls and clears the title unless it already reads
                        // no_track; the seek bar is looked up again because onStop nulled it.
                        if(Radio124092.this.seekBar == null) {
                            Radio124092.this.seekBar = (SeekBar)Radio124092.this.findViewById(R.id.seekbar);
                        }

                        if(Radio124092.this.seekBar != null) {
                            Radio124092.this.seekBar.setProgress(0);
                        }

                        Radio124092.this.setCurrentTimeText("0:00");
                        Radio124092.this.updatePlaybackButtons(false);
                        if(Radio124092.this.blinkTimer != null && Radio124092.this.currentTimeView != null) {
                            Radio124092.this.blinkTimer.stop();
                            Radio124092.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio124092.this.statusText != null && !Radio124092.this.statusText.equals(Radio124092.this.getString(R.string.no_track))) {
                            Radio124092.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio124092.this.updatePlaybackUi();
                        Radio124092.this.updatePlaybackButtons(true);
                        if(Radio124092.this.blinkTimer != null && Radio124092.this.currentTimeView != null) {
                            Radio124092.this.blinkTimer.stop();
                            Radio124092.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and blinks the time until the next state.
                    case Paused:
                        Radio124092.this.updatePlaybackButtons(false);
                        if(Radio124092.this.blinkTimer != null) {
                            Radio124092.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Radio124092.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if(Radio124092.this.seekBar != null) {
                    // A missing position defaults to 0.
                    position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio124092.this.seekBar.setProgress(position);
                    Radio124092.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio124092.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped blanks the title unless it already reads no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio124092.this.getString(R.string.no_track);
                } else if(Radio124092.this.audioService != null && Radio124092.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio124092.this.statusText != null && !Radio124092.this.statusText.equals(Radio124092.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                Radio124092.this.setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio124092.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Applies the manager's results. On LOADED and EXPANDED a non-null playlist replaces this
     * screen's with repeat OFF and the shuffle mode in effect before the swap, is synced to the
     * service and redrawn. shouldSync is computed before the swap, so it reflects whether the
     * service was empty or on the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldSync;
            Playlist playlist;
            if("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                shouldSync = Radio124092.this.audioService != null && (Radio124092.this.audioService.getPlaylist() == null || Radio124092.this.audioService.getPlaylist().isSameAs(Radio124092.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio124092.this.getPlaylistMode();
                playlist = Radio124092_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio124092.this.playlist = playlist;
                    Radio124092.this.playlist.repeatMode = repeatMode;
                    Radio124092.this.playlist.shuffleMode = shuffleMode;
                    Radio124092.this.syncServicePlaylist(Radio124092.this.playlist);
                    Radio124092.this.refreshPlaylistAdapter();
                    // A loaded playlist is saved again straight away.
                    Radio124092.this.savePlaylist();
                    if(shouldSync) {
                        Radio124092.this.audioService.setPlaylist(Radio124092.this.playlist);
                        Radio124092.this.audioService.playerType = 3;
                    }

                    Radio124092.this.updatePlaybackUi();
                    if(Radio124092.this.audioService != null && Radio124092.this.isCurrentPlaylistPlaying() && Radio124092.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio124092.this.blinkTimer != null) {
                        Radio124092.this.blinkTimer.start();
                    }
                }

            } else if("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED answer starts a full expansion.
                Radio124092.this.expandPlaylist();
            } else if("com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldSync = Radio124092.this.audioService != null && (Radio124092.this.audioService.getPlaylist() == null || Radio124092.this.audioService.getPlaylist().isSameAs(Radio124092.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio124092.this.getPlaylistMode();
                playlist = Radio124092_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Radio124092.this.playlist = playlist;
                    Radio124092.this.playlist.repeatMode = repeatMode;
                    Radio124092.this.playlist.shuffleMode = shuffleMode;
                    Radio124092.this.syncServicePlaylist(Radio124092.this.playlist);
                    Radio124092.this.refreshPlaylistAdapter();
                    if(shouldSync) {
                        Radio124092.this.audioService.setPlaylist(Radio124092.this.playlist);
                        Radio124092.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops on EXPANDED even when no playlist was handed back.
                Radio124092.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev278432.app473381.Radio124092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED is ignored; an ERROR whose STATUS extra names ERROR_EXPANDING stops the
                // spinner, and valueOf must recognise that extra.
                String statusExtra = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    if(PlaylistStatus.ERROR_EXPANDING.equals(PlaylistStatus.valueOf(statusExtra))) {
                        Radio124092.this.stopRefreshAnimation();
                    }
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
     * Registered in onStart for RINGTONE_SET and ERROR; onReceive only compares the action and
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
