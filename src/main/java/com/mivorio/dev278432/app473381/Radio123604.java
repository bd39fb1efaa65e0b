/*
 * Shows a list of radio tracks, drives a bound AudioService and AudioCacheService, and mirrors
 * their state in its play, pause, stop, title and time controls. onCreate builds or requests the
 * playlist, onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters, so services and receivers are live only between those calls. The
 * playlist is either built in place from resource arrays or arrives through
 * Radio123604_PlaylistManager broadcasts, and is then shared with the audio service so both can
 * point at one list. Context menu choices lead to track-info dialogs, tone setting behind two
 * permission gates, sharing and cache downloads.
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

public class Radio123604 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Bundle keys for the track-info dialog state; onSaveInstanceState writes them and onCreate
     * reads them back, so both sides must use these same constants.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * any other id falls through to the superclass in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Intent extra holding a track index to start on launch; onCreate reads it only when there is
     * no saved state, and -1 means none was given.
     */
    private  static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Resource id of the app name, looked up once in onCreate and used as the share text fallback;
     * -1 means not yet fetched.
     */
    private int appNameId = -1;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls row.
     */
    private int swatchColor;
    /**
     * Pending tone request (1 ringtone, 2 notification, 3 alarm) and the track it targets, kept
     * across the permission dialogs and system screens; -1 in either means nothing is pending, and
     * the flow resets both to -1 when it ends or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * One reused Toast, so showToast swaps its text instead of creating a new toast per message.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; this starting value
     * stays until applyToolbarColor receives a swatch colour or finds a theme colour.
     */
    private int toolbarColor = 0xdfffffff;
    private int contrastColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop; bindPending keeps onStart from
     * issuing a second bind while one is already requested.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Switches deciding which context menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Visibility the next blink tick applies to the time view; the blink runnable flips it after
     * each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and onPrepareDialog post dialog changes through it so they run after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the refresh menu item is kept; set when the playlist can be expanded and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean progressStartPending;
    /**
     * True when the resource track list is expanded through the playlist manager instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true the share item is pinned in the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Auto-play requests, consumed by whichever of onServiceConnected or refreshPlaylistView first
     * runs with both a playlist and a bound service; an index of 0 or more wins over
     * autoPlayPending, which starts track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation read in onCreate; -1 until read.
     */
    private int rotation = -1;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();


    /**
     * Builds an OK/Cancel dialog in which both buttons go to the same listener, which must tell
     * them apart by the button id; the cancel listener covers dismissal by back press or an
     * outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }


    /**
     * Second gate of the tone flow: stores the request, then either asks for external storage
     * write access or, when already granted, sets the tone at once and clears the stored request.
     * Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing. The
     * same code is used as the permission request code, so onRequestPermissionsResult can pick the
     * tone type from it.
     */
    private void setToneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // need user interaction to explain why permission is needed

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Positive opens the system permission prompt with the stored code;
                            // any other button drops the request so a later result cannot act on a
                            // stale track.
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Radio123604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        // permissionRequestCode and permissionTrackIndex are cleared
                                        // when onRequestPermissionsResult is called

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button ends the flow the same way as
                            // Cancel.
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No need to show explanation to user

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // permissionRequestCode and permissionTrackIndex are cleared
                // when onRequestPermissionsResult is called
            }
        } else {

            // Now that we have permission, do what we can't do without it

            switch (requestCode) {

                // Example: context menu group 2 on track 4 arrives here as requestCode 2 and
                // trackIndex 4, and sets track 4 as the notification sound.
                case 1:
                    setTrackAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Cleared here only on the granted path; the request branches leave the values for
            // onRequestPermissionsResult to use and clear.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }


    /**
     * Asks Radio123604_PlaylistManager to load the saved playlist file, passing maxAgeMillis as an
     * extra; results come back through the manager broadcasts that PlaylistManagerReceiver listens
     * for.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.action.LOAD", null, this, Radio123604_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123604_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Binding callbacks for AudioService. On connect they refresh the controls, reconcile the
     * activity's playlist with the service's, and run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service; get() may give null, so the following
            // steps check audioService before use.
            ServiceBinder myBinder = (ServiceBinder) binder;

            audioService = (AudioService) myBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Resumes blinking the time view when the service is paused on this same list,
            // matching the Paused case of AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylistLoaded()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this list without starting
                // playback; a service already holding the same list keeps it, and the activity and
                // adapter switch to the service's instance so index changes by either side land on
                // one object. A service on a different list is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {

                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Auto-play runs only when the service is stopped, or paused on some other list.
                boolean shouldAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistLoaded();

                // An explicit launch index takes precedence over the default track 0; both flags
                // are cleared whether or not playback starts, so auto-play is tried only once.
                if (autoPlayTrackIndex >= 0) {
                    if (shouldAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (shouldAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly, not on unbindService, so
            // onStop resets the flag itself.
            serviceBound = false;
        }

    };


    /**
     * Binding callbacks for AudioCacheService; on connect the service is switched to one cache
     * file name and then given this screen's own cache file name for requestLoadAndDelete, in that
     * order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder myBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) myBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio123604_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheWatcher.
            cacheBound = false;
            cacheWatcher = null;
        }

    };

    /**
     * Sets toolbarColor from the given colour, or for -1 from the toolbar theme's primary colour,
     * then tints the play, pause and stop icons and the title and time text with it. If -1 is
     * given and the theme has no toolbar style, the previous toolbarColor stays. contrastColor
     * starts as toolbarColor and becomes the theme's secondary colour when a style exists. Views
     * that are missing are skipped.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {

            // Fall back to the toolbar theme's text color, if the theme defines one

            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                toolbarColor = color;
            }

        } else toolbarColor = color;

        contrastColor = toolbarColor;

        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and fills its pixels with the tint.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * Applies a ready swatch: a bgColor of -1 leaves the controls background unchanged, while the
     * text colour always goes to applyToolbarColor, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryTextColor) {

        if (bgColor != -1) {

            swatchColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(primaryTextColor);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123604_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Reachability of the parent screen is delegated to the shared checker with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Lowercases the type label and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Sets up views, restores dialog and status state, decides on auto-play, then either builds
     * the playlist from resources or hands loading to the playlist manager, and finally records
     * rotation and tints the controls. Services are bound in onStart, so on a new instance
     * audioService is still null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123604_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID the inflated root keeps
        // the id its own layout declares instead of taking the stub's id. If inflation gives
        // nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicStub != null) {

            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);

            View child = musicStub.inflate();
            if (child == null) musicStub.setVisibility(View.GONE);

        }

        // Buttons are looked up only when not already set, and all send clicks to onClick, which
        // tells them apart by view id.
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

        // Fixed size lets the list skip re-measuring itself when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // appNameId is filled from AppInfo once and later passed to AppInfo.getAppName for the
        // share fallback.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfo = false;

        // Restores the dialog flags and texts written in onSaveInstanceState. A saved pending item
        // means a track-info fetch was running, so it counts as showing track info for the
        // playlist age choice below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = this.showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Puts the saved status line back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*

            Decide whether to auto-start the first track

         */

        boolean isFromNotification = false;

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            // The launch index is honoured only on a fresh start; after recreation it is -1, so a
            // rotation does not restart playback. Opening from the notification also suppresses
            // the default track-0 auto-play.
            autoPlayTrackIndex = savedInstanceState == null ? activityIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            isFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !isFromNotification;

        // With the manager idle, the list is either expandable and loaded from the saved file, or
        // built right here from the resource arrays.
        if (!Radio123604_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio123604_track_types,
                    R.array.Radio123604_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // Passes a one-day limit (24*60*60*1000 = 86,400,000 ms); while track info is
                // being restored the limit passed is 0.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);

            } else {
                // Builds the playlist directly from the files, titles, descriptions and types
                // arrays with automatic source, the current play order, repeat off and this class
                // as owner, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123604/radio_playlist_15";

                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this,
                                R.array.Radio123604_track_files,
                                R.array.Radio123604_track_titles,
                                R.array.Radio123604_track_descriptions,
                                R.array.Radio123604_track_types
                        );

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();

            }

        } else {

            // A load or expand is already running, so no new one starts; on a fresh start the
            // expandable and refresh flags are recomputed, otherwise the restored values stand.
            if (savedInstanceState == null) {

                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio123604_track_types,
                        R.array.Radio123604_track_files);

            }

            // A running expand shows the refresh spinner; startRefreshAnimation defers it to
            // onCreateOptionsMenu when the menu item is not yet known.
            if (Radio123604_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation into rotation when a default display is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) rotation = display.getRotation();

        // -1 asks applyToolbarColor for the theme colour, since no swatch is known yet.
        applyToolbarColor(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the background an expandable list is brought up to date: an EXPANDED status
     * in the manager triggers a fresh expand, a SAVED status reloads the file with the one-day
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus status = Radio123604_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }


    /**
     * Cancels an outstanding track-info task, drops the pending item and the service reference,
     * and stops blinking before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Applies the repeat mode to the service and this list, stores its name under REPEAT_MODE in
     * the app preferences, and toasts the message only if it is non-empty; menu callers pass null,
     * so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Applies the order to this list and to the service's list, which may be a different object,
     * stores its name under PLAYLIST_MODE, and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Returns the label of a tone type for error messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {

        String toneLabel;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                toneLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                toneLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                toneLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return toneLabel;
    }

    /**
     * First gate of the tone flow. From API 23 (M) writing system settings needs the user's
     * explicit grant, checked with Settings.System.canWrite; on older versions the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        final int sdk = Build.VERSION.SDK_INT;

        boolean answer;

        if (sdk >= Build.VERSION_CODES.M) {
            answer = Settings.System.canWrite(this);
        } else {
            answer = true;
        }

        return answer;
    }


    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the answer returns through onActivityResult with request code 50. Declining or
     * dismissing clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * On return from the settings screen, a granted permission continues the stored request into
     * the storage permission step and a refused one clears it. A stored code or track index of -1
     * means nothing is pending, so nothing runs. All results still reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setToneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage permission request made by setToneWithPermission: codes 1, 2 and 3 set
     * the stored track as ringtone, notification or alarm when the first result is granted, and an
     * empty result array counts as denied. The stored request is cleared afterwards for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * none, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks each precondition in turn and toasts the reason on failure: mounted external storage,
     * a playlist, a valid index with an item, not a live stream, and for ringtones a phone. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the tone type.
     */
    private void setTrackAsTone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {

            // Setting a tone requires external storage
            Toast.makeText(Radio123604.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;

        }

        AudioItem item = null;

        Playlist playlist = this.playlist;

        if (playlist != null) {

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio123604.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio123604.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Radio123604.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);


            } else {
                Toast.makeText(Radio123604.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Radio123604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Shows exactly one of play or pause: pause only when playing and the service holds this list,
     * play otherwise. Buttons are looked up if not yet set.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isCurrentPlaylistLoaded();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when url is non-null and differs from the stream that last returned no info; a null url
     * gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Track-info fetch in progress, the item it is for, and the uri of the last live stream whose
     * info came back null; lastBadHtml is volatile so a write from another thread is seen.
     */
    private TrackInfoTask trackInfoTask;
    private AudioItem pendingTrackInfoItem;
    private volatile String lastBadHtml;

    /**
     * Ends a fetch and shows its result: clears the task and pending item at once, then posts a
     * runnable that removes the progress dialog, fills the track-info fields and opens the info
     * dialog. Artist, album and year are always emptied, the description comes from the item, and
     * the scroll offset restarts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        trackInfoTask = null;

        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Removing rather than dismissing discards the managed dialog, so the next
                    // showDialog creates a new progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // The shared empty instance is compared by reference and treated like null:
                    // only the item title is used and no stats block is built.
                    if (info != null && info != TrackInfo2.empty()) {

                        String nl = System.getProperty("line.separator");

                        // Example: item title "Station" and song "Song" give "Station", two line
                        // separators, then "Song"; an empty song title leaves just "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        // A status of 0 reads as offline, any other value as online; each stat is
                        // then placed on its own line.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(nl);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcastInfo = builder.toString();

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view; OK or cancel clear
                    // it again.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);

                }

            });
        }
    }

    /**
     * Shared preference file for the repeat and shuffle settings, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE );
    }


    /**
     * The order of this list, else of the service's list, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Ignores null or empty messages; otherwise reuses the single Toast, so a new message replaces
     * the text of that toast rather than queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Radio123604.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Row tap from the adapter: negative indexes are ignored, others start that track and log a
     * play event.
     */
    @Override
    public void onItemClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio123604");
    }

    /**
     * Starts a track through the service: sets this list's current index, then, when the adapter
     * has an item there and the service is bound, hands the list to the service with auto-play off
     * and sends a play action carrying the index. Without a bound service only the index changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text, since it sets the title only when this is null.
            trackTitleView = null;

            // The service was started but is not bound yet, so a bind is requested and the
            // controls are refreshed later by onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Formats an item for sharing as the listening_to string around a body. With a title, the body
     * is the title, then whichever of artist, album and year are present joined by ", " in
     * parentheses, then a space and the uri for remote items. Example: title "Song", artist "A",
     * no album, year "1999", remote uri "u" gives "Song (A, 1999) u". Without a title the body is
     * the uri or empty; a null item also gives an empty body.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String trackTitle = item.title;

            boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;

            if (hasTitle) {

                nowPlaying = trackTitle;

                /*
                 * Append the artist, album and/or year to the track title, if they are available,
                 * in parentheses.
                 */

                if (hasArtist || hasAlbum || hasYear) {

                    nowPlaying += " (";

                    if (hasArtist) {

                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else {

                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }

                    }

                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

            } else {

                /*
                 * No track title. Use URL, if any.
                 */

                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }

            }

        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Builds a row's long-press menu in which the group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Invalid positions get no
     * entries. Track info needs an item, ringtone also needs a phone, and download or
     * remove-from-cache appears only for downloadable items that are not live streams, chosen by
     * whether the bound cache service reports the uri as cached; without that service the download
     * entry is offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;

        if (playlist != null) {

            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService != null && cacheService.isCached(item.uri))
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                    else
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }

        }
    }

    /**
     * Handles the control buttons by view id; a null view or an unknown id has no effect.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            // Play hands this list to the service and starts at its current index, or 0 with no
            // list; without a bound service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Play", "Radio123604");
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // With the service on this list, previous and next go to the service; otherwise only
            // this list's index moves and the rows are redrawn, so no playback starts.
            if (isCurrentPlaylistLoaded()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistLoaded()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle based on the effective order from
            // getPlayOrder.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode; with no
            // playlist the cycle starts from OFF.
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
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the row position; an id of
     * -1 and unknown groups go to the superclass, and every handled group returns true even when
     * its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        pendingTrackInfoItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }
                break;

            // Tone entries pass the write-settings gate first, then the storage permission gate in
            // setToneWithPermission, each of which may detour through a system screen before the
            // tone is set.
            case 1:

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        setToneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                }
                break;

            // Shares the row's now-playing text as plain text, falling back to the app name when
            // that text is empty.
            case 4:
                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Radio123604.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(Radio123604.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads an item and plays it when done: the completion PendingIntent wraps a play
            // intent with the row, list id, manager prefix, title and a nested PendingIntent that
            // reloads the saved playlist. Each PendingIntent takes its own code from
            // RequestCodes.next(), since with flags 0 an intent differing only in extras would
            // match an existing PendingIntent and keep its old extras.
            case 11:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, Radio123604.this, AudioService.class);

                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123604_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio123604_PlaylistManager.createLoadIntent(this, "Radio123604_playlist.json");

                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent onCompletion = PendingIntent.getService(this, requestCode, intent, 0);

                        if (onCompletion != null) {

                            // A bound cache service takes the download directly; otherwise the
                            // same request goes as a DOWNLOAD intent to AudioCacheService with
                            // auto-play on.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, onCompletion);
                            } else {

                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", onCompletion);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            Analytics.logEvent("Radio", "Play", "Radio123604");

                        } else {
                            Toast.makeText(Radio123604.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without auto-play, direct when the cache service is bound, otherwise
            // by intent.
            case 12:

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }

                }

                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:

                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
            case 15:

                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Play", "Radio123604");

                break;

            // Pause and stop act only when the service holds this list and the row is its current
            // track; both keep auto-play off.
            case 16:

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio123604.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Radio123604.this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Stops the row if it is the service's current track, and with a bound cache service
            // resets its saved progress to 0; the rows are redrawn when something changed. A
            // current track is stopped even without the cache service.
            case 18:

                boolean updateCache = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updateCache = true;

                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateCache = true;
                        }
                    }

                    if (updateCache) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's file from the cache, by a DELETE intent when the cache service is
            // not bound.
            case 19:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);

                            startService(intent);

                        } else {
                            cacheService.deleteFromCache(audioItem.uri);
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
     * Creates each managed dialog once per id: the track-info dialog, whose inflated view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState, and the indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;


        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

                // Either way of closing the info dialog clears showingTrackInfo, so it is not
                // restored after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio123604.this.showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio123604.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;


            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task, drops the pending item
                // and removes the dialog so the next request builds a new one.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface argDialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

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

    /**
     * Track-info dialog state: the showing flag, the scroll offset and the text of each section;
     * all are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean showingTrackInfo;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section from
     * the stored texts, hiding a section's heading, line and text when its text is null or empty.
     * For the progress dialog it starts the fetch for pendingTrackInfoItem, or removes the dialog
     * when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Skipped when not showing, so the view keeps whatever content it had.
                if (showingTrackInfo) {

                    final View view = trackInfoView;

                    if (view != null) {

                        TextView textView = (TextView) view.findViewById(R.id.title_text);

                        if (textView != null) {
                            String title = trackInfoTitle;
                            // A null or empty title shows the track_has_no_title text instead.
                            if (title == null || title.length() == 0) {
                                textView.setText(getString(R.string.track_has_no_title));
                            } else {
                                textView.setText(title);
                            }
                        }

                        View heading = view.findViewById(R.id.artist_heading);
                        View line = view.findViewById(R.id.artist_line);

                        TextView field = (TextView) view.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (field != null) {
                                field.setText(trackInfoArtist);
                                field.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }

                        }

                        heading = view.findViewById(R.id.album_heading);
                        line = view.findViewById(R.id.album_line);

                        field = (TextView) view.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (field != null) {
                                field.setText(trackInfoAlbum);
                                field.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }

                        }

                        heading = view.findViewById(R.id.year_heading);
                        line = view.findViewById(R.id.year_line);

                        field = (TextView) view.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (field != null) {
                                field.setText(trackInfoYear);
                                field.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }


                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }

                        }

                        heading = view.findViewById(R.id.shoutcast_heading);
                        line = view.findViewById(R.id.shoutcast_line);

                        field = (TextView) view.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (field != null) {
                                field.setText(trackInfoShoutcast);
                                field.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }

                        }

                        heading = view.findViewById(R.id.description_heading);
                        line = view.findViewById(R.id.description_line);

                        field = (TextView) view.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (field != null) {
                                field.setText(trackInfoDescription);
                                field.setVisibility(View.VISIBLE);

                                // Only the description branch restores the scroll offset; the
                                // scroll is posted so it runs after this call, once the newly
                                // filled text can be laid out.
                                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);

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

                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }

                        }

                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:

                // The item is captured in a final local so the callbacks below report the item
                // they were started for, even if pendingTrackInfoItem changes.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null) {

                    // Live streams query the stream server, except the stream whose last query
                    // returned null: that one goes straight to an empty result without another
                    // request.
                    if (audioItem.type.isLiveStream()) {

                        if (isDifferentFromLastBad(audioItem.uri)) {

                            pendingTrackInfoItem = audioItem;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                @Override
                                public void onResult(TrackInfo2 info) {

                                    // A null result records this uri as the last failed stream
                                    // before the result is shown.
                                    if (info == null) {
                                        lastBadHtml = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, info);
                                }

                            };

                            StreamInfoTask serverInfoTask = new StreamInfoTask(callback);

                            trackInfoTask = serverInfoTask;

                            serverInfoTask.execute(audioItem.uri);

                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }

                    } else {

                        pendingTrackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                        };

                        // Asset tracks are read through an asset file descriptor; other items are
                        // fetched by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                            trackInfoTask = assetInfoTask;

                            try {
                                String assetName = audioItem.uri;
                                // The asset path joins the playlist folder and the uri with "/";
                                // example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                                // while a null or empty folder leaves "a.mp3".
                                String directory = playlist != null ? playlist.folder : null;

                                if (directory != null) {
                                    if (!"".equals(directory))
                                        assetName = directory + "/" + assetName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);

                                assetInfoTask.execute(descriptor);

                            } catch (IOException e) {
                                // A missing or unreadable asset still ends in the info dialog:
                                // showTrackInfo is posted with null info, giving title and
                                // description only.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }

                                    });

                                }

                            }
                        } else {

                            RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);

                            trackInfoTask = urlInfoTask;

                            urlInfoTask.execute(audioItem.uri);
                        }

                    }

                } else {

                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the message queue.
                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });

                    }

                }

                break;
        }

    }


    /**
     * Publishes this list as the manager's loaded playlist, then starts the SAVE action for the
     * same file name loadPlaylist reads; the intent carries only the file name, so the list must
     * be set first.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.action.SAVE", null, this, Radio123604_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123604_playlist.json");

        Radio123604_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }



    /**
     * Shows the spinner in place of the refresh item or, before the menu exists, leaves
     * progressStartPending set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {

            refreshMenuItem.setActionView(R.layout.refresh_action_view);

            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {

            refreshMenuItem.setActionView(null);

        }

        progressStartPending = false;
    }


    private MenuItem refreshMenuItem;

    /**
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only when
     * refreshNeeded, remembering it so startRefreshAnimation can reach it and starting a deferred
     * spinner. The superclass overload gets the inflater and menu to finish setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Handles menu items; an item left unhandled, including both shuffle entries after their
     * change is applied, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before expanding, so refreshPlaylistView can scroll back
            // after the new list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Radio", "Refresh", "Radio123604");
                handled = true;
                break;

            // Repeat items need a playlist; without one they count as unhandled.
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

            // Share text comes from the service when it has a track: listening_to around its
            // now-playing text unless that is the no_track text, plus a space and the uri for a
            // remote item. Otherwise it comes from this list's current item, and finally from the
            // app name.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the stop action when bound and counts as handled either way.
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

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Attaches the list to the adapter, creating the adapter with the radio row layout the first
     * time, scrolls to the saved position, then runs any pending auto-play once the service is
     * bound.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio123604));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            boolean isFromCurrentPlaylist;
            boolean shouldAutoPlay;

            if (autoPlayTrackIndex >= 0) {
                isFromCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play only when the service is stopped, or paused on a different list; a
                // service that is playing, or paused on this list, is left alone.
                shouldAutoPlay = audioService.isStopped() || audioService.isPaused() && !isFromCurrentPlaylist;

                if (shouldAutoPlay) {
                    playTrack(autoPlayTrackIndex);
                }

                // Flags are cleared even when playback was not started, so onServiceConnected does
                // not retry the request.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {

                isFromCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                shouldAutoPlay = audioService.isStopped() || audioService.isPaused() && !isFromCurrentPlaylist;

                if (shouldAutoPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * Scrolls to the row index stored by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }



    /**
     * Stores the first fully visible row plus this list's playback state name and current index in
     * the activity's own preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is saved.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {

                    prefsEditor.putInt("listIndex", listIndex);

                    Playlist playlist = this.playlist;

                    if (playlist != null) {

                        prefsEditor.putString("playerState", playlist.playbackState.name());

                        int currentTrack = playlist.getCurrentIndex();

                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a list that isSameAs this one; AudioServiceReceiver
     * ignores every broadcast while this is false.
     */
    private boolean isCurrentPlaylistLoaded() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Tone setting requires this to report MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the track-info dialog state, pending fetch item, failed stream uri, menu flags and
     * status text under the keys onCreate reads. The scroll offset is read from the live dialog
     * view only while the info dialog is showing; otherwise no scroll key is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {

            View view = trackInfoView;

            if (view != null) {
                View scrollView = view.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }

            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * controls. Each step is skipped when already done, so a repeated onStart does not bind or
     * register twice. The audio bind intent carries a START action and the player type.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {

            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // The audio receiver hears state, now-playing text, position, track change and error
            // broadcasts; CATEGORY_DEFAULT is added to each filter.
            IntentFilter messageFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");

            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, messageFilter);

        }

        if (ringtoneReceiver == null) {

            IntentFilter messageFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, messageFilter);

        }

        // Playlist manager results for this screen: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {

            IntentFilter messageFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            messageFilter.addAction("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, messageFilter);

        }

        // onStop does not clear audioService, so on a restart the controls can be redrawn from the
        // earlier reference before the new bind completes; on a first start it is null and nothing
        // is drawn.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {

        super.onResume();

    }


    /**
     * Saves the list position each time the screen leaves the foreground and clears the
     * retained-instance mark.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;

    }


    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels cache syncing, unbinds both services, unregisters all receivers, stops the progress
     * loop and the spinner. The bound flags are reset by hand because unbinding does not call
     * onServiceDisconnected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio123604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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


        // The progress loop may be queued on either view, so both are cleared.
        if (timeView != null) timeView.removeCallbacks(progressRunnable);
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);

        // Dropping the view references makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioHolder cacheWatcher;


    // Hands the given playlist to the audio service, keeping the service's current track when both lists match
    private void syncServicePlaylist(Playlist playlist) {

        // Nothing happens without a bound service and a list. If the service's list does not match
        // the activity's field, the given list must be isSameAs it or the service keeps its own;
        // otherwise the service's position is carried into the given list before the hand-over.
        if (audioService != null && playlist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {

                Playlist.prepare();

                if (!audioPlaylist.matches(this.playlist)) {

                    if (!audioPlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The start index is the service's current index when the item there is the
                    // one the service is playing; otherwise the playing item is looked up in the
                    // new list, first as an item, then by uri. Example: service index 3 but its
                    // playing item at index 5 of the new list gives 5. No playing item gives -1,
                    // which leaves the index unchanged.
                    int startAt = audioPlaylist.getCurrentIndex();

                    if (startAt == -1 || !AudioItem.areSame(audioPlaylist.getItem(startAt), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            startAt = playlist.indexOf(currentItem);

                            if (startAt == -1) {
                                startAt = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startAt = -1;
                        }

                    }

                    if (playlist.isValidIndex(startAt)) {
                        playlist.setCurrentIndex(startAt);
                    }

                }

                // The new list also takes the service's playback state.
                playlist.playbackState = audioService.getState();
            }

            // Also reached when the service had no list at all; then the given list is handed over
            // unchanged.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }


    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's list with
     * repeat off and the previous play order, are synced into the service and shown, and are
     * handed to the service when it was idle or on the old list. A not-loaded result triggers an
     * expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the swap: true when the service has no list or holds the old
                // one, meaning the new list may take over.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio123604.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the old list's play order carries into the new one.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist playlist = Radio123604_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {

                    Radio123604.this.playlist = playlist;

                    Radio123604.this.playlist.repeatMode = repeatMode;
                    Radio123604.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio123604.this.playlist);

                    refreshPlaylistView();

                    // A loaded list is saved back here; the expanded branch does not save, since
                    // the expand request already asks for saving after expanding.
                    savePlaylist();

                    if (wasPlaying) {

                        Radio123604.this.audioService.setPlaylist(Radio123604.this.playlist);
                        Radio123604.this.audioService.playerType = 3;

                    }

                    Radio123604.this.updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistLoaded()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }

                }

            } else if ("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio123604.this.playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist playlist = Radio123604_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {

                    Radio123604.this.playlist = playlist;

                    Radio123604.this.playlist.repeatMode = repeatMode;
                    Radio123604.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio123604.this.playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {

                        Radio123604.this.audioService.setPlaylist(Radio123604.this.playlist);
                        Radio123604.this.audioService.playerType = 3;

                    }

                }

                stopRefreshAnimation();

            } else if (!"com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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


    /**
     * Updates the seek bar and time label from the service's position, then reposts itself one
     * second later while the service is playing, on the seek bar if there is one, otherwise on the
     * time view; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            AudioService audioService = Radio123604.this.audioService;

            if (audioService != null) {

                if (seekBar != null) {

                    final int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        String timeLabel = TimeFormatter.format(progress);

                        setTimeText(timeLabel);

                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {

                    final int progress = audioService.getPosition();

                    if (progress != -1) {
                        String timeLabel = TimeFormatter.format(progress);

                        setTimeText(timeLabel);

                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }

                }

            }

        }

    };


    /**
     * Redraws the controls only when the service holds this list: the title if its view is not
     * cached, the time label, the progress loop while playing, and the play/pause pair. Otherwise
     * the controls stay as they are.
     */
    private void updatePlaybackUi() {

        boolean isLoaded;

        AudioService audioService = this.audioService;

        isLoaded = audioService != null && isCurrentPlaylistLoaded();

        if (isLoaded) {

            if (audioService.hasTrack()) {

                // Only when no title view is cached; playTrack clears it to force a new title.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String label;

                if (position != -1) {

                    label = TimeFormatter.format(position);
                } else {
                    label = "0:00";
                }

                setTimeText(label);

                // Starts the once-a-second progress loop. A pending runnable is removed first, so
                // repeated calls while playing still run a single loop.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }

            } else {

                setTimeText("0:00");

            }

            updatePlayPauseButtons(audioService.isPlaying());


        }

    }


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeView;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onStop leaves it set after unbinding.
     */
    private AudioService audioService;

    private SeekBar seekBar;

    private CacheSyncTask cacheSyncTask;

    /**
     * cacheBound and cacheService are set on connect; onStop clears cacheBound but leaves
     * cacheService set.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    /**
     * Each tick toggles the time view between visible and invisible; blinking starts when playback
     * pauses on this list and stops on prepare, play or stop, which also make the view visible
     * again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {

            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;

    /**
     * Writes the time label, looking up the view first if it is not cached; a missing view is
     * skipped.
     */
    private void setTimeText(String text) {

        TextView textView = timeView;

        if (textView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        textView = timeView;

        if (textView != null) {
            textView.setText(text);
        }

    }


    /**
     * Sets the title view and records the text in statusText, which is saved across recreation and
     * compared against the no_track text by the audio receiver.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        TextView titleView = trackTitleView;

        if (titleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        titleView = trackTitleView;

        if (titleView != null) {
            titleView.setText(title);
        }

    }


    /**
     * Starts an expand of the resource track list in the playlist manager. A list holding only
     * name, source, order, repeat and owner is published as the manager's loaded playlist first,
     * and the intent passes the ids of the four resource arrays, the save file name and a request
     * to save afterwards. The spinner starts at once and stops when PlaylistManagerReceiver gets
     * EXPANDED or an expand error.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123604.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123604_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio123604/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio123604_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123604_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123604_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123604_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123604_track_types);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123604_playlist.json");

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Reconciles cache records with files on disk and with the service's playback in the
     * background, then redraws the rows if any record changed. It holds the activity as owner and
     * reads its playlist and both services directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {

            final Radio123604 activity = owner;

            Playlist audioList = activity.playlist;

            boolean dataChanged = false;

            if (audioList != null && activity.cacheService != null) {

                // Queued downloads are started only while NetworkState.isOnline() is true.
                boolean autoPlay = NetworkState.isOnline();

                if (activity.audioService != null) {

                    // When the service holds another list, isCurrentTrack is false and currentItem
                    // is AudioItem.empty(), so the current-track branch below does not run for any
                    // row.
                    boolean isCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String uri = item.uri;

                        boolean sameTrack = item.isSameAs(currentItem);

                        // Only records the cache service reports as downloaded get the file and
                        // state checks; the current-track marking below runs for every row.
                        if (activity.cacheService.isDownloaded(uri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached) {

                                // A record marked cached stays cached only while its file still
                                // exists on disk. Otherwise the mark is dropped.
                                if (!activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A finished download is promoted to cached only when the file
                                // exists. Otherwise it is reset to NONE, so the row no longer
                                // claims a download.
                                if (activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;

                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Example: a queued, downloadable, non-live item while online starts
                            // downloading; a PLAYING or STREAMING mark on any row that is not the
                            // service's current track becomes STOPPED.
                            if (autoPlay && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentTrack || !sameTrack)) {

                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;

                            }

                        }

                        // The service's current track gets STREAMING or PLAYING while playing,
                        // PAUSED when paused, and is left untouched in any other state.
                        if (isCurrentTrack && sameTrack) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }

                            dataChanged = true;
                        }

                    }

                } else {

                    // Without a bound audio service only the file checks run; playback marks are
                    // left as they are.
                    int num = activity.playlist.size();

                    for (int i = 0; i < num && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String address = item.uri;

                        if (!activity.cacheService.isDownloaded(address)) continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(address);

                        if (cacheItem.cached) {

                            if (activity.hasCachedFile(cacheItem.fileName)) {
                                continue;
                            }

                            activity.cacheService.setItemFlag(address, false);

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (activity.hasCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(address, true);
                            } else {
                                activity.cacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                            }

                        } else {
                            continue;
                        }

                        dataChanged = true;

                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }


        /**
         * Runs on the main thread and redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean dataChanged) {

            final Radio123604 activity = owner;

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private final Radio123604 owner;


        CacheSyncTask(Radio123604 activity) {
            super();
            owner = activity;
        }


    }


    /**
     * Mirrors audio service broadcasts in the controls, but only while the service holds this
     * list; broadcasts at any other time are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistLoaded()) return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {

                String serviceStateStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(serviceStateStr);

                switch (serviceState) {
                    // Preparing shows the new title, shows pause, stops blinking and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)

                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;

                    // Stopped resets progress, shows play, stops blinking, and clears the title
                    // unless it already shows the no_track text.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)

                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing redraws the controls, which also restarts the progress loop, then
                    // shows pause and stops blinking.
                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) blinkTimer.start();

                        break;

                    default:
                        break;

                }

                // Rows are redrawn after every state change so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {

                // The SEEK_POSITION extra, defaulting to 0, sets the seek bar when one is present
                // and always the time label.
                SeekBar seekBar = Radio123604.this.seekBar;
                if (seekBar != null) {
                    int timeValue = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeValue);

                    String timeLabel = TimeFormatter.format(timeValue);

                    setTimeText(timeLabel);

                } else {

                    int timeValue = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);

                    String timeLabel = TimeFormatter.format(timeValue);

                    setTimeText(timeLabel);
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track text; while the service is stopped and the title
                // shows something else, the title is cleared instead, matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {

                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);

            } else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; without one the title is kept.
                String statusMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (statusMessage != null) {

                    setTrackTitle(statusMessage);

                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

}
