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
import android.text.format.DateUtils;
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

public class Radio123603 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Set only while the menu keeps its refresh entry; startRefreshing and stopRefreshing swap its
     * action view, and while it is null any refresh request has to wait for onCreateOptionsMenu to
     * replay it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner asked for before the menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation under the "StartProgressWhenActionReady" key.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set when the playlist is
     * expandable and is saved with the instance state so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Each of these three flags gates both adding its entry in onCreateItemContextMenu and acting
     * on it in onContextItemSelected, so while a flag is false neither side offers or performs
     * that sound action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates sharing a single track from the context menu; shareInActionBar below instead decides
     * whether the toolbar share entry is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * -1 means the string id of the app name has not been looked up yet; onCreate fills it once,
     * and share messages fall back to that name when they have no other text.
     */
    int appNameId = -1;
    private Toast toast = null;
    /**
     * True when the track arrays describe a playlist the manager service must expand; it drives
     * the refresh entry, the reload in onRestart and the file save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    private int toolbarColor;
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Read again from PodcastPreferences on every onStart, so a change made on another screen
     * takes effect the next time this one becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh launch that did not come from the notification; the first chance to
     * play, in onServiceConnected or updateList, clears it so a later reconnection does not start
     * playback again.
     */
    private boolean autoPlayFirst;
    /**
     * Last text put in the track title view, kept even while the view is missing so it can be
     * saved and restored; the service receiver compares it with the no_track string before
     * blanking it.
     */
    private String statusText;

    /**
     * Built here, taken from the playlist manager, or swapped for the service's own instance when
     * both describe the same list; the adapter must always be pointed at whichever instance this
     * field holds.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected and serviceBindPending covers the gap after
     * bindService, so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;
    /**
     * Set only while the cache service is connected; every use checks it for null and falls back
     * to starting AudioCacheService with a command intent when it is missing.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; the task's boolean result decides whether the list adapter
     * is refreshed.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A sound request waiting on a permission step: the type is 1 for ringtone, 2 for notification
     * and 3 for alarm, the position is the playlist index, and -1 in both means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick so the time view alternates between shown and hidden.
     */
    private boolean timeBlinkOn = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioHolder audioHolder;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity, so posted work runs on its main thread; the track info code posts
     * dialog changes through it instead of changing dialogs inside the caller.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips visibility: with timeBlinkOn false the first tick hides the time view and
     * sets the flag, the second shows it again, so one full blink takes two ticks; ticks do
     * nothing until the time view has been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Rotation of the default display captured once in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
     * saved state so a rotation does not replay it; -1 means none, and it is reset to -1 as soon
     * as it has been used.
     */
    private int autoPlayTrack = -1;

    // Track info dialog
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs: DIALOG_GETTING_TRACK_INFO shows progress and starts the fetch in
     * onPrepareDialog, then showTrackInfo removes it and shows DIALOG_TRACK_INFO with the result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once in onCreateDialog and filled on every onPrepareDialog, so each section can be
     * shown or hidden per track.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog, taken from its scroll view in onSaveInstanceState and
     * applied again after the description is set; showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the OK button or a cancel; onPrepareDialog fills the info view
     * only while it is set, and it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Texts of the info dialog sections; a null or empty value hides that section's heading,
     * divider and text together. All six are saved and restored by key name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so a recreated activity still
     * has the item when the progress dialog is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL remembered by differsFromLastBad; a live item whose URL equals it gets
     * empty info instead of another read.
     */
    volatile String lastBadHtml;


    // ---------- Overrides ----------
    @Override
    protected boolean isToolbarEnabled()        { return true; }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()       { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean getHandleCustomWindowColor()           { return false; }
    @Override
    protected boolean isDetailActivity()        { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title comes from the activity title resource, and the type below is the
        // fixed string "Radio".
        return getString(R.string.Radio123603_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        // The layout must hold the music_controls ViewStub, the recycler and the contentAdLayout
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, then either builds the
     * playlist at once or asks the playlist manager for it. Service binding waits until onStart,
     * so audioService is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same instance is used by onStart and onStop to register and unregister the
        // receivers, which requires one manager for the activity's lifetime.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123603_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout, and an inflation returning null hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and each may be missing from the layout; clicks on all
        // three arrive in onClick.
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

        // There is no null check here, so the layout must contain the recycler; setHasFixedSize
        // tells RecyclerView its own size does not depend on the adapter contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when an info dialog was showing or a fetch was pending; with either, the playlist
        // load below asks for a max age of 0 instead of one day.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the restored text into the title view straight away so it shows before
                // the service reports anything.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A notification launch sets fromNotification, which below keeps auto-play of the
            // first track off even for a fresh instance.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play on first open
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // if not loading or expanding then this is a new instance of the activity so
        // have to check state again.
        if (! Radio123603_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the type and file arrays: an expandable list is loaded
            // through the manager and gets the refresh entry, any other list is built right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio123603_track_types, R.array.Radio123603_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age goes to the manager's LOAD action as MAX_AGE_MILLISECS: 0 when dialog
                // state was restored, otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                loadPlaylist((showingTrackInfo || restored) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The plain list is built with the same name, source, repeat mode and owner class
                // as expandPlaylist uses, and is shown at once by updateList without involving the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio123603/radio_playlist_35";
                builder = builder.fromResources(this,
                        R.array.Radio123603_track_files,
                        R.array.Radio123603_track_titles,
                        R.array.Radio123603_track_descriptions,
                        R.array.Radio123603_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // audioService is still null here, so updateList only sets up the adapter and
                // scroll; any auto-play waits for onServiceConnected.
                updateList();
            }
        } else {
            // activity was being rotated or something
            if (savedInstanceState == null) {
                // Only a fresh instance recomputes the flags; with saved state they were already
                // restored above.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio123603_track_types, R.array.Radio123603_track_files);
            }

            // if we were expanding then make sure the refresh progress is visible
            if (Radio123603_PlaylistManager.isExpanding(this)) {
                // startRefreshing may only record the request while the menu does not exist yet;
                // onCreateOptionsMenu then starts the spinner.
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests the content ad into its container; onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same container as onCreate once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 as themeColor means no swatch color, so the controls keep their background; the accent is
     * passed on even when it is -1, which sends applyThemeColor back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor)
    {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            // The controls' background takes the theme color only when a LinearLayout with the
            // music_controls id is found.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * The title view is cached after its first lookup; onStop and playTrack null it so the next
     * call finds it again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False whenever the service is not connected or no playlist exists; otherwise it defers to
     * Playlist.isSameAs against the service's current playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Picks iconColor from the swatch, or from the toolbar theme's primary color when swatchColor
     * is -1; if that theme id is 0, iconColor keeps its earlier value. tintColor starts as
     * iconColor and becomes the theme's secondary color when a toolbar theme exists, then the
     * three buttons and both text views take iconColor.
     */
    private void applyThemeColor(int swatchColor)
    {
        int color;
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        } else {
            iconColor = swatchColor;
        }

        // accent color for toggle
        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // color the play/pause/stop buttons
        {
            ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(iconColor);
            }

            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(iconColor);
            }

            v = (ImageView) findViewById(R.id.stop);
            if (v != null) {
                v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Example: called from onCreate before the menu exists, it only sets startProgressWhenReady;
     * onCreateOptionsMenu later calls it again with refreshMenuItem set, which shows the spinner
     * view and clears the flag.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a finished refresh is not replayed when
     * the menu is created later.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only expandable playlists react: EXPANDED status starts another expansion, SAVED status
     * reloads the file with a one-day age limit, and any other status leaves the current list as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio123603_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

   /**
    * Binds the audio service once per start, the cache service whenever it is not bound, and
    * registers each receiver only while its field is null, so a second onStart before onStop does
    * not register twice.
    */
   @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked because serviceBindPending is set right before bindService and
        // serviceBound only in onServiceConnected; checking one alone would allow a duplicate bind
        // while connecting.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action carries PLAYER_TYPE 3, the same value this activity writes into
            // audioService.playerType everywhere else.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Five service actions are routed to AudioServiceReceiver through the local broadcast
        // manager, so only broadcasts sent inside this app reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the connection has not arrived yet, audioService is null and this does
        // nothing; onServiceConnected calls it again once the service is there.
        syncPlaybackUi();
    }

    /**
     * Connects to the AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Takes the service out of the binder, refreshes the UI, then makes the service and this
        // activity share one playlist: an empty service gets ours, and a service already holding
        // the same list gives us its instance. Finally it tries one auto-play, an explicit track
        // taking precedence over the first track.
        @SuppressWarnings({"unchecked"})
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            // The binder must be a ServiceBinder; the reference it holds may give null, which the
            // checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null) {
                // A session of this list that is paused shows a steady time, so the blink is
                // stopped.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Example: a service with no playlist or zero tracks receives ours with
                    // auto-play off; a service holding a different list is left untouched, and the
                    // same list makes the activity switch to the service's instance so both see
                    // one current index.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the service's playlist instance instead of ours.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // refresh the adapter to use the service's playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit track wins over auto-play-first; both flags are cleared so a
                    // later reconnection does not restart playback. As in updateList, auto-play
                    // starts only when the service is idle, or paused on another playlist.
                    boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist());
                    // Example: with the service idle canAutoPlay is true; paused on another list
                    // it is true; paused or playing on this same list it is false, so the running
                    // session is not interrupted.
                    if (autoPlayTrack >= 0) {
                        // The activity may have been asked to start playing a particular track.
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        // play the first item
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is first switched to "audio_cache.dat" and then asked to load
     * and delete "Radio123603_cache.dat", in that order, so the second file is requested while the
     * first is the active file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @SuppressWarnings({"unchecked"})
        @Override
        public void onServiceConnected(ComponentName classname, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCache.switchToFile("audio_cache.dat");
            audioCache.requestLoadAndDelete("Radio123603_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Disconnect drops the bound flag and audioHolder, while audioCache keeps its last
            // value.
            cacheBound = false;
            audioHolder = null;
        }
    };

    /**
     * Pins or removes the share entry, keeps refresh only when needRefreshAction holds, and starts
     * a spinner asked for earlier; the base class receives the inflater and true to finish
     * building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInActionBar set the share entry is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareInActionBar) {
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

        // refreshMenuItem is assigned or cleared here, so later startRefreshing calls either show
        // the spinner or only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when this activity handled the item; the shuffle choices set the mode but still
     * report false, so the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No lookup of the playing row happens here; the entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so updateList
                // can scroll back to it afterwards.
                saveListState();
                expandPlaylist();

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123603");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String msg = "";

                // Example: an active service with now-playing text X and a remote current item at
                // URI u gives the listening_to string for X, a space, then u; a non-remote item
                // adds nothing after the text.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither source produced any text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                // The message goes out as a plain-text ACTION_SEND intent, leaving the choice of
                // receiving app to the system.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the service's own stop action as a started-service command to the service's
            // class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the playlist position and the group id the action, as added by
     * onCreateItemContextMenu; an id of -1 goes straight to the base class, and every recognised
     * group returns true even when its flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // request types: 1 is ringtone, 2 is notification sound, 3 is alarm sound
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: // group id 1 is ringtone
                if (ringtoneAllowed) {
                    // With write-settings access the request moves on to the storage permission
                    // step; without it the request is parked in pendingType and pendingPosition
                    // while the system settings screen is offered.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2: // group id 2 is notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // group id 3 is alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // group id 4 is share
                if (shareAllowed) {
                    Intent sendIntent = null;

                    // Shares the text for that one track, with the app-name fallback; a missing
                    // playlist or item shows an error toast and sends nothing.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String msg = buildNowPlayingText(item);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // group id 6 is track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Only records the item; the fetch itself starts when onPrepareDialog
                        // prepares the progress dialog.
                        gettingTrackInfoItem = item;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11: // cache and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped for caching.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two request codes are drawn from RequestCodes.next, one for this play
                        // intent and one for the playlist load intent, so the two PendingIntents
                        // stay distinct.
                        int code = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = item.title;

                        // The PLAY intent, wrapped as a PendingIntent, is handed to the cache so
                        // playback of this index can be started from there; the playlist id,
                        // manager prefix and load intent let the service find or reload this
                        // playlist.
                        final Intent serviceIntent = new Intent(
                                "com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                        if (pl != null) {
                            // The playlist id is added only when a playlist exists, which this
                            // branch already requires.
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", pl.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio123603_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }

                        // intent the service can use to reload the playlist
                        Intent playlistIntent = Radio123603_PlaylistManager.createLoadIntent(this, "Radio123603_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent serviceActivity = PendingIntent.getService(this, code, serviceIntent, 0);

                        if (serviceActivity != null) {
                            // With the cache bound it is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, AUTOPLAY true and the play PendingIntent.
                            if (audioCache != null) {
                                // start caching
                                audioCache.startDownload(item.uri, false, true, serviceActivity);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", serviceActivity);
                                startService(intent);
                            }

                            getEventCategory();
                            getActivityTitleForAnalytics();
                            // The play event is logged only when a PendingIntent was created; a
                            // failure shows a toast instead.
                            Analytics.logEvent("Radio", "Play", "Radio123603");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // cache only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent = null;

                        // Same two paths as cache-and-play, but with AUTOPLAY false and no play
                        // intent, so the track is only stored.
                        if (audioCache != null) {
                            // start caching
                            audioCache.download(item.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // cancel caching
                // Cancelling needs the bound cache; without it no command is sent.
                if (playlist != null && audioCache != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCache.cancelDownload(item.uri);
                    }
                }
                break;

            case 19: // delete file from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        Intent intent = null;
                        // Deletion uses the bound cache when present, else a DELETE command to the
                        // cache service with the item's URI.
                        if (audioCache != null) {
                            audioCache.deleteFromCache(item.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 14: // group id 14 is single play stream
            case 15: // group id 15 is single play download
                // Both group ids play the track the same way through playTrack and log the same
                // event.
                playTrack(position);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio123603");
                break;

            case 16: // group id 16 is pause
                if (audioService != null && playlist != null) {
                    // Acts only when the service is on this list and the long-pressed row is its
                    // current track; pausing any other row does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // group id 17 is stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // group id 18 is start over
                if (audioService != null && playlist != null) {
                    // Example: the current track of this list is stopped and its saved progress
                    // set to 0; any other row only has its cached progress reset, and only while
                    // the cache is bound. updated triggers a full adapter refresh.
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback is stopped by a direct call on the bound service rather than a
                        // command intent, before the progress is reset.
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields; for the progress dialog
     * it starts the fetch matching the item: a stream query for live streams, an asset read for
     * bundled files, and a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showTrackInfo has set showingTrackInfo and
                // onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Each section has a heading, a divider line and a text view; all three are
                    // shown with text or all hidden, and the same pattern repeats for album, year,
                    // the status block and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY holds the restored offset or 0 for fresh info.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = gettingTrackInfoItem;

                if (item != null) {
                    // Example: a live item whose URI equals lastBadHtml goes straight to empty
                    // info without a network read; any other non-null live URI starts a
                    // StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        // avoid repeatedly reading if the url is "bad"
                        if (differsFromLastBad(item.uri)) {
                            gettingTrackInfoItem = item;

                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // show empty track info
                            TrackInfo2 trackInfo = TrackInfo2.empty();
                            // The shared empty instance makes setTrackInfo show only the item's
                            // title and description.
                            showTrackInfo(item, trackInfo);
                        }
                    } else {
                        gettingTrackInfoItem = item;

                        TrackInfoHandler listener = new TrackInfoHandler(this, item);
                        // Assets are opened here on the calling thread and the descriptor handed
                        // to the task; a failing open clears the fetch state and posts
                        // ShowTrackRunnable instead.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                // load file from assets into the file descriptor
                                String path = item.uri;
                                // Example: folder "radio" and URI "a.mp3" open the asset
                                // "radio/a.mp3"; a null or empty folder leaves the URI itself as
                                // the asset path.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws an IOException for a missing or compressed asset,
                                // which lands in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(path);

                                AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                                params[0] = afd;
                                task.execute(params);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a recorded item the error runnable is posted to the handler, so the
                    // dialog is not changed inside this callback.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds each managed dialog once; closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is neither filled nor saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a new fetch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause so restoreListIndex has a value after any rebuild
     * of the list.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping this instance's retained object; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist file only when the manager is not already saving or expanding, then
     * cancels the sync task, unbinds both services, unregisters the three receivers and stops the
     * progress ticker. Cached views are dropped so the next start looks them up again, and any
     * spinner request is cleared.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio123603_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset together so onStart binds again on the next start.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The ticker may have been posted on either view, so its callbacks are removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled and the service reference dropped before the base class tears
        // down, and the blink timer is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    // ---------- Event listeners ----------
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Writes under the exact keys onCreate reads; the scroll offset is taken from the view only
     * while the info dialog is showing, otherwise it is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is in progress, so onCreate reads null
        // otherwise and does not treat the instance as restored.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The request code is the sound type passed by setSoundWithPermission: 1 maps to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, each acting only when the first
     * result is granted. The pending pair is cleared after every code, including ones handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, attempt to do what we wanted
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    // ---------- Other stuff ----------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing the dialog reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Records the request, then asks for confirmation; OK opens the system write-settings screen
     * with request code 50, which onActivityResult resumes, while Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this app so the settings screen opens on its
                            // own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE: with it granted the sound is set at once and the pending pair
     * cleared; without it the permission is requested with the type as request code, after a
     * rationale dialog when the system asks for one. The result arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        // The permission status can change at any time, so always check it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog requests the permission with pendingType as request code on OK;
            // Cancel and dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need to write the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio123603.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                // Request the permission. The user will have to explicitly grant the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1 to 3 set nothing but still clear the pending pair below.
            switch (type) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Code 50 returns from the write-settings screen: if access is now granted and a request is
     * pending it re-enters setSoundWithPermission, otherwise the pending pair is cleared. Every
     * code also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a pair cleared by an earlier cancel means
                    // nothing resumes.
                    if (pendingType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; a missing telephony manager is
     * treated as allowed.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type)
    {
        int result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone-capable device. Passing all sends the item, playlist
     * folder and type to SetRingtoneService; each failure shows its own toast. Example: a
     * notification sound on a device without telephony still passes, since only TYPE_RINGTONE
     * consults canSetRingtone.
     */
    private void setSound(int position, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventCategory()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song" with artist "B" and no album or year gives "Song (B)"; album "A" with
     * artist "B" gives "Song (A, B)"; a remote item then gets a space and its URI. Without a title
     * only the URI is used, and the result is wrapped by the listening_to string even when empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                msg = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    msg = msg + " (";

                    if (hasAlbum) {
                        msg = msg + album;

                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else {    // hasYear
                        msg = msg + year;
                    }

                    msg = msg + ")";
                }

                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * One Toast is reused so a new message replaces the shown one rather than queueing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A null URL gives false, so a live item without a URI also gets empty info.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache, a non-empty name and an existing file at the path the cache
     * returns for that name.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler: the progress
     * dialog is removed, the fields set, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Null info or the shared empty instance, compared by reference, keeps only the item title;
     * real info appends two line separators and the song title when present, and builds a
     * five-line block of status, listeners, peak, maximum and bitrate. Artist, album and year are
     * always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Player settings share one private preferences file under the AudioActivity name.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on both the activity's and the service's playlist, since they may be separate
     * instances, then stores it as "PLAYLIST_MODE" with a synchronous commit and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        // a playlist instance belongs to this activity
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // a playlist instance belongs to the audio service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Takes the mode from the local playlist first, then the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode list_mode = null;

        if (list_mode == null) {
            if (playlist != null) {
                list_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                list_mode = audioService.getShuffleMode();
            } else {
                list_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return list_mode;
    }

    /**
     * Applies the mode to the service and the local list, stores it as "REPEAT_MODE" and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Starts the manager's LOAD action for the JSON file; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.LOAD", null,
            this, Radio123603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123603_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built with only name and settings through its static setter
     * before starting the service, which fills it from the four resource arrays. The spinner
     * started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio123603_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio123603/radio_playlist_35";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio123603_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio123603_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio123603_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio123603_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio123603_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123603_playlist.json");
        // SAVE_AFTER_EXPANDING asks for a save after expansion; the EXPANDED branch of
        // PlaylistManagerReceiver, unlike LOADED, does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * The current list is handed over statically before the SAVE action so the manager writes it
     * without reading it back.
     */
    private void savePlaylistFile()
    {
        // Set the new list so the service doesn't have to save and read it back
        Intent intent = new Intent(
            "com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.action.SAVE", null,
            this, Radio123603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123603_playlist.json");
        Radio123603_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Example: the service list has index 2 current but the service's current item differs; the
     * new list is searched for that item, then for its URI, and if found at 4, index 4 becomes
     * current. A list that is not isSameAs returns early; otherwise the state is copied and the
     * new list given to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // A different instance is handed over only when it isSame as the service list. The
                // current item is then located by index, then by item, then by URI, and set on the
                // new list if valid.
                if (svcPlaylist != newPlaylist) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // the two lists may have different current items
                    int pos = svcPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        // indexes don't match so look up by item, then by URI
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll, then uses up any auto-play request under the same
     * idle-or-other-list rule as onServiceConnected.
     */
    private void updateList()
    {
        // set the adapter on the list

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio123603);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list's last index
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is idle, or paused on another playlist;
                // a paused session of this same list is left as it is.
                if (!audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // play the first item
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's preferences, 0 by default, and scrolls there.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index.
     */
    private void saveListState()
    {
        // save the list's last state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Looks the time view up once and keeps it; blinkTimer and the ticker use the same field.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The pause button shows only while playing this playlist, the play button otherwise. Example:
     * the service playing another list gives show_pause false, so play shows.
     */
    private void updatePlayPauseButtons(boolean show_pause)
    {
        // show pause is true here when we are playing
        show_pause = show_pause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the service position every second while it is playing and reposts itself on the same
     * view; once playback stops it is not reposted. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat once per second
                        seekBar.postDelayed(this, 1 * DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat once per second
                        timeCurrentView.postDelayed(this, 1 * DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service plays this list: sets the status from the service when the title
     * view is not cached, shows the position, restarts the ticker while playing and sets the play
     * and pause buttons.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // We are running the playlist.
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int milliseconds = audioService.getPosition();
                    setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");


                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing before posting keeps a single ticker chain even when this
                            // runs several times in a row.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1 * DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                // false means we are paused here
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Marks the index current on the local list, then, if the adapter has an item there and the
     * service is connected, hands the list to the service and sends a play command for that index.
     * Without an item or service only the local index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next syncPlaybackUi pull the new now-playing text
            // from the service.
            trackTitleView = null;

            // An unbound activity binds with the same intent, so onServiceConnected refreshes the
            // UI; a bound one syncs the UI at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    // ---------- PlaylistAdapter listeners ----------
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored before anything is played or logged.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventCategory();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123603");
    }

    /**
     * Each entry carries the position as item id and its group as action id, matching
     * onContextItemSelected; track info appears only with an item, and a downloadable non-live
     * item offers delete when cached and download otherwise.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (canSetRingtone()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCache != null && audioCache.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // ---------- View.OnClickListener ----------
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        // Play resends the whole playlist with its current index, which is -1 when nothing is
        // selected; pause and stop go to the service; previous and next go to the service only
        // when it plays this list and otherwise just move the local selection and refresh the
        // rows.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123603");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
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

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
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

            case R.id.indicator_shuffle:
                // Flips between SEQUENTIAL and SHUFFLE from currentShuffleMode and announces the
                // new state with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist as OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    // ---------- Receivers ----------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is playing this playlist, then updates the
         * controls per action.
         */
        @Override
        public void onReceive(Context context, Intent received)
        {
            String action = received.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String sStatus = received.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                received.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sStatus);
                switch (state) {
                // Stopped resets seek bar and time, shows play, blinks the time and clears the
                // title unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");

                    updatePlayPauseButtons(false);
        
                    // Start blinking time display
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
        
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;
                // Preparing shows the service's now-playing text and the pause button at once,
                // with a blinking, zeroed time.
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    // Start blinking time display
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Set the playback position to 0:00
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing syncs from the service, then forces the pause button and keeps the time
                // blinking.
                case Playing:
                    syncPlaybackUi();

                    updatePlayPauseButtons(true);

                    // Start blinking time display
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and stops the blink.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Stop blinking time display
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                    break;
                }

                // Rows are refreshed after every state change so per-row play state shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0 ms and is shown as a zero position.
                if (seekBar != null) {
                    int msecs = received.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                } else {
                    // no seek bar
                    int msecs = received.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msecs));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty text becomes the no_track string; non-empty text while the
                // service is Stopped and the title shows something other than no_track becomes an
                // empty title.
                String msg = received.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }

                setStatusText(msg);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when present.
                String msg = received.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent received)
        {
            String action = received.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * For LOADED and EXPANDED the manager's list replaces ours with repeat OFF and the current
     * shuffle mode, is synced with the service, shown, and set on the service again if it was on
     * the old list. Only LOADED saves the file; NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or its
                // list isSameAs the old one.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = currentShuffleMode();

                Playlist pl = Radio123603_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // ensure the playlist matches and has the right position set.
                    syncServicePlaylist(playlist);

                    updateList();
                    savePlaylistFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    // A paused session of this list keeps a steady time, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = currentShuffleMode();

                Playlist pl = Radio123603_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // ensure the playlist matches and has the right position set.
                    syncServicePlaylist(playlist);

                    updateList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an EXPANDED broadcast even when the manager returns no
                // list.
                stopRefreshing();
            } else if ("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio123603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // If expanding failed, stop the refresh progress animation.
                String sStatus = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; other statuses leave the UI as is. The
                // status string must name a PlaylistStatus constant.
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent received)
        {
        }
    }

    /**
     * Walks the playlist in the background through its radio field and brings cache records in
     * line with files on storage and with what the service is doing; it returns true when any
     * record changed, and onPostExecute then refreshes the rows. Each loop checks isCancelled so
     * onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio123603 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (radio.playlist != null && radio.audioCache != null) {
                // Network state is read once per run and only used to request queued downloads
                // again.
                boolean isConnected = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // running
                    boolean isThis = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // Off this list the current item is the empty item, so no row counts as
                    // current.
                    AudioItem currentItem = isThis ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audio = radio.playlist.getItem(i);
                        if (audio != null) {
                            String itemUri = audio.uri;
                            boolean isCurrentItem = audio.isSameAs(currentItem);

                            if (radio.audioCache.isDownloaded(itemUri)) {
                                CacheItem item = radio.audioCache.getCacheItem(itemUri);
                                // Example: a record marked cached whose file is gone loses the
                                // flag; a DOWNLOADED record gains the flag when the file exists
                                // and falls back to NONE when it does not.
                                if (item.cached) {
                                    // keep an eye on file in external storage
                                    boolean exists = radio.isCachedFilePresent(item.fileName);

                                    if (!exists) {
                                        radio.audioCache.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // keep an eye on file in external storage
                                    boolean exists = radio.isCachedFilePresent(item.fileName);

                                    if (exists) {
                                        radio.audioCache.setItemFlag(itemUri, true);
                                    } else {
                                        radio.audioCache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // A QUEUED download is requested again only while the network is
                                // connected and the track is still downloadable and not live.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    // check that track is still queued
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        radio.audioCache.download(audio.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // stopped playing
                                    if (!isThis || !isCurrentItem) {
                                        // A row still marked playing or streaming that is not the
                                        // service's current item of this list is set to STOPPED.
                                        radio.audioCache.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone otherwise.
                            if (isThis && isCurrentItem) {
                                CacheItem.CacheState state;
                                boolean needUpdate = true;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    needUpdate = false;
                                    state = CacheItem.CacheState.NONE;
                                }

                                if (needUpdate) {
                                    radio.audioCache.setItemStatus(itemUri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // not running
                    int count = radio.playlist.size();
                    // With no service only file presence is reconciled: a cached record whose file
                    // exists is skipped, one whose file is gone loses the flag, and an uncached
                    // record is checked only in DOWNLOADED state, each change counting as updated.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (radio.audioCache.isDownloaded(itemUri)) {
                                CacheItem file = radio.audioCache.getCacheItem(itemUri);
                                if (file.cached) {
                                    // keep an eye on file in external storage
                                    boolean exists = radio.isCachedFilePresent(file.fileName);

                                    if (exists) {
                                        // file is still in external storage
                                        continue;
                                    }

                                    radio.audioCache.setItemFlag(itemUri, false);
                                } else {
                                    if (file.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // keep an eye on file in external storage
                                    boolean exists = radio.isCachedFilePresent(file.fileName);

                                    if (exists) {
                                        radio.audioCache.setItemFlag(itemUri, true);
                                    } else {
                                        radio.audioCache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task skips the row refresh.
            if (!isCancelled()) {
                Boolean updated = (Boolean) result;
                if (updated && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
