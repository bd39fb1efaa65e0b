/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService, with a bound AudioCacheService for offline copies. The
 * playlist is built straight from resource arrays in onCreate, or, when Playlist.isExpandable says
 * so, loaded or expanded by the Radio157780_PlaylistManager service. That service returns its
 * result through a static current playlist and local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three receivers, and onStop saves the
 * playlist and undoes each of those steps, so they stay paired within every start/stop cycle. The
 * activity and the service share Playlist objects, and isPlayingRadio, which checks that the
 * service's playlist is the same as this one, gates AudioService broadcast handling and
 * updateNowPlaying.
 */
package com.mivorio.dev278432.app473381;

import android.Manifest;
import android.app.Activity;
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
 * The activity implements both adapter listener interfaces, so the PlaylistAdapter built in
 * refreshAdapter with this as its listeners sends row taps to onItemClick and row context menus to
 * onCreateItemContextMenu.
 */
public class Radio157780 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Holds -1 until onCreate resolves it through AppInfo.getAppNameId. The share actions use it
     * to name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and re-applied in onCreate, and the Stopped handling compares it with the
     * no_track string.
     */
    private String statusText;

    /**
     * Set from the binder's serviceRef in onServiceConnected and cleared only in onDestroy, so it
     * can still point to the service from an earlier bind after onStop. Every use checks it for
     * null.
     */
    private AudioService audioService;

    /**
     * Passed to showDialog, onCreateDialog and onPrepareDialog; the progress dialog is shown while
     * a task fetches metadata, and the track info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;

    /**
     * Null until built from resources or delivered by the playlist manager. onServiceConnected may
     * swap it for the service's own instance when both are the same playlist, so that they share
     * one current index and state.
     */
    private Playlist playlist = null;

    private AudioHolder cacheHandle = null;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService = null;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption and cleared in onStop, so a running cache reconciliation stops
     * once the activity leaves the screen.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view offset.
     */
    private View trackInfoView;
    /**
     * The track info fields below are filled by the metadata listeners or setTrackInfo, read by
     * onPrepareDialog, and saved in onSaveInstanceState, so the dialog content survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when the info dialog is shown until OK or cancel; a saved true makes onCreate skip
     * the daily playlist refresh by using a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The track whose metadata is being fetched. Non-null means the progress dialog is in
     * progress; it is saved as a parcelable and counts as showing track info on restore.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it;
     * the result handlers clear it.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * A live stream whose uri equals this value skips the stream metadata query in onPrepareDialog
     * and shows empty info instead. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service and its JSON file rather than
     * being built directly from resource arrays. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh creation not opened from a notification; cleared once the service and
     * playlist are both present, so auto-play from the first track happens at most once per
     * creation.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainedForConfig;

    /**
     * The first three codes serve both as runtime permission request codes and as the selector for
     * the ringtone type. Write settings uses a separate value so onActivityResult can tell its
     * result apart.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;
    /**
     * Starting value only; applyToolbarTheme replaces it when a toolbar theme resource or a swatch
     * text colour is available.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's menu item. It is null before onCreateOptionsMenu and whenever the
     * refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can show it once the item is available. It is saved in instance state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in instance state.
     */
    private boolean needRefreshAction;

    /**
     * Target of a ringtone request while the write settings or storage permission flow is pending;
     * -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingAudioIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * With these three flags false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * One Toast reused by showToast, so a new status message replaces the text of the current
     * toast rather than queueing another one.
     */
    private Toast toast = null;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the
     * service's playlist and then runs any pending auto-play exactly once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object; the cast assumes the service
            // returned a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // When the service is paused on this playlist, the elapsed time blinks, matching the
            // Paused broadcast handling.
            if (audioService != null && isPlayingRadio() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // A service with an empty or missing playlist receives the activity's playlist, while
            // a service with a non-empty playlist is left alone unless it is the same playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The service holds another instance of the same playlist; use it
                        playlist = servicePlaylist;
                        audioService.playerType = 3; // Radio
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Push our playlist to the service as its initial playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // Radio
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack extra wins over auto-play from the start. Both flags
                // are cleared so the track plays only once per creation. As in refreshAdapter, it
                // plays only when the service is stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingRadio());
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning here skips the auto-play-from-start branch, because the explicit
                    // track has already consumed this creation's one auto-play.
                    return;
                }

                if (autoPlayOnStart)
                {
                    if (mayPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the service to the shared cache
     * file, then asks it to load and delete this activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio157780_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the handle on disconnect stops later code from using a holder tied to the
            // lost service.
            cacheHandle = null;
        }
    };

    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested and cleared in onStop. It keeps onStart from binding a
     * second time while the first bind has not yet connected.
     */
    private boolean bindRequested = false;

    private TextView trackTitleView;
    private boolean blinkVisible = false;
    // Toggles the elapsed time on and off while paused
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(TextView.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation so that recreation
     * does not replay it; -1 means no explicit track.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service's position once a second. Each run updates the seek bar when there is one
     * and always updates the time text; a position of -1 shows "0:00". It reschedules itself only
     * while the service reports playing, so the chain ends on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next run is posted on the seek bar, so onStop removes callbacks from
                    // both the seek bar and the time view to end either chain.
                    if (audioService.isPlaying())
                    {
                        // Still playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Still playing
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the controls and list, restores saved fields, then chooses how the playlist arrives.
     * A playlist built from resources is shown at once, while a manager-driven playlist arrives
     * later through PlaylistManagerReceiver. Playback start is left to onServiceConnected or
     * refreshAdapter once the service is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio157780_activity_title);

        // The layout's control area is a stub filled with the radio controls. With View.NO_ID the
        // inflated view keeps the id from its own layout root instead of taking the stub's id,
        // which onToolbarSwatchReady relies on when it looks up R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and given a listener only when the
        // layout contains it; onClick tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The rows' changes do not alter the RecyclerView's own size, so layout can skip resizing
        // it on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean fromNotification = false;
        boolean statePreviouslyShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore fields
            statePreviouslyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = statePreviouslyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch that was in flight counts as showing track info, which later forces
            // a zero maximum cache age for the playlist load.
            if (pendingTrack != null)
            {
                statePreviouslyShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Scroll offset is applied in onPrepareDialog

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable  = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Saved state means recreation, so the explicit track is ignored and playback is not
            // restarted after rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing immediately when created without saved instance state
        // but do not start playing when returning to an activity instance
        autoPlayOnStart = savedInstanceState == null && ! fromNotification;

        // The manager is already working, so no new load is started here. Only a fresh creation
        // recomputes the flags, and the refresh item shows progress only while the manager is
        // expanding.
        if (Radio157780_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio157780_track_types, R.array.Radio157780_track_files);
            }

            if (Radio157780_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio157780_track_types, R.array.Radio157780_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. A cached playlist file younger
                // than that may be reused, while a restore with track info showing passes 0.
                long maxCacheAge = ! statePreviouslyShowingTrackInfo && ! showingTrackInfo ?
                        24 * 60 * 60 * 1000 : // Check for update once a day
                        0;
                loadPlaylist(maxCacheAge);
            }
            else
            {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio157780/radio_playlist_83";
                expander = expander.fromResources(this, R.array.Radio157780_track_files,
                        R.array.Radio157780_track_titles, R.array.Radio157780_track_descriptions, R.array.Radio157780_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                Playlist newPlaylist = expander.build();

                playlist = newPlaylist;

                // audioService is still null at this point, so refreshAdapter only shows the list
                // and skips auto-play; onServiceConnected starts playback after binding.
                refreshAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is stored so rotation changes can be compared against it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme rather than from a
        // palette swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Picks the accent colour, either the theme's primary colour (for -1) or the given swatch text
     * colour, and derives the secondary colour from it. It then tints the play, pause and stop
     * icons and colours the title and time text; each view is skipped when absent.
     */
    private void applyToolbarTheme(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = swatchTextColor;
        }

        // The secondary colour falls back to the accent colour when no toolbar theme resource
        // exists.
        secondaryThemeColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Tint play/pause/stop colors explicitly
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null)
        {
            playControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null)
        {
            pauseControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(themeColor);
        }

        ImageView stopControl = (ImageView) findViewById(R.id.stop);
        if (stopControl != null)
        {
            stopControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called with the toolbar's palette colours. An rgb of -1 leaves the control bar background
     * unchanged, but the text colour is always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mcLayout != null)
            {
                mcLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Start the playlist manager to load the playlist from a JSON file
     */
    private void loadPlaylist(long maxCacheAge)
    {
        // The manager service reads the JSON file named below and answers with a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast. On NOT_LOADED, PlaylistManagerReceiver falls back to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.action.LOAD", null,
                this, Radio157780_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157780_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, and then runs pending auto-play when the service is bound. Until the
     * service is present, the auto-play flags stay set for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio157780));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist keeps its paused
                // track rather than being restarted.
                boolean alreadyQueued = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !alreadyQueued))
                {
                    // Service was stopped, or paused on another playlist, so start playing from this one
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean alreadyQueued = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyQueued))
                {
                    // Service was stopped, or paused on another playlist, so start playing from this one
                    playTrack(0);
                }
            }

            // Cleared whether or not playback started, so a later adapter refresh from a playlist
            // broadcast does not auto-play again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's private preferences. RecyclerView.NO_POSITION, for example for an
     * empty list or a row taller than the screen, is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences == null)
        {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
            editor.putInt("listIndex", listIndex);

            if (playlist != null)
            {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are on disk before the activity goes
            // further into the background.
            editor.commit();
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if( preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Reads the player type preference, binds both services unless already bound, and registers
     * the receivers for service state, ringtone results and playlist manager results. It ends by
     * refreshing the now playing display with whatever service reference is held.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;

            // The START action and player type 3 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound)
        {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is only cleared in onDestroy, so after a restart this refresh can use the
        // earlier service reference before the new bind connects.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in reverse: it saves the playlist if needed, cancels the cache task, unbinds
     * both services, unregisters the receivers and stops the progress polling. It also drops
     * cached views so they are looked up again next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist to disk before unbinding
        if (playlistExpandable && ! Radio157780_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Dropping the cached title view also makes the next updateNowPlaying fetch the title from
        // the service again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Empty body without a call to the superclass, so nothing runs when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels the metadata task and stops the blink timer before the superclass teardown, so
     * neither can touch this activity afterwards.
     */
    @Override
    public void onDestroy()
    {
        if (pendingLoadTask != null)
        {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Saves the list position on every pause, so it also survives when the process is killed while
     * in the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * For a manager-driven playlist only: a playlist that the manager expanded while this activity
     * was stopped is expanded again, and a saved one is reloaded with a one-day maximum age of
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio157780_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match the keys onCreate reads, including "LastBad7Html" and
     * "GettingTrackInfo". The scroll offset is written only while the info dialog is showing;
     * otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Supplies the layout that contains the recycler, the control stub and the ad container looked
     * up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control taps by view id. Play, pause and stop need a bound service and are sent
     * as intents to it. Previous and next go to the service only when it plays this playlist;
     * otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int resource = v.getId();
        if (resource == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this playlist and player type before the play intent starts it
                // at the playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // Radio
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);  // Radio
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio157780");
            }
        }
        else if (resource == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resource == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resource == R.id.prev)
        {
            // isPlayingRadio being true also guarantees audioService is non-null for the intent
            // below.
            if (isPlayingRadio())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resource == R.id.next)
        {
            if (isPlayingRadio())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    Playlist.AdvanceMode advance = Playlist.AdvanceMode.MANUAL;
                    playlist.advance(advance);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (resource == R.id.indicator_shuffle)
        {
            // Toggles between exactly two modes; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resource == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
            {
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
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio157780_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Start the playlist manager to do the work of building the playlist
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio157780_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio157780/radio_playlist_83";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio157780_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio157780_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio157780_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio157780_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio157780_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157780_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh item, or start it once the menu is ready
        showRefreshItem();
    }

    private void showRefreshItem()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        startProgressOnReady = startWhenReady;
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressOnReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item only when shareOnActionBar is set, and the refresh item only when
     * needRefreshAction is set. When progress was requested before the menu existed, it is shown
     * now through showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Caching the item lets showRefreshItem and hideRefreshItem swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh, the current track item, stop and share are always consumed. Shuffle items leave
     * handled false, so the superclass also sees them, and repeat items are consumed only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String statusMessage = null;
        final Playlist.RepeatMode repeat;
        final Playlist.ShuffleMode shuffle;

        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio157780");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            case R.id.share:
            {
                // While the service is active, the share text comes from the service's now playing
                // text plus the track's uri when it is remote, whatever playlist the service is
                // playing. Otherwise it comes from this playlist's current item through
                // buildNowPlayingText, with the app name as the last fallback.
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Does the audio item have a web address to be shared?
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Share it
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);

                return true;
            }

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                // statusMessage is still null here, so these menu paths change the mode without a
                // toast.
                setShuffleMode(shuffle, statusMessage);
                break;

            case R.id.shuffle_mode_off:
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, statusMessage);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, statusMessage);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, statusMessage);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, statusMessage);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A delayed ad load from the superclass reloads the content ad into the same container used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist; otherwise it
     * returns, so another activity's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingRadio())
            {
                // The player may be playing other content
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name.
                String stateValue = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateValue))
                {
                    // Preparing shows the new title, switches to the pause control, stops the
                    // blink and resets progress to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updateNowPlaying also restarts the once-a-second position polling for
                        // the playing track.
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Stopped clears the title but keeps the no_track message, so a user who
                        // saw that message still sees it after stopping.
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // Clear the now playing text but don't clear the "no track" message
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraw list items for the changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Without a seek bar only the time text is updated; a missing position extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message. A real text received
                // while stopped is blanked unless the title already shows no_track, in which case
                // it is displayed.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
                    // Player is stopped
                    newText = "";
                }

                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown in place of the track title; a null message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes results from the playlist manager. A loaded or expanded playlist replaces the
     * activity's playlist and is handed to the service, and a failed load falls back to expansion.
     * Only an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is given the new playlist
                // when it has none or when it was playing the old version of this playlist.
                boolean pushQueue = audioService == null ?
                        false :
                        audioService.getPlaylist() == null ?
                                true :
                                audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode carries over from the old
                // playlist. Repeat is reset to OFF.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The local variable shadows the field, so the field is reached through
                // Radio157780.this.
                Playlist playlist = Radio157780_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio157780.this.playlist = playlist;
                    Radio157780.this.playlist.repeatMode = repeat;
                    Radio157780.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Radio157780.this.playlist);

                    refreshAdapter();
                    // A loaded playlist is saved back through the manager; the expanded branch
                    // does not save, because that expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (pushQueue)
                    {
                        audioService.setPlaylist(Radio157780.this.playlist);
                        audioService.playerType = 3; // Radio
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingRadio()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            { // The playlist manager could not load the playlist file
                // The JSON file could not be loaded, so the playlist is rebuilt from the resource
                // arrays.
                Radio157780.this.expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            { // The playlist manager expanded the playlist successfully
                boolean pushQueue = audioService == null ?
                        false :
                        audioService.getPlaylist() == null ?
                                true :
                                audioService.getPlaylist().isSameAs(playlist);

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist playlist = Radio157780_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio157780.this.playlist = playlist;
                    Radio157780.this.playlist.repeatMode = repeat;
                    Radio157780.this.playlist.shuffleMode = shuffle;
                    syncServicePlaylist(Radio157780.this.playlist);

                    refreshAdapter();

                    if (pushQueue)
                    {
                        audioService.setPlaylist(Radio157780.this.playlist);
                        audioService.playerType = 3; // Radio
                    }
                }
                // Progress is hidden even when the manager's current playlist is null, so the
                // refresh spinner does not remain.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { // The playlist manager saved the playlist successfully
            }
            else if ("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant when present; only
                // ERROR_EXPANDING has a reaction.
                String statusValue = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio157780");
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs reports equal to this
     * one. Control and broadcast handling depends on it.
     */
    private boolean isPlayingRadio()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Every entry uses its group id for the action and its item id for the row position;
     * onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone entry
     * also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellularPhone())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache's items for a file that can be downloaded
        if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
        {
            if (cacheService != null && cacheService.isCached(item.uri))
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
            else
            {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Groups select the action and item ids give the playlist position. An item id of -1, or an
     * unknown group, goes to the superclass. The ringtone groups first need write settings access
     * and then storage permission; the download groups go through the bound cache service when
     * present, otherwise through an intent to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final AudioItem selectedItem;

        switch (item.getGroupId())
        {
            case 6: // Track info
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // onPrepareDialog reads pendingTrack and starts the fetch, so it must be
                        // set before showDialog.
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // Write settings access comes first; without it, the request waits in the
                    // pending fields until onActivityResult.
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(REQUEST_WRITE_STORAGE_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionThenSetRingtone(REQUEST_WRITE_STORAGE_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(selectedItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // Share it
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // Download, then play
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so
                        // neither the play intent nor the playlist load intent replaces an
                        // existing PendingIntent with the same intent and code.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio157780_PlaylistManager.getPrefsKeyPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio157780_PlaylistManager.createLoadIntent(this, "Radio157780_playlist.json");
                        // The load intent lets the receiver of the play intent reload this
                        // playlist's JSON file before playing the given index.
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // The cache service starts playback through playPendingIntent once the
                            // download finishes; without a bound service the same request goes in
                            // as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio157780");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && cacheService != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio157780");

                break;

            case 16: // Pause
            {
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop apply only when the selected row is the service's current
                    // track on this same playlist; any other row is ignored.
                    boolean currentIndex = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePlaylist && currentIndex)
                    {
                        audioService.playerType = 3; // Radio
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentIndex = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePlaylist && currentIndex)
                    {
                        audioService.playerType = 3; // Radio
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: // Delete cached file
            {
                // The row's cache progress is reset to 0, after stopping playback first when the
                // row is the current track. The list is redrawn only when something changed.
                boolean notify = false;
                if (audioService != null && playlist != null)
                {
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSelected = playlistIsSame && playlist.isCurrentIndex(position);
                    if (playlistIsSame && isSelected)
                    {
                        audioService.playerType = 3; // Radio
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        notify = true;
                    }

                    if (notify)
                    {
                        // Redraw list items for change of state
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // Remove download
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteFromCache(selectedItem.uri);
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
     * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill.
     * Dismissing it by OK or cancel clears showingTrackInfo, so it is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        LayoutInflater inflater;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title);
                dlgBuilder.setView(trackInfoView);
                dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                  {
                                      showingTrackInfo = false;
                                  }
                              });
                dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     showingTrackInfo = false;
                                 }
                             });
                dialog = dlgBuilder.create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog, so the next request
                // builds a fresh one; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingLoadTask != null)
                        {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it shows each optional section (artist, album, year, the
     * trackInfoShoutcast text and description) with its heading and divider only when the text is
     * non-empty. For the progress dialog it starts the metadata task that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll offset
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the view is laid out; the offset is
                            // restored only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                // Live streams are queried through StreamInfoTask unless the uri matches
                // lastBadHtml, in which case empty info is shown at once.
                if (track.type.isLiveStream())
                {
                    if (differsFromLastBadHtml(track.uri))
                    {
                        pendingTrack = track;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(TrackInfo2 metadata)
                            {
                                showTrackInfo(track, metadata);
                            }
                        });
                        pendingLoadTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingTrack = track;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onResult(TrackInfo2 info)
                    {
                        // A null result yields empty fields; a null or empty tag title falls back
                        // to the item's own title, and a null artist, album or year is shown as an
                        // absent section.
                        final String title = info != null ? info.title : "", artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        pendingLoadTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    pendingLoadTask = task;
                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are read from the playlist's folder when it has one. For example,
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingLoadTask = null;
                        pendingTrack = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(tagListener);
                pendingLoadTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // No pending track remains, for example after the fetch was cancelled, so the progress
            // dialog is removed; the post runs this after onPrepareDialog returns.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the pending state at once, then on the UI handler swaps the progress dialog for the
     * info dialog, filled by setTrackInfo with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        pendingLoadTask = null;
        pendingTrack = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. A non-empty song title is appended below the
     * item title after two line separators, so "Station" and "Song" become "Station", a blank
     * line, then "Song". Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        String shoutcastText;
        // The empty check compares by reference with the object TrackInfo2.empty() returns.
        if (metadata != null && metadata != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri; when lastBadHtml is null, any non-null uri differs.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores it under "PLAYLIST_MODE" in the shared audio preferences. A toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, then to the activity's playlist, and
     * is stored under "REPEAT_MODE". A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Before API 23 the settings permission is granted at install time, so the check passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void checkPermissionThenSetRingtone(int requestCode, int audioIndex)
    {
        // The pending request code and index survive the asynchronous permission flow. Every exit path
        // resets them to -1.
        pendingRequestCode = requestCode;
        pendingAudioIndex = audioIndex;
        // Without the permission, either a rationale dialog asks first or the system request
        // starts directly; both routes end in onRequestPermissionsResult, which performs the
        // action and clears the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read when the button is pressed, so
                                    // the request code matches the switch in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Radio157780.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingAudioIndex = -1;
                                    break;
                            }
                        }

                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingAudioIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingAudioIndex = -1;
        }
    }

    /**
     * Shows a rationale dialog. OK opens the system screen for granting this package write
     * settings access, with the pending fields left set for onActivityResult; any other button or
     * cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioIndex)
    {
        pendingRequestCode = requestCode;
        pendingAudioIndex = audioIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingAudioIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingAudioIndex = -1;
                    }
                });
    }

    /**
     * The result code is not consulted; the write settings access is checked directly instead.
     * When granted with a pending request, the flow continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingAudioIndex != -1)
                {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingAudioIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingAudioIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as for an interrupted request, performs nothing. The pending
     * fields are cleared afterwards in every case, so each request acts at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingAudioIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingAudioIndex = -1;
    }

    /**
     * statusText is stored first so it is saved even when the title view is not found; the view is
     * looked up once and cached.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The time view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The pause button replaces the play button only when the service is playing this playlist.
     * For example, a service playing another playlist leaves play visible.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingRadio();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and controls from the service, but only for this playlist.
     * The title is fetched only when the cached title view was dropped, as in onStop or playTrack.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingRadio())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps at most one polling chain posted on the time view.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, this forces the time visible so it is not left hidden mid-blink;
     * without a time view the timer keeps running.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily; both it and the time are reset to their starting values.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track when it is the same playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist just receives the new one; playback state is copied
            // over only when the service already had a playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist differs from this one, the new playlist is handed
                // over only if it is the same playlist. It then inherits the service's current
                // track, found by item or by uri when the service's index no longer points at that
                // item; an index of -1 leaves it unchanged.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3; // Radio
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the playlist's current index even when playback cannot start, then asks the service to
     * play that row. When not bound, it binds with the same play intent and leaves the display
     * update to onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so a missing adapter or an out-of-range row starts
        // nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; // Radio
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes updateNowPlaying fetch the new track's title.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and a
     * phone for the plain ringtone type. The first failure shows a toast and returns; otherwise
     * SetRingtoneService receives the item, its folder and the ringtone type.
     */
    private void setAsRingtone(int itemIndex, int type)
    {
        // External storage has to be mounted
        if (! isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can only be set on a phone
        if ( !isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Builds the sharing text from a track's metadata. For example, title "Song", artist "A" and
     * year "1999" give "Song (A, 1999)", and a remote item appends a space and its uri. A track
     * without a title falls back to its uri. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText;
        if (audioItem == null)
        {
            nowPlayingText = "";
        }
        else if (audioItem.title == null || audioItem.title.length() == 0)
        {
            nowPlayingText = audioItem.uri == null || audioItem.uri.length() == 0 ?
                    "" :
                    audioItem.uri;
        }
        else
        {
            nowPlayingText = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear =  year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                nowPlayingText += " (";
                if (hasArtist)
                {
                    nowPlayingText += artist;
                    if (hasAlbum)
                    {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear)
                    {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    nowPlayingText += album;
                    if (hasYear)
                    {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }

            if (audioItem.isRemote()) // If the track has a link
            {
                if (nowPlayingText.length() > 0)
                {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on a device without
     * telephony, does not.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves OK and Cancel, so listeners must branch on which; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The static current playlist must be set before the service starts, because the manager saves
     * that object rather than anything carried in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio157780.PlaylistManager.action.SAVE", null,
                this, Radio157780_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio157780_playlist.json");
        Radio157780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The current playlist's mode wins, then the service's mode, then SEQUENTIAL; sort starts
     * null, so the lookup always runs.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode sort = null;

        if (sort == null)
        {
            if (playlist != null)
            {
                sort = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                sort = audioService.getShuffleMode();
            }
            else
            {
                sort = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sort;
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk and the player state
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Read on the background thread for every playlist, service and cache access the task
         * makes.
         */
        Radio157780 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist tasksPlaylist = activity.playlist;
            boolean changed = false;
            if (tasksPlaylist != null && activity.cacheService != null)
            {
                // Network state is read once per run, so all queued downloads in one pass see the
                // same value.
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A non-matching service playlist uses an empty item, so no row counts as
                    // current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // For downloaded entries: a cached flag whose file is gone is cleared;
                            // a DOWNLOADED state without the flag gets the flag when the file
                            // exists, or NONE otherwise. Queued items start downloading when
                            // online, and rows marked playing or streaming that are not current
                            // become STOPPED.
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Entries marked downloaded whose file is gone lose the
                                    // downloaded flag.
                                    if (!activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: streaming, playing or paused. A
                            // stopped service leaves the row's state unchanged.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only file presence is reconciled; playback states are
                    // left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when a state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
