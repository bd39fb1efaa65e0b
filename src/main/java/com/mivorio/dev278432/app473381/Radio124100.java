/*
 * The activity lists a radio playlist in a RecyclerView with play, pause and stop controls, and
 * plays it through a bound AudioService while a bound AudioCacheService handles offline copies.
 * onCreate either builds the playlist directly from array resources or asks
 * Radio124100_PlaylistManager to load or expand it, and the manager's replies arrive as local
 * broadcasts that install the result into the adapter and the service. onStart binds both services
 * and registers three local receivers, and onStop unbinds and unregisters them again. Audio
 * broadcasts move the title, time text, seek bar and play/pause buttons, but only while the
 * service is playing this activity's playlist. Context-menu actions cover a two-dialog track info
 * flow, setting sounds behind a settings-then-storage permission chain, sharing and cache
 * downloads.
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

public class Radio124100 extends MivorioActivity
     implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the application name resource is not resolved yet; onCreate resolves it once, and
     * both share paths pass it to AppInfo.getAppName when they build fallback share text.
     */
    int appNameId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's current playlist. It can be replaced by PlaylistManagerReceiver, or swapped
     * for the service's own instance in onServiceConnected, so code compares playlists with
     * isSameAs rather than by reference.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, saved
     * under "StatusText" so the title survives recreation, and compared with the no_track string
     * to decide whether a stop should blank the title.
     */
    private String statusText;
    // Views
    private TextView trackTitleView, timeCurrentView;
    /**
     * Found lazily by id and cleared in onStop; every use checks for null and falls back to
     * updating only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    // Color theming
    private int accentColor = -536870913, accentColorAlt = -536870913, swatchColor;
    // Blinking
    private boolean blinkVisible;
    /**
     * Created along with the activity, so its posts run on the main thread; the track info flow
     * uses it to remove and show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    // Services
    private boolean cacheBound, serviceBound;
    /**
     * Set from the binder in cacheConnection; cacheBound records whether the binding is live so
     * onStop unbinds only once.
     */
    private AudioCacheService cacheService;

    /**
     * The bound audio service
     */
    private AudioService audioService;

    /**
     * Receiver to get broadcasts from the audio service
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver to get broadcasts from the ringtone setting service
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver to get broadcasts from the playlist manager service
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared checker, keyed by "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports the same string resource that onCreate uses as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124100_activity_title);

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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases the type name and appends "_event", giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Supplies the audio_main layout; onCreate then finds the controls stub, buttons and recycler
     * inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class's delayed work, the content ad is loaded into contentAdLayout, the same
     * container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById((R.id.contentAdLayout)));
    }

    /**
     * The empty body replaces the inherited behaviour, so leaving the activity through Home runs
     * no extra code here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Read by onCreateOptionsMenu: true pins the share item to the action bar, false removes it.
     */
    private boolean showShareAction = true;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager instead of built directly.
     */
    private boolean playlistExpandable;
    /**
     * Held only while needRefreshAction is true; start and stop of the refresh spinner swap its
     * action view.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * True while the track info result dialog (id 2) is up; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * One-shot autoplay on a fresh launch; consumed by whichever of onServiceConnected or
     * updateAdapter first runs with both a playlist and a service.
     */
    private boolean autoStart;
    /**
     * Track index requested through the "AutoPlayTrack" extra, -1 for none; it takes priority over
     * autoStart and is also cleared after one use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched here because onStart registers all three receivers with it and
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124100_activity_title);
        // Inflate the radio controls into the placeholder
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated root with the id from radio_controls
            // instead of giving it a new one.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden; the button lookups below then find
            // nothing and stay null.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated, since they live in radio_controls;
        // each routes clicks to onClick.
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
        // The recycler is used below and in later methods without a null check, so audio_main must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // Restoring after recreation: gettingTrackInfo starts from the saved dialog flag and is
        // forced true when a pending item was saved, meaning a fetch was still running.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the progress dialog (id 3) was up; onPrepareDialog
            // will restart the fetch for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title straight away so the control row shows it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; a recreation passes -1,
            // so rotating the screen never replays the request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is for a fresh launch only; opening from a notification or recreating leaves
        // autoStart false, so current playback is not restarted.
        autoStart = savedInstanceState == null && !fromNotification;
        // When the playlist manager is idle, this activity decides how to obtain the playlist;
        // otherwise it waits for the manager's broadcast.
        if (!Radio124100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124100_track_types,
                    R.array.Radio124100_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item; with no dialog involved, a
                // saved file written 25 hours earlier is older than the one-day limit and is
                // rejected.
                needRefreshAction = true;
                // A stored playlist older than 24 hours is not accepted,
                // which leads to a fresh expansion. When a track info dialog is showing or being
                // fetched, the age limit is 0 instead of 24 hours.
                startLoadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same name that refreshPlaylist gives its playlist, so both paths build playlists
                // with matching names.
                builder.name = "Radio124100/radio_playlist_21";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio124100_track_files,
                        R.array.Radio124100_track_titles,
                        R.array.Radio124100_track_descriptions,
                        R.array.Radio124100_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so
                // getShuffleMode falls back to SEQUENTIAL.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // updateAdapter attaches the rows now; autoplay cannot run yet because no service
                // is bound, so it is left to onServiceConnected.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124100_track_types, R.array.Radio124100_track_files);
            }
            // If the manager is expanding, the spinner starts, or is deferred until the menu
            // exists.
            if (Radio124100_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyTheme to take its colors from the toolbar theme instead of a palette
        // swatch.
        applyTheme(-1);
    }

    /**
     * Update the color of stuff based on a new palette color
     */
    private void applyTheme(int iSwatchColor) {
        // -1 is the "no swatch" value: the toolbar theme's primary color becomes the accent; with
        // no toolbar theme the accent keeps its previous value.
        if (iSwatchColor == -1) {
            // No color from them, get default from theme
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                // Toolbar theme defined. Get toolbarColor
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                int toolbarColor = ThemeUtils.getPrimaryColor(themeContext);
                iSwatchColor = toolbarColor;
                accentColor = iSwatchColor;
            }
        } else {
            // Use passed-in background color
            accentColor = iSwatchColor;
        }
        // The alternate color starts equal to the accent and is then replaced by the theme's
        // secondary color when a toolbar theme exists.
        accentColorAlt = accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // Init with theme accent color
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            accentColorAlt = ThemeUtils.getSecondaryColor(themeContext, accentColor);
        }

        // Set controls to accent color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take the
        // accent color.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The title and elapsed-time text use the same accent so the control row reads as one
        // color.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run flips the time view's visibility, which makes the elapsed time blink while paused;
     * started on Paused and stopped on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkController blinkController = new BlinkController(new Runnable(){
            @Override
            public void run() {
                // Toggle time text field visibility
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    // Audio service connection

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when bindService from onStart or playTrack completes; it stores the service,
        // refreshes the controls, then syncs playlists and runs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; the
            // reference may yield null, which is why later steps check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist restarts the time blinking that the fresh views
            // lost.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    // Start cursor blinking
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Keep playlist synced with the service's
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours with autoplay off, so
                // binding alone starts nothing.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // Send playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist)) {
                    // Sync the adapter
                    playlist = newPlaylist;
                    // When both describe the same list, the activity adopts the service's instance
                    // so the rows show its live current index and state.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Autoplay is allowed only when the service is stopped, or paused on another
                // playlist; example: paused on this same playlist gives false, so reopening the
                // screen does not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                // An explicit track index wins over autoStart; both flags are cleared whether or
                // not playback began, so each fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                }
                else if (autoStart) {
                    // autoStart starts from the first track, index 0.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so later
            // code may still call into it.
            serviceBound = false;
        }
    };

    // Cache service connection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file first, then asked to load and
            // delete the per-activity file.
            cacheService.switchToFile("audio_cache.dat");
            // Prep the file name for the playlist
            cacheService.requestLoadAndDelete("Radio124100_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the track info loader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Dialog info

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The trackInfo strings hold what dialog 2 shows; fillTrackInfo writes them, onPrepareDialog
     * reads them, and they travel through the instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means the progress dialog (id 3) is active, and
     * onSaveInstanceState saves it so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by loadTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with stream URIs by differsFromLastBad; a stream whose URI equals it skips the
     * network fetch and gets empty info. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Receives broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handles local broadcasts sent from the player

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another screen leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // We are not the one playing
                return;
            }
            // STATE_CHANGED carries the state as an enum name; Enum.valueOf throws on null or an
            // unknown name, so senders must always put a valid PlaybackState name in the extra.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Playing shows the pause button and a steady time display; the blink is stopped
                // and the view forced visible because it may have been left hidden mid-blink.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updateControls(false);
                        // Start cursor blinking
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero and blanks the title, except
                    // when it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio124100.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's now-playing text and zeroes the time before
                    // any position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so per-track state markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek position display
                if (seekBar != null) {
                    // Positions go to the seek bar when present, and the formatted time is always
                    // updated.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; otherwise, with the service stopped and the title
                // not already no_track, the text is blanked. Example: a late "Song A" after Stop
                // shows "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves the title as it was.
                String errorText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives results from the ringtone setting service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Handles local broadcasts sent from SetRingtoneService

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores the text first so it is saved even when the view is missing; playTrack nulls
     * trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily, since onStop does not null it but the stub may not have produced
     * it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the play, pause, stop, prev, next and mode indicator views, dispatched
        // by view id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play pushes the playlist to the service, then starts it with the current index; with no
        // playlist the index is 0. Nothing happens until the service is bound.
        if (id == R.id.play) {
            // Start the audio service
            if (audioService != null) {
                // Send playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Send start intent to the service
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                // The event name is built but only the fixed category, action and label reach
                // Analytics.
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124100");
            }
        } else if (id == R.id.pause) {
            // Ask the service to pause
            if (audioService != null) {
                // Pause and stop are sent as start intents with the service's own action strings;
                // the service class is taken from the bound instance.
                Intent startIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            // Ask the service to stop
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service owns this playlist the request goes to it; otherwise the local
            // playlist moves back and the rows redraw to show the new current item.
            if (isPlayingPlaylist()) {
                // Ask the service
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                // Do it locally
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous, with the local advance marked MANUAL.
            if (isPlayingPlaylist()) {
                // Ask the service
                Intent startIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                // Do it locally
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            // Toggle: only SEQUENTIAL turns shuffle on; any other mode turns it off, and the toast
            // text matches the new mode.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(mode, message);
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode newMode = mode;
            String message;
            switch(mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                // An unrecognised mode leaves the setting untouched and shows no toast.
                default:
                    return;
            }
            setRepeatMode(newMode, message);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Forward to the audio service to start playing
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio124100");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected decodes; invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Put track info item on top
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info flow; without an item only a generic header is set.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony returns true when the device has telephony or when that cannot be
            // determined, so the ringtone entry is shown only then.
            if (canSetRingtone && hasTelephony()) {
                // Groups 1 to 3 are the three sound kinds, and the same numbers are reused as
                // permission request codes.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // Each sound and share entry is shown only when its can-flag is true.
            if (canSetNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Offer the offline cache for a file that can be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Cache entries are offered only for downloadable, non-live items: group 19
                // deletes a cached copy, group 12 downloads; with the cache service unbound,
                // download is offered.
                if (cacheService != null && cacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Builds the share text as "title (album, year, artist)", followed by the URI for URL
     * tracks. Example: title "News", year "2001", artist "Anna" gives "News (2001, Anna)". With
     * no title, the URI alone is used.
     */
    private String getListeningText(AudioItem audioItem) {
        // A null item leaves the title empty, so the result is the listening_to format with an
        // empty argument.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // Builds the parenthesised details from whichever of album, year and artist are
            // non-empty; example: album "Live", artist "Anna" gives "News (Live, Anna)".
            if (title != null && title.length() > 0) {
                // Include detail fields if present
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                // Remote tracks append their URI after a space, so shared text lets the stream be
                // opened.
                if (audioItem.isRemote()) {
                    // This track is a URL
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                // No title: fall back to the track URI
                title = "";
                String url = audioItem.uri;
                // Without a title the URI alone is used, or an empty string when the URI is also
                // empty.
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // The composed text is wrapped in the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing; it returns true when any entry changed, so onPostExecute redraws the
     * rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio124100 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retVal = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads start only while online.
                boolean canDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service holds a different list, currentItem is the empty item, so
                    // no track counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel stops it
                    // promptly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Only entries the cache reports as downloaded are checked against the
                            // file system.
                            if (activity.cacheService.isDownloaded(uri)) {
                                // Take care of missing files
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An on-demand entry keeps that flag only while its file still
                                // exists.
                                if (cacheItem.cached) {
                                    if (!activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged entry is flagged when its file
                                    // exists and reset to NONE when it does not; either way the
                                    // rows need a redraw.
                                    if (activity.fileExists(cacheItem.fileName)) {
                                        // Mark as on-demand
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // No file. Wipe from cache
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are downloaded when online, skipping live streams
                                // and non-downloadable items.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on any track other than the
                                    // current one is turned into STOPPED.
                                    if (!playing || !isCurrent) {
                                        // Not the current track, so unmark
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }
                            // The current track then gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service sets nothing.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    // Mark as playing
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    retVal = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Mark as paused
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // We can't check for playing/paused
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Without the service only file existence can be reconciled; play
                            // markers are left as they are.
                            if (activity.cacheService.isDownloaded(uri)) {
                                // Take care of missing files
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.fileExists(cacheItem.fileName)) {
                                        // Mark as on-demand
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // No file. Wipe from cache
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean by the Object return type; onPostExecute unboxes it.
            return retVal;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean retVal = (Boolean) result;
            // A cancelled pass never touches the adapter, even if entries changed.
            if (!isCancelled() && retVal && activity.recyclerView != null) {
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

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is unbound or the name is empty; otherwise the service maps the
     * name to a path that is checked on disk.
     */
    private boolean fileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void refreshPlaylist() {
        // Launch playlist manager to expand playlist
        Context appContext = getApplicationContext();
        // The intent targets the playlist manager with the EXPAND action, built on the application
        // context.
        Intent startIntent = null;
        startIntent =
                new Intent("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.EXPAND",
                        null,
                        appContext,
                        Radio124100_PlaylistManager.class
                );

        // Create playlist to populate
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // An empty playlist shell with this activity's name and modes is built and handed to the
        // manager statically; the manager fills it from the resource arrays passed below.
        builder.name = "Radio124100/radio_playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        // Save request in manager
        Radio124100_PlaylistManager.setCurrentPlaylist(playlist);

                // The manager receives resource ids, not contents, for files, titles, descriptions
                // and track types.
                startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio124100_track_files);
                startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio124100_track_titles);
                startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio124100_track_descriptions);
                startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio124100_track_types);
        // Expansion saves to the same file name that startLoadPlaylist and savePlaylist use, so
        // the next launch can load it.
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio124100_playlist.json");
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startService(startIntent);
        startRefreshAnimation();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position once per run and re-posts itself every 1000 ms only while the
            // service is playing, so updates stop on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means none, shown as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The repost goes on the seek bar here and on the time view below; onStop
                    // removes callbacks from both.
                    if (audioService.isPlaying()) {
                        // Continue updates
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue updates
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Attaches or refreshes the adapter, restores the scroll position, then runs any pending
     * autoplay when a service is bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, passing this activity three times for the listener
        // interfaces it implements; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio124100));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved first-visible row is restored on each update, including after a refresh.
        restoreScrollPosition();
        // Same autoplay rule as onServiceConnected: only when stopped or paused on another list;
        // example: paused on this list with autoPlayTrack 3 plays nothing and still clears it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // One-time auto-play
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // autoStart is dropped once playlist and service both exist, whether or not it played.
            autoStart = false;
        }
    }

    /**
     * Send intent to the AudioService to play the indicated track index
     * @param index - The track position to play
     */
    private void playTrack(int index) {
        // The index is set first so both the adapter lookup and the service see the new current
        // track.
        if (playlist != null) {
            // Set new position in the playlist
            playlist.setCurrentIndex(index);
        }
        // If the adapter has no item for the index, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Without a bound service the local index still moves but playback does not start.
        if (audioService != null) {
            // Send playlist to the audioService
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send start intent to the service
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    Radio124100.this, audioService.getClass());
            // Only the track index travels in the intent; the playlist itself was handed over just
            // above.
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Set title to null so it will be redrawn
            trackTitleView = null;

            // If the connection was lost, the play intent doubles as the bind intent and
            // bindRequested stops onStart binding twice.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        // Items with id -1 are not track entries and go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups map to actions: 1-3 sounds, 4 share, 6 info, 11-19 cache and playback; any other
        // group falls to the base class.
        int group = item.getGroupId();
        Intent intent = null;
        AudioItem audioItem;
        switch (group) {
            case 1:
                // Ringtone
                if (canSetRingtone) {
                    // Sounds need system-settings write access first and storage permission
                    // second; requestWriteSettings resumes the chain from onActivityResult.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares the item's listening text as plain text through the system chooser flow;
            // errors become toasts and no intent is started.
            case 4:
                if (canShare) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = getListeningText(audioItem);
                            // An empty composed text falls back to the app's name in the
                            // listening_to format.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(
                                        this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        requestTrackInfo(audioItem);
                    }
                }
                break;
            case 18:
                // Delete
                boolean needToNotify = false;
                // Deleting resets the cache progress of that track; if it is the one playing in
                // the service, playback is halted first.
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist()) ?
                            playlist.isCurrentIndex(index) : false;
                    if (playingThis) {
                        // Halt playing
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        // Delete from cache if present
                        if (cacheService != null) {
                            // Progress 0 is how this code clears the cache state of a track.
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needToNotify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        needToNotify = true;
                    }
                    if (needToNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With the cache service unbound, deletion is delegated by intent;
                        // otherwise it is done directly.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, Radio124100.this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            case 11:
                // Download, then play when done
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-then-play: a PendingIntent to the audio service is built that
                        // plays this index once the download finishes.
                        int autoPlayCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String autoPlayTitle = audioItem.title;
                        // The play intent names this track index and player type 3, matching what
                        // playTrack sends.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // Playlist id, manager prefix and an optional title let the service
                        // identify and restore the right playlist when the intent fires later.
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124100_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", autoPlayTitle);
                        }
                        // A second PendingIntent that reloads the saved playlist file is embedded,
                        // so the service can load the list even if this activity is gone.
                        Intent playListIntent = Radio124100_PlaylistManager.createLoadIntent(this,
                                "Radio124100_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // PendingIntent.getService returns an existing one for an equal intent
                        // with the same code, and flags 0 keep its old extras.
                        PendingIntent loadList = PendingIntent.getService(this,
                                RequestCodes.next(), playListIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                loadList);
                        PendingIntent playIntent =
                                PendingIntent.getService(this, autoPlayCode, autoPlayIntent, 0);
                        // The download is started with autoplay through the bound service, or by
                        // intent with the same PendingIntent when unbound.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        Radio124100.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT"
                                        , playIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124100");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Background download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Background download with autoplay false, again via the bound service or by
                    // intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    Radio124100.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            // Tell the service to cache
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel works only while the cache service is bound.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                // Play the track
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124100");
                break;
            case 16:
                // Pause the track if it is the one playing
                boolean playingThis = false;
                if (audioService != null && playlist != null) {
                    // Pause reaches the service only when this index is the current track of the
                    // playlist it is playing.
                    playingThis = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(index)
                            : false;
                    if (playingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop the track if it is the one playing
                if (audioService != null && playlist != null) {
                    // Reuses the playingThis local declared under case 16, since switch cases
                    // share one scope.
                    playingThis = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(index)
                            : false;
                    if (playingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event consumed, even when its action did nothing.
        return true;
    }

    /**
     * Receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast receiver that gets notified when Playlist Manager is done
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's outcomes: loaded and expanded playlists are installed, a
         * missing file triggers expansion, and expansion errors stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // needToSync is computed before the field is replaced: true when the service has no
            // playlist or holds the old one; false when unbound or playing another list.
            if ("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Be sure to handle both expanded and file playlists
                boolean needToSync = audioService == null ? false
                        : audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist);
                // The loaded playlist gets repeat OFF and the shuffle mode of the list it
                // replaces.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load expanded playlist
                Playlist myPlaylist = Radio124100_PlaylistManager.getCurrentPlaylist();
                // The manager keeps the loaded playlist statically; null means nothing to install.
                if (myPlaylist != null) {
                    // Update the adapter
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter update so the current index is copied over
                    // before rows are drawn.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // Save at this point
                    savePlaylist();
                    // needToSync repeats the hand-over that syncPlaylistWithService may already
                    // have done.
                    if (needToSync) {
                        // Throw current playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls and blink are refreshed because the service may already be
                    // playing this list.
                    updatePlaybackUi();
                    // Ensure flashing cursor
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            // Start cursor blinking
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached playlist
                refreshPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Be sure to handle both expanded and file playlists
                boolean needToSync = audioService == null ? false
                        : audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSameAs(playlist);
                // Expansion is handled like a load, except no save is started here, since
                // refreshPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load expanded playlist
                Playlist myPlaylist = Radio124100_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    // Update the adapter
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (needToSync) {
                        // Throw current playlist into the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the progress indicator
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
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

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the current track position
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Keeps the service's current track when a new playlist arrives, then gives the new
        // playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's and is not the same list
                // as the new one, the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at its current item, the item is found
                    // in the new list by equality, then by URI; -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // Only a valid index is applied; otherwise the new playlist keeps its own.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state so row markers stay
                // correct.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request to set audio item as ringtone/notification sound/alarm sound
     * by requesting permission if necessary
     * @param requestCode - The request code, passed to both requester and results
     * @param trackIndex - The track index
     */
    private void requestPermissionAndSet(int requestCode, int trackIndex) {
        // The code and track are stored so the permission result and the dialog can finish or
        // clear the request; -1 means nothing pending.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is needed before a sound can be set; if granted, the sound is set at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks before the system prompt; OK requests the permission
                // with the stored code.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Rather not
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            // The positive button uses pendingRequestCode, equal to requestCode
                            // here, so the result switch can map it back.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Just do it
                                ActivityCompat.requestPermissions(Radio124100.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Any other button clears the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                        return;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abort
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch(requestCode) {
                // Codes 1-3 map to ringtone, notification and alarm; after setting, the pending
                // fields are cleared.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, distinguished by the button id it receives; cancelling
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1-3 come from requestPermissionAndSet; the track comes from pendingTrackIndex,
     * and an empty result array means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * From API 23 writing system settings is a special permission checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * -1 in either field means no sound request is waiting.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 0x32;

    /**
     * Ask the user to allow writing system settings before setting a sound
     * @param requestCode - The request code, passed to both requester and results
     * @param trackIndex - The track index
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The request is stored before the dialog so it can resume after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Rather not
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            // OK opens the system page for this package, and the result comes back
                            // under REQUEST_WRITE_SETTINGS.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Just do it
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            // Any other button clears the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                        return;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abort
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The permission is checked again instead of the result code; when granted, the
                // stored request continues to the storage-permission step.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Not granted
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // Other request codes pass straight to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set a track as a ringtone
     * @param trackIndex - The index of the audio item in the current playlist
     * @param ringtoneType - The type of sound (alarm, ringtone, or notification)
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure shows a toast and stops.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                // An invalid index yields no item and the error toast.
                if (audioItem != null) {
                    // Only non-streams can be set as sounds
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Let the service set the sound
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type.
                    startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(startIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Storage required to set file
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        // Convert ringtone type to a human-readable string
        final int typeStringResId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }
        return getString(typeStringResId);
    }

    /**
     * These flags gate both the context-menu entries and the matching cases in
     * onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private void requestTrackInfo(AudioItem audioItem) {
        // Show the track info dialog
        pendingItem = audioItem;
        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for pendingItem each
        // time it is shown.
        Radio124100.this.showDialog(3);
    }

    /**
     * Gates the share entry in the item context menu.
     */
    private boolean canShare = true;

    /**
     * True only when the bound service holds a playlist the same as this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager's static current playlist is set before the SAVE intent starts, since the
     * service saves that object to the named file.
     */
    private void savePlaylist() {
        // Save to private storage
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.SAVE", null
                , this, Radio124100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124100_playlist.json");
        Radio124100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog retVal = null;
        // Id 2 is the result dialog, id 3 the progress dialog; each is created once and reused
        // until removeDialog discards it.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                // Load track info
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task, forgets the item and removes
                // the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User pressed Cancel on the progress dialog. Cancel the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                retVal = progressDialog;
                break;
        }
        // Unknown ids go to the base class.
        if (retVal == null) {
            retVal = super.onCreateDialog(id);
        }
        return retVal;
    }

    private View trackInfoView;

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The result dialog is filled only while showingTrackInfo is true.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty title shows the track_has_no_title text instead.
                            String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleTextView.setText(text);
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, divider and text together, or
                        // hides all three with GONE; fillTrackInfo empties artist, album and year,
                        // so after it runs those sections are hidden.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            // We have artist
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // Hide the artist
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            // We have album
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // Hide the album
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            // We have year
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // Hide the year
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        // The stream section shows the status block built by fillTrackInfo.
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            // We have stream info
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            // Hide the stream info
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The description section also restores the saved scroll offset.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            // We have description
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog's views are
                                // laid out.
                                if (scrollView != null) {
                                    // Restore the saved scroll position once laid out
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Hide the description
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Get track info
                if (pendingItem != null) {
                    // The item is captured as final for the listener; the result returns through
                    // loadTrackInfo, which swaps the progress dialog for the result.
                    final AudioItem currentItem = pendingItem;
                    TrackInfoTask.Listener callback = null;
                    // Live streams are queried over the network unless their URI matches
                    // lastBadHtml, in which case empty info is shown at once.
                    if (currentItem.type.isLiveStream()) {
                        if (differsFromLastBad(currentItem.uri)) {
                            // Launch the info task on this track
                            pendingItem = currentItem;
                            callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 streamInfo) {
                                    Radio124100.this.loadTrackInfo(currentItem, streamInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{currentItem.uri});
                        } else {
                            loadTrackInfo(currentItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = currentItem;
                        callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 streamInfo) {
                                Radio124100.this.loadTrackInfo(currentItem, streamInfo);
                            }
                        };
                        // Assets are read from an AssetFileDescriptor, with the playlist folder as
                        // prefix; example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = currentItem.uri;
                                String assetFolderName = playlist != null ? playlist.folder : null;
                                // An empty or null folder leaves the bare file name.
                                if (assetFolderName != null && !"".equals(assetFolderName)) {
                                    fileName = assetFolderName + "/" + fileName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                // When the asset cannot be opened, the dialog still appears with
                                // title and description only.
                                trackInfoTask = null;
                                pendingItem = null;
                                // Show the dialog with what we have
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio124100.this.removeDialog(3);
                                            // Fill the fields and display the dialog
                                            Radio124100.this.fillTrackInfo(currentItem,
                                                    TrackInfo2.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Radio124100.this.showDialog(2);
                                            Radio124100.this.differsFromLastBad(currentItem.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other tracks are fetched by URI with the remote task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore with nothing in flight,
                    // the progress dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio124100.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called from a task listener: task state is cleared at once, and dialog work is posted to the
     * main thread through handler.
     */
    private void loadTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Cleanup
        trackInfoTask = null;
        pendingItem = null;
        // Fill the fields and display the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown, and the
                    // scroll offset is reset for a new track.
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio124100.this.showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the spinner and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before the menu exists the start is only recorded; onCreateOptionsMenu calls this again once
     * the item is found.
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
     * This shared preference file stores the repeat and shuffle modes; the scroll position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode is taken from the playlist first, then from the service, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Scrolls back to the saved first-visible row, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save the first visible view index
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Just use the top position if no visible views
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                // No fully visible row yields NO_POSITION, which is saved as 0.
                firstVisiblePosition = 0;
            }

            SharedPreferences activitySettings = getPreferences(MODE_PRIVATE);
            if (activitySettings != null) {
                SharedPreferences.Editor preferencesEditor = activitySettings.edit();
                if (preferencesEditor != null) {
                    // The scroll row, playback state and current index are written together.
                    preferencesEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before the activity can be
                    // destroyed.
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Sets the dialog strings from the item and fetched info; artist, album and year always end up
     * empty.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // Fill the dialog fields
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Fill with real data
            String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line; example: item "Jazz FM" and song "Blue"
            // give "Jazz FM", an empty line, then "Blue".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : audioItem.title;
            // Status is online for any non-zero status, then lines for current and unique
            // listeners, peak, maximum and bitrate, each separated by the platform line separator.
            trackInfoShoutcast = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            // Just plug title and description
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, never from the fetched info.
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so refresh or recreation can return to it.
        saveScrollPosition();
        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
        // A swatch of -1 leaves the control row's background alone; applyTheme then uses the
        // background color, or the theme when that is -1.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout row = (LinearLayout) findViewById(R.id.music_controls);
            if (row != null) {
                row.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(backgroundColor);
    }

    @Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            // Show a share action in the action bar
            android.view.MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share action
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner requested earlier
        // is replayed now that the item is known.
        if (needRefreshAction) {
            // Refresh field is used to animate action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            // Remove Refresh action
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Check whether the device has telephony
     * @return - true if there is a phone or it cannot be determined
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsSound needs it.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean retVal = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Remember
                saveScrollPosition();
                // Scroll is saved first, so the adapter update after expansion returns to the same
                // row.
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124100");
                retVal = true;
                break;
            // Share prefers the service's now-playing text plus the stream URI for remote items,
            // then this playlist's current item, then the app's name.
            case R.id.share:
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() == 0
                            || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    info = trackTitle;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track; an index of -1 means nothing to
                    // describe.
                    info = getListeningText(playlist.getCurrentItem());
                }
                // Empty text falls back to the app name in the listening_to format.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(intent);
                retVal = true;
                break;
            // This item always just shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            // The shuffle cases pass no message, so no toast; retVal stays false and the base
            // class also sees the item.
            case R.id.shuffle_mode_off: {
                // Turn off shuffle
                String message = null;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.shuffle_mode_on: {
                // Turn on shuffle
                String message = null;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                break;
            }
            // Repeat items need a playlist; without one they report unhandled and go to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Set repeat mode
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Set repeat mode
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Set repeat mode
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.stop:
                // Tell the service to stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                retVal = true;
                break;
        }
        // Handled items return true; otherwise the base class decides.
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to service and playlist, stores it under "REPEAT_MODE" by enum name, and
     * toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Set on the service
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appSettings = getPrefs();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist object, then persists it
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Make the change
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Reprogram the audio service's playlist
                audioServicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences appSettings = getPrefs();
        if (appSettings != null) {
            SharedPreferences.Editor editor = appSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused so repeated mode changes replace the text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate; a pending item is saved only when a fetch is
        // running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Remember the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The dialog's scroll offset is captured only while it is showing.
            View mainView = trackInfoView.findViewById(R.id.scrollview);
            if (mainView != null) {
                trackInfoScrollY = mainView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of the refresh action
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get the player from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between the request and the connection callback;
        // onStop resets it on unbind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent =
                new Intent("com.mivorio.dev278432.app473381.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
            // Player type 3 is the same value this activity sets on the service elsewhere.
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop nulls them, so each start registers fresh
        // ones.
        if (audioReceiver == null) {
            // Add receiver for broadcasts from the audio service
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Registered for both ringtone outcomes.
        if (ringtoneReceiver == null) {
            // Add receiver for broadcasts from the ringtone setter service
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            // Add receiver for broadcasts from the playlist manager service
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Sync the UI to what's playing
        updatePlaybackUi();
    }

    private boolean bindRequested;

    /**
     * Syncs title, time and buttons with the service, but only when it is playing this playlist.
     */
    private void updatePlaybackUi() {
        // Update control state
        if (audioService != null && isPlayingPlaylist()) {
            // With a track, the title is written only when the view is not cached, then the time
            // is shown, with -1 as "0:00".
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying()) {
                    // Start updates if playing
                    if (timeCurrentView != null) {
                        // Existing callbacks are removed first so only one updater chain runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Play/pause visibility follows the service's playing flag.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playing counts only for this playlist; the play and pause buttons are always shown one at a
     * time.
     */
    private void updateControls(boolean playing) {
        // Show play or pause
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // View play button if paused or stopped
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
            // View pause button if playing
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio124100_PlaylistManager.isSavingOrExpanding(this)) {
            // Make sure the latest expanded playlist is saved
            savePlaylist();
        }
        // No more cache synching
        if (cacheSyncTask != null) {
            // The sync task is cancelled so it cannot redraw after the views are gone.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and nulled so onStart re-registers them.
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
        // Callbacks are removed from both views because progressUpdater may have posted on either.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are forgotten so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist checks the manager: EXPANDED triggers a new expansion,
        // SAVED a reload.
        if (playlistExpandable) {
            // Ping the playlist manager to see if we should update
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio124100_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day limit as onCreate.
                startLoadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        // The blink is stopped before super.onDestroy so it no longer touches the time view.
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * The LOAD intent asks the manager for the saved file if newer than maxAgeMillis; a 0 limit
     * rejects any saved file.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        // Load from file
        Intent startIntent = new Intent("com.mivorio.dev278432.app473381.Radio124100.PlaylistManager.action.LOAD"
                , null, this, Radio124100_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio124100_playlist.json");
        // The age limit is passed in milliseconds under MAX_AGE_MILLISECS.
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(startIntent);
    }
}
