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

public class Shoutcastradio_1585269090_d5776b6541 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * The six trackInfo strings hold the text of track-info dialog 2. fillTrackInfo writes them
     * and onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across
     * recreation, so a reshown dialog keeps its content.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false it removes the item from the menu. shareMenuEnabled on the next line is separate and
     * gates only the per-track share entry, context group 4.
     */
    private boolean shareActionVisible;
    private boolean shareMenuEnabled;
    /**
     * Records a refresh spinner that was requested before refreshMenuItem existed.
     * startRefreshAnimation sets it while the item is still null, onCreateOptionsMenu starts the
     * spinner once it finds the item, and stopRefreshAnimation clears it. It is saved in the
     * instance state, so a pending spinner survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Assigned in onServiceConnected from the binder's serviceRef and set to null only in
     * onDestroy. After onStop unbinds, it can still point at the last service while serviceBound
     * is false, so code here tests this field for null rather than testing serviceBound.
     */
    private AudioService audioService;
    private boolean alarmMenuEnabled;
    /**
     * Set whenever the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
     * while this is true. It is saved as NeedRefreshAction, so a restored activity keeps the same
     * menu even when onCreate skips recomputing it.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It selects the
     * PlaylistManager load or expand route in onCreate, makes onStop save the playlist and makes
     * onRestart reload or re-expand it. When it is false, the playlist is built directly from
     * resources and never saved.
     */
    private boolean playlistExpandable;
    /**
     * Together with serviceBound, this stops onStart from issuing a second bindService while one
     * is outstanding. onStop resets both after unbinding, and playTrack sets it when it binds on
     * its own.
     */
    private boolean bindingInProgress;
    private boolean notificationMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean serviceBound;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread. The track-info callbacks use it to run
     * dialog changes on that thread.
     */
    private final Handler handler;
    String trackInfoTitle;
    /**
     * Drives the paused-time blink: its runnable flips currentTimeView between visible and
     * invisible on each call. Besides onDestroy, it is started only by startTimeBlink and stopped
     * only by stopTimeBlink.
     */
    private BlinkController blinker;
    private Shoutcastradio_1585269090_d5776b6541.AudioServiceReceiver audioServiceReceiver;
    String trackInfoAlbum;
    private Shoutcastradio_1585269090_d5776b6541.SetRingtoneReceiver setRingtoneReceiver;
    boolean showingTrackInfo;
    String trackInfoYear;
    String trackInfoArtist;
    /**
     * URI that isNewBadHtml compares against: a live stream whose uri equals it gets empty track
     * info at once instead of a StreamInfoTask. It is saved and restored under the LastBad7Html
     * key. Being volatile, a write from another thread is visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    private Shoutcastradio_1585269090_d5776b6541.PlaylistManagerReceiver playlistManagerReceiver;
    private boolean audioCacheBound;
    /**
     * True only for a fresh launch (no saved bundle) that did not come from a notification.
     * Whichever of onServiceConnected or refreshList first sees both a playlist and a bound
     * service consumes it, starting track 0 if allowed. It is then cleared so playback is not
     * started twice.
     */
    private boolean autoPlayPending;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast;
    private static boolean autoPlayEnabled;
    private static MivorioActivity.ParentChecker parentReachability;
    private PlayerType playerType;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    private Shoutcastradio_1585269090_d5776b6541.CacheSyncTask cacheTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private boolean titleVisible;
    AudioItem trackInfoItem;
    /**
     * Track index from the AutoPlayTrack intent extra, read only when there is no saved bundle, so
     * a rotation does not restart playback; -1 means none. It outranks autoPlayPending and is
     * cleared by the same consumer.
     */
    private int autoPlayTrackIndex;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * pendingTrackIndex and pendingPermissionRequest remember the track and sound type (1
     * ringtone, 2 notification, 3 alarm) that are waiting on a permission step; -1 means nothing
     * is pending. Every exit of the permission chain, whether granted, denied or cancelled, sets
     * both back to -1.
     */
    private int pendingTrackIndex;
    private AudioHolder cacheSession;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText so the title reappears after recreation. The receiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private int displayRotation;
    private View trackInfoView;
    private ServiceConnection audioServiceConnection;
    private int pendingPermissionRequest;
    /**
     * Track-info loader currently running for trackInfoItem. Cancelling progress dialog 3 or
     * destroying the activity cancels it, and showTrackInfo clears it when a result arrives, so a
     * non-null value means a load is still outstanding.
     */
    TrackInfoTask infoLoader;
    private ServiceConnection audioCacheConnection;
    /**
     * Self-rescheduling one-second clock for the elapsed-time text; its body is built in the
     * constructor. onStop removes it from both views it may be posted on.
     */
    private Runnable positionUpdater;
    private int tintColor;
    /**
     * accentColor colours the play, pause and stop icons and the title and time text.
     * applyThemeColors sets it from the toolbar theme or from a supplied colour, and derives
     * tintColor from it through the theme's secondary colour.
     */
    private int accentColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo. When no track
     * text is available, the share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId;
    /**
     * Background colour of the inflated controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    static {
        Shoutcastradio_1585269090_d5776b6541.autoPlayEnabled = true;
    }

    /**
     * Seeds every index and request field with the -1 sentinel. It also builds the two service
     * connections, the blink runnable and the position runnable before any lifecycle call, because
     * onStart binds with these connections and onDestroy stops the blinker without a null check.
     */
    public Shoutcastradio_1585269090_d5776b6541() {

        appNameId = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        tintColor = -536870913;
        serviceBound = false;
        bindingInProgress = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareActionVisible = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // On connect, the service playlist is reconciled with the local one. If the service holds
        // a non-empty playlist that isSameAs ours, the activity adopts the service's object so
        // both share one current index. If the service holds none or an empty one, ours is pushed
        // to it. A non-empty, different playlist is left in place, so the service keeps the list
        // it was given elsewhere.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
                // other binder makes this cast throw ClassCastException.
                Shoutcastradio_1585269090_d5776b6541.this.audioService =
                        (AudioService) ((ServiceBinder) service).serviceRef.get();
                Shoutcastradio_1585269090_d5776b6541.this.serviceBound = true;
                Shoutcastradio_1585269090_d5776b6541.hasTimeDisplay();
                // Runs after audioService is set, because updatePlaybackUi does nothing while the
                // field is null or holds another playlist.
                Shoutcastradio_1585269090_d5776b6541.this.updatePlaybackUi();
                // Reconnecting to a paused service that holds this playlist resumes the blinking
                // time, so the paused state is visible again after a rotation or a return to the
                // screen.
                if (Shoutcastradio_1585269090_d5776b6541.this.audioService != null && Shoutcastradio_1585269090_d5776b6541.this.isPlayingThisPlaylist() && Shoutcastradio_1585269090_d5776b6541.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Shoutcastradio_1585269090_d5776b6541.this.startTimeBlink();
                }
                if (Shoutcastradio_1585269090_d5776b6541.this.playlist != null && Shoutcastradio_1585269090_d5776b6541.this.audioService != null) {
                    Playlist servicePlaylist = Shoutcastradio_1585269090_d5776b6541.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Shoutcastradio_1585269090_d5776b6541.this.playlist.isSameAs(servicePlaylist)) {
                            Shoutcastradio_1585269090_d5776b6541.this.playlist = servicePlaylist;
                            // 3 is the player type this activity uses throughout; the same value
                            // goes into every PLAYER_TYPE extra it sends.
                            Shoutcastradio_1585269090_d5776b6541.this.audioService.playerType = 3;
                            Shoutcastradio_1585269090_d5776b6541.this.audioService.setAutoPlay(Shoutcastradio_1585269090_d5776b6541.isCachingEnabled());
                            Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
                            // The adapter is switched to the service's playlist object so row
                            // highlighting follows index changes the service makes. The adapter
                            // may be null when the connection arrives before refreshList has
                            // installed one.
                            final PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1585269090_d5776b6541.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.setPlaylist(Shoutcastradio_1585269090_d5776b6541.this.playlist);
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.playerType = 3;
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.setAutoPlay(Shoutcastradio_1585269090_d5776b6541.isCachingEnabled());
                    }
                    Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
                    // An explicit track index from the intent outranks the generic auto-play of
                    // track 0. Both flags are cleared so a later refreshList does not start
                    // playback a second time. As in refreshList, auto-play starts only while the
                    // service is stopped, or paused on another playlist.
                    final boolean canAutoPlay = Shoutcastradio_1585269090_d5776b6541.this.audioService.isStopped() || (Shoutcastradio_1585269090_d5776b6541.this.audioService.isPaused() && !Shoutcastradio_1585269090_d5776b6541.this.isPlayingThisPlaylist());
                    if (Shoutcastradio_1585269090_d5776b6541.this.autoPlayTrackIndex >= 0) {
                        // Example: a service that is Playing gives false; Stopped gives true;
                        // Paused while holding this same playlist gives false, so a paused session
                        // on this list is not replaced by a fresh start.
                        if (canAutoPlay) {
                            // playTrack binds again only when serviceBound is false. Here that
                            // flag is already true, so playTrack just sends the play intent and
                            // refreshes the controls.
                            Shoutcastradio_1585269090_d5776b6541.this.playTrack(Shoutcastradio_1585269090_d5776b6541.this.autoPlayTrackIndex);
                        }
                        Shoutcastradio_1585269090_d5776b6541.this.autoPlayTrackIndex = -1;
                        Shoutcastradio_1585269090_d5776b6541.this.autoPlayPending = false;
                        return;
                    }
                    if (Shoutcastradio_1585269090_d5776b6541.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Shoutcastradio_1585269090_d5776b6541.this.playTrack(0);
                        }
                        Shoutcastradio_1585269090_d5776b6541.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. audioService keeps the reference it had, so code that
                // tests audioService for null still sees a service.
                Shoutcastradio_1585269090_d5776b6541.this.serviceBound = false;
            }
        };
        // Stores the AudioCacheService and selects its data file. Until it connects, the
        // context-menu cache actions fall back to starting the service with explicit intents.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Shoutcastradio_1585269090_d5776b6541.this.audioCacheService =
                        (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Shoutcastradio_1585269090_d5776b6541.this.audioCacheBound = true;
                Shoutcastradio_1585269090_d5776b6541.this.audioCacheService.switchToFile("audio_cache.dat");
                Shoutcastradio_1585269090_d5776b6541.this.audioCacheService.requestLoadAndDelete("Shoutcastradio_1585269090_d5776b6541_cache.dat");
                Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // On disconnect, both the bound flag and cacheSession are dropped, but
                // audioCacheService itself is kept, so onCreateItemContextMenu still queries the
                // last instance.
                Shoutcastradio_1585269090_d5776b6541.this.audioCacheBound = false;
                Shoutcastradio_1585269090_d5776b6541.this.cacheSession = null;
                Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
            }
        };
        // Each tick applies the current titleVisible and then flips it. Starting from false, the
        // view goes INVISIBLE (4), on the next tick VISIBLE (0), and so on. INVISIBLE keeps the
        // layout space of the time text, so the controls do not shift while it blinks. Nothing
        // happens before currentTimeView has been looked up.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1585269090_d5776b6541.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (Shoutcastradio_1585269090_d5776b6541.this.titleVisible) {
                        view = Shoutcastradio_1585269090_d5776b6541.this.currentTimeView;
                        visibility = 0;
                    }
                    else {
                        view = Shoutcastradio_1585269090_d5776b6541.this.currentTimeView;
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Shoutcastradio_1585269090_d5776b6541.this.titleVisible = !Shoutcastradio_1585269090_d5776b6541.this.titleVisible;
                }
            }
        });
        // Runs once per second while the service plays. It reads the position, writes the progress
        // and the time text, and reposts itself only while isPlaying is still true, so a pause or
        // stop ends the chain without explicit removal. A position of -1 from the service shows
        // 0:00. It is posted on the seek bar when one exists, otherwise on the time view.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Shoutcastradio_1585269090_d5776b6541.this.audioService != null) {
                    if (Shoutcastradio_1585269090_d5776b6541.this.seekBar != null) {
                        final int position = Shoutcastradio_1585269090_d5776b6541.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1585269090_d5776b6541.this.seekBar.setProgress(position);
                            Shoutcastradio_1585269090_d5776b6541.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1585269090_d5776b6541.this.seekBar.setProgress(position);
                            Shoutcastradio_1585269090_d5776b6541.this.setTimeText("0:00");
                        }
                        if (Shoutcastradio_1585269090_d5776b6541.this.audioService.isPlaying()) {
                            Shoutcastradio_1585269090_d5776b6541.this.seekBar.postDelayed(Shoutcastradio_1585269090_d5776b6541.this.positionUpdater, 1000L);
                        }
                    }
                    else {
                        Shoutcastradio_1585269090_d5776b6541.hasTimeDisplay();
                        final int position = Shoutcastradio_1585269090_d5776b6541.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1585269090_d5776b6541.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1585269090_d5776b6541.this.setTimeText("0:00");
                        }
                        if (Shoutcastradio_1585269090_d5776b6541.this.audioService.isPlaying()) {
                            // This post relies on setTimeText above having found
                            // R.id.time_current; setTimeText looks the view up while the field is
                            // still null.
                            Shoutcastradio_1585269090_d5776b6541.this.currentTimeView.postDelayed(Shoutcastradio_1585269090_d5776b6541.this.positionUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * A swatch of -1 means no colour was found, so the controls keep their layout background. The
     * accent colour is reapplied in either case, and there -1 again means read it from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeAccentColor) {
        if (swatchColor != -1) {
            this.controlsBackgroundColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(themeAccentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1585269090_d5776b6541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the single static ParentChecker created in the class's
        // second static block, passing the fixed argument "material".
        return Shoutcastradio_1585269090_d5776b6541.parentReachability.isReachable(this, "material");
    }

    /**
     * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Fixed build-time switches; only their calls remain.
    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up. The
     * RecyclerView and its layout manager exist before any refreshList call. The saved bundle is
     * read before the playlist route is chosen, because the maxAge passed to loadPlaylist depends
     * on restored dialog state.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1585269090_d5776b6541_activity_title);
        // The music_controls stub is replaced by the radio_controls layout, and
        // setInflatedId(View.NO_ID) leaves the inflated root with whatever id its own layout gives
        // it. After inflation the stub is removed from the hierarchy, so a later lookup of this id
        // never returns the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while its field is still null, and it gets this activity
        // as its click listener. A layout without the button leaves the field null, and onClick
        // dispatches on view ids.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean showingTrackInfo;
        // The local showingTrackInfo starts from the saved dialog flag and is forced true when a
        // track-info load was in progress (GettingTrackInfo); the field keeps only the saved flag.
        // Example: a saved ShowingTrackInfo of false with an item pending gives local true and
        // field false, and loadPlaylist below then gets maxAge 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved status text is written back to the title at once, before the services
            // reconnect and send fresh text.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // A restored activity ignores AutoPlayTrack, so recreating the screen does not restart
            // the chosen track.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Auto-play of track 0 is armed only for a fresh start that did not come from the
        // notification; opening from the notification returns to whatever the service already
        // holds.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // When the PlaylistManager is idle, the activity starts its own work. Otherwise a load or
        // expand is already running and its broadcast will deliver the playlist, so only the menu
        // flags and the spinner are set up here.
        if (!Shoutcastradio_1585269090_d5776b6541_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585269090_d5776b6541_track_types, R.array.Shoutcastradio_1585269090_d5776b6541_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // maxAge is DateUtils.DAY_IN_MILLIS (86,400,000 ms) in the normal case and 0 when
                // a track-info dialog is being restored, with either flag counting. The value
                // reaches the manager as MAX_AGE_MILLISECS.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is assembled synchronously from the four parallel
                // array resources (files, titles, descriptions, types), with repeat OFF and the
                // saved shuffle mode, and is shown immediately. If the service is not yet bound,
                // refreshList leaves the auto-play flags for onServiceConnected.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Shoutcastradio_1585269090_d5776b6541/radio_playlist_114";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Shoutcastradio_1585269090_d5776b6541_track_files, R.array.Shoutcastradio_1585269090_d5776b6541_track_titles, R.array.Shoutcastradio_1585269090_d5776b6541_track_descriptions, R.array.Shoutcastradio_1585269090_d5776b6541_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability here; a restored activity keeps the
            // flags read from the bundle. An expand in progress shows the spinner, which
            // startRefreshAnimation defers until the menu exists.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585269090_d5776b6541_track_types, R.array.Shoutcastradio_1585269090_d5776b6541_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Shoutcastradio_1585269090_d5776b6541_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys control playback volume on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation is recorded once, at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to read the primary colour from the toolbar theme; a real
        // swatch colour may arrive later through onToolbarSwatchReady.
        this.applyThemeColors(-1);
    }

    /**
     * A color of -1 is a sentinel meaning use the primary colour of the toolbar theme; if the
     * theme attribute resolves to 0, accentColor keeps its previous value. Each control is looked
     * up afresh and skipped when absent. Icons use PorterDuff SRC_IN, so the icon shape is kept
     * and only its colour is replaced.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone. The result hides the ringtone entry in the context menu and
     * blocks setting a ringtone on devices without telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info loads, and 2 shows
     * the result. Cancelling 3 cancels the loader and calls removeDialog(3), so the next
     * showDialog(3) creates it again and onPrepareDialog starts a new load. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Shoutcastradio_1585269090_d5776b6541.this.infoLoader != null) {
                            Shoutcastradio_1585269090_d5776b6541.this.infoLoader.cancel(true);
                            Shoutcastradio_1585269090_d5776b6541.this.infoLoader = null;
                            Shoutcastradio_1585269090_d5776b6541.this.trackInfoItem = null;
                            Shoutcastradio_1585269090_d5776b6541.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is no longer
                        // treated as open when state is saved and onPrepareDialog will not refill
                        // it.
                        Shoutcastradio_1585269090_d5776b6541.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1585269090_d5776b6541.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * onPrepareDialog runs on every showDialog, including the automatic reshow of managed dialogs
     * after recreation. For dialog 2 it copies the trackInfo strings into the view. For dialog 3
     * it starts the loader that matches the item's kind, so a restored progress dialog restarts
     * the load for the restored trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and onCreateDialog has
            // inflated its view.
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            // Each optional field has a heading, a divider line and a text view, which are shown
            // or hidden together; a null or empty value hides all three. The same pattern repeats
            // for album, year, shoutcast and description. fillTrackInfo sets artist, album and
            // year to empty strings, so those rows stay hidden for tracks filled there.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            // trackInfoShoutcast holds the multi-line station statistics built by fillTrackInfo,
            // or an empty string when no info was returned.
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout has measured the
                        // description. ScrollView.scrollTo clamps to the child's size, so a call
                        // made before layout would land at 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Shoutcastradio_1585269090_d5776b6541.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // The item is captured in a local so the callbacks below still show the right track
            // after showTrackInfo or a cancellation clears trackInfoItem.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml; in that case
                // the dialog is shown with TrackInfo2.empty() and no network work.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(final TrackInfo2 trackInfo) {
                                Shoutcastradio_1585269090_d5776b6541.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.infoLoader = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoTask.Listener infoLoaderCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(final TrackInfo2 trackInfo) {
                        Shoutcastradio_1585269090_d5776b6541.this.showTrackInfo(item, trackInfo);
                    }
                };
                // Assets are read through an AssetFileDescriptor, with the playlist folder
                // prefixed when it is non-empty. Example: folder "radio" and uri "a.mp3" open
                // "radio/a.mp3"; a null or empty folder opens "a.mp3" unchanged.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoLoaderCallback);
                    this.infoLoader = assetTask;
                    try {
                        final String location = item.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the loader state is cleared and the
                        // dialog falls back to empty info, posted so it runs after this prepare
                        // call returns.
                        e.printStackTrace();
                        this.infoLoader = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1585269090_d5776b6541.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item kind is handed to RemoteInfoTask with its uri.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(infoLoaderCallback);
                this.infoLoader = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With no item, for example after recreation with nothing pending, the progress dialog
            // is removed on the next handler turn rather than from inside its own prepare call.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1585269090_d5776b6541.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned when shareActionVisible is true, otherwise removed. The refresh
     * item is kept only when needRefreshAction is true, and it is remembered in refreshMenuItem so
     * the spinner can be attached. A spinner requested earlier through startProgressWhenReady
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Items handled here return true, and anything unhandled goes to the superclass. The repeat
     * items need a playlist; without one they count as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list scroll is saved before expanding, so refreshList can scroll back to the
                // same row when the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585269090_d5776b6541");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers what the service is playing: the now-playing text wrapped in
            // listening_to, plus the current item's uri after a space when the item is remote.
            // Example: text "Song" with remote uri U gives listening_to("Song") followed by " U".
            // Without an active service the local current item is used, and an empty result falls
            // back to listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is delivered as the service's stop-action intent, built with the bound
            // instance's own class.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present and wraps it in
     * listening_to. Examples: artist A and year Y give "T (A, Y)"; album B alone gives "T (B)";
     * year Y alone gives "T (Y)"; none gives "T". Remote items append a space and the uri. With no
     * title the uri alone is used, and with neither the listening_to format gets an empty string.
     */
    private String nowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                final String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The scroll row, playback state and current index are written on every pause so
     * restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If the permission is now granted and a request is pending, the chain
     * continues to the storage permission step; if it is not granted, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1) {
                    if (this.pendingTrackIndex != -1) {
                        this.setTrackAsSound(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or at 0 with no playlist. Prev and next go to the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the list. Repeat cycles OFF, then
     * ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269090_d5776b6541");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When isPlayingThisPlaylist is true, audioService is non-null, so the dereference
            // here is covered.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // With no playlist the repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Second step of setting a sound: the storage permission. The pending pair is recorded first,
     * because the permission result arrives later in onRequestPermissionsResult, keyed by request
     * code 1, 2 or 3. When a rationale is due, a confirm dialog asks first; otherwise the system
     * request is made directly. When the permission is already granted, the service starts at once
     * and the pending pair is cleared.
     */
    private void setTrackAsSound(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
                                break;
                            }
                            // Any answer other
                            // than the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can map it back to alarm,
                                // notification or ringtone.
                                ActivityCompat.requestPermissions(Shoutcastradio_1585269090_d5776b6541.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request code 3 is alarm, 2 is notification and 1 is ringtone; any other code starts
            // nothing.
            switch (requestCode) {
                default: {
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of setting a sound: a confirm dialog explains the need, and OK opens the system
     * write-settings screen for this package with request code 50; the chain then continues in
     * onActivityResult. Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        Shoutcastradio_1585269090_d5776b6541.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Shoutcastradio_1585269090_d5776b6541.this.pendingPermissionRequest = -1;
                Shoutcastradio_1585269090_d5776b6541.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks run in this order, and each failure shows a toast and stops: external storage
     * mounted, playlist present, index valid with an item, item not a live stream, and telephony
     * present when the type is a ringtone. Only then is SetRingtoneService started with the item,
     * the playlist folder and the ringtone type.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or by touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 come from setTrackAsSound. An empty grantResults, which the platform
     * returns when the request is interrupted, counts as denied. The pending pair is cleared after
     * every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The scroll offset is read only while the info dialog is flagged as showing; otherwise the
     * last captured value is saved. The pending item is saved only when non-null, and its presence
     * on restore makes onCreate pick maxAge 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269090_d5776b6541");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, and
     * onContextItemSelected reads both back. The download or delete-from-cache entry is offered
     * only for downloadable items that are not live streams, chosen by whether the cache service
     * reports the uri as cached.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                    contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * An item id of -1 goes to the superclass. Groups 1 to 4 and 6 are handled by the outer
     * switch, and every other group falls to the inner switch. Cases 11 to 19 and the default
     * there all return, so control never runs on from the outer default into case 6.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Group 11 downloads and then plays. It builds a PendingIntent that starts
                    // AudioService at this track, carrying the playlist id, the manager action
                    // prefix, the title and a second PendingIntent that reloads the playlist from
                    // its json file, and hands it to the cache service as the auto-play action.
                    // Each PendingIntent gets a fresh code from RequestCodes.next(), since
                    // PendingIntents that differ only in extras would otherwise match and be
                    // reused.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.playlistId);
                                }
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1585269090_d5776b6541_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                                }
                                final Intent loadIntent = Shoutcastradio_1585269090_d5776b6541_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1585269090_d5776b6541_playlist.json");
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.uri, false, true, service);
                                    }
                                    else {
                                        // When the cache service is not bound, the same download
                                        // with auto-play is requested through a DOWNLOAD intent on
                                        // the application context.
                                        final Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", service);
                                        this.startService(cacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269090_d5776b6541");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    }
                    // Group 12 downloads without playing. When the cache service is not bound, it
                    // starts the service with AUTOPLAY false instead of calling it.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                                this.audioCacheService.download(item.uri);
                            }
                        }
                        return true;
                    }
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269090_d5776b6541");
                        return true;
                    }
                    // Pause and stop (groups 16 and 17) act only when the chosen row is the
                    // service's current track on this same playlist. Auto-play is turned off
                    // before the intent is sent.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    // Group 18 resets the stored progress of the row's uri to 0, and if the row is
                    // the service's current track, playback is also stopped. The list is redrawn
                    // only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    // Group 19 deletes the cached file, through a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService == null) {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                                this.audioCacheService.deleteFromCache(item.uri);
                            }
                        }
                        return true;
                    }
                }
            }
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // matching loader.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Group 4 shares one track's nowPlayingText, with the app-name fallback when the text
            // is empty. Errors show a toast and open no share sheet.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareMusicIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.nowPlayingText(item);
                            final String text = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : nowPlayingText;
                            shareMusicIntent = new Intent("android.intent.action.SEND");
                            shareMusicIntent.setType("text/plain");
                            shareMusicIntent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareMusicIntent != null) {
                        this.startActivity(shareMusicIntent);
                    }
                }
                return true;
            }
            // Groups 3, 2 and 1 (alarm, notification, ringtone) first need write-settings. When it
            // is missing the chain starts with requestWriteSettings; otherwise it goes straight to
            // the storage step.
            case 3: {
                if (!this.alarmMenuEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.setTrackAsSound(3, itemId);
                    return true;
                }
                this.requestWriteSettings(3, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationMenuEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.setTrackAsSound(2, itemId);
                    return true;
                }
                this.requestWriteSettings(2, itemId);
                return true;
            }
            case 1: {
                if (!this.ringtoneMenuEnabled) {
                    return true;
                }
                if (this.canWriteSettings()) {
                    this.setTrackAsSound(1, itemId);
                    return true;
                }
                this.requestWriteSettings(1, itemId);
                return true;
            }
        }
    }

    /**
     * The playlist travels through the static setCurrentPlaylist, not the intent, which carries
     * only the file name, so it must be set before startService.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1585269090_d5776b6541_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269090_d5776b6541_playlist.json");
        Shoutcastradio_1585269090_d5776b6541_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not it is
     * currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode is written to both the local and the service playlist, then persisted as its enum
     * name under PLAYLIST_MODE. commit writes synchronously, so the value is stored when this
     * method returns.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, then the local playlist, then REPEAT_MODE in
     * the shared audio preferences.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A named preferences file that any code using the same name shares, unlike the getPreferences
     * file in saveListState, which belongs to this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-runs the expansion,
     * a SAVED one reloads from the file with a one-day maxAge, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.reset();
        final PlaylistStatus status = Shoutcastradio_1585269090_d5776b6541_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each bind and each receiver registration is skipped if already done, so a start never
     * repeats them. updatePlaybackUi runs at the end, but binding is asynchronous, so on a first
     * start it does nothing and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service if needed.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not already bound; onStop unbinds
        // it.
        if (!this.audioCacheBound) {
            this.bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers are registered with LocalBroadcastManager, so they see only
        // broadcasts sent within this app's process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown mirrors onStart. It saves the expandable playlist unless the manager is busy saving
     * or expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * removes the position runnable from both views. The title view reference is dropped so the
     * next updatePlaybackUi rewrites the title; resetSeekBarAndTime fetches the seek bar again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1585269090_d5776b6541_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.positionUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.positionUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running info loader is cancelled and the pending item dropped before the superclass
     * call; audioService is released and the blinker stopped.
     */
    @Override
    public void onDestroy() {
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, into this activity's private preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The local index changes first, then the track is looked up through the adapter; with no
     * adapter or no item at that index, only the local selection changes. Auto-play is switched
     * off because this is an explicit choice, and the title view is dropped so updatePlaybackUi
     * rewrites it. If the service is not bound, the play intent is also used to bind, and the
     * controls refresh when onServiceConnected runs.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while
     * trackTitleView is not yet cached, so a title the receiver has set is not overwritten. The
     * runnable is removed before being reposted, so two chains never run at once and tick the time
     * twice a second.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.positionUpdater);
                    this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Play and pause are mutually exclusive: pause shows only while this playlist is playing, and
     * the hidden button is GONE so the visible one takes its place.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the blinker may have stopped in its invisible
     * phase. It does nothing before currentTimeView has been looked up.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without R.id.time_current leaves the
     * text unset.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check, so the text is saved even when the title view is
     * absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps its
     * scroll and view holders. Auto-play follows the rules in onServiceConnected: an explicit
     * index first, otherwise track 0 when pending, started only if the service is stopped or
     * paused on another playlist. Without a bound service both flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1585269090_d5776b6541));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            }
            else {
                if (this.autoPlayPending) {
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A null location is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(final String location) {
        return location != null && !location.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean hasCachedFile(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Carries the service's position into a newly loaded playlist. If the service's playlist does
     * not match the current local one but isSameAs the new one, its index is kept when it still
     * points at the service's current item; otherwise that item is found in the new list by
     * identity, then by uri. Example: service index 4 holding X, with X now at 2 in the new list,
     * sets index 2. A service playlist that is neither returns early and keeps its own playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes the service's playback state, so the list can show
                // its tracks as playing or paused.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the loader state at once; then, on the handler's thread, removes progress dialog 3,
     * fills the info fields, resets the scroll to the top and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.infoLoader = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1585269090_d5776b6541.this.removeDialog(3);
                    Shoutcastradio_1585269090_d5776b6541.this.fillTrackInfo(audioItem, trackInfo);
                    Shoutcastradio_1585269090_d5776b6541.this.trackInfoScrollY = 0;
                    Shoutcastradio_1585269090_d5776b6541.this.showingTrackInfo = true;
                    Shoutcastradio_1585269090_d5776b6541.this.showDialog(2);
                    Shoutcastradio_1585269090_d5776b6541.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by reference, so only that shared empty value, or null, takes
     * the plain branch. Otherwise the title gains a blank line and the stream's song title when
     * one is reported. The statistics are five lines joined by the platform line separator: online
     * or offline (status 0 means offline), current and unique listeners, peak, maximum and
     * bitrate.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    static {
        Shoutcastradio_1585269090_d5776b6541.parentReachability = new MivorioActivity.ParentChecker();
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another list
     * never changes these controls. STATE_CHANGED maps the state name to UI changes and then
     * redraws the list; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Shoutcastradio_1585269090_d5776b6541.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops any blink and resets the time to
                    // 0:00 before audio starts.
                    case Preparing: {
                        if (Shoutcastradio_1585269090_d5776b6541.this.audioService != null) {
                            Shoutcastradio_1585269090_d5776b6541.this.setTrackTitle(Shoutcastradio_1585269090_d5776b6541.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1585269090_d5776b6541.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1585269090_d5776b6541.this.stopTimeBlink();
                        if (Shoutcastradio_1585269090_d5776b6541.this.seekBar != null) {
                            Shoutcastradio_1585269090_d5776b6541.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1585269090_d5776b6541.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped clears the title unless it already shows no_track, so that
                    // placeholder stays visible.
                    case Stopped: {
                        Shoutcastradio_1585269090_d5776b6541.this.resetSeekBarAndTime();
                        Shoutcastradio_1585269090_d5776b6541.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1585269090_d5776b6541.this.stopTimeBlink();
                        if (Shoutcastradio_1585269090_d5776b6541.this.statusText != null && !Shoutcastradio_1585269090_d5776b6541.this.statusText.equals(Shoutcastradio_1585269090_d5776b6541.this.getString(R.string.no_track))) {
                            Shoutcastradio_1585269090_d5776b6541.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh through updatePlaybackUi, which also restarts
                    // the one-second runnable.
                    case Playing: {
                        Shoutcastradio_1585269090_d5776b6541.isSeekingEnabled();
                        Shoutcastradio_1585269090_d5776b6541.hasTimeDisplay();
                        Shoutcastradio_1585269090_d5776b6541.this.updatePlaybackUi();
                        Shoutcastradio_1585269090_d5776b6541.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1585269090_d5776b6541.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Shoutcastradio_1585269090_d5776b6541.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1585269090_d5776b6541.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Shoutcastradio_1585269090_d5776b6541.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1585269090_d5776b6541.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1585269090_d5776b6541.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1585269090_d5776b6541.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                Shoutcastradio_1585269090_d5776b6541.hasTimeDisplay();
                final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                Shoutcastradio_1585269090_d5776b6541.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Shoutcastradio_1585269090_d5776b6541.showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A non-empty text that arrives while the service is Stopped is blanked,
                    // unless the title already shows no_track; an empty text becomes the no_track
                    // placeholder.
                    if (Shoutcastradio_1585269090_d5776b6541.this.audioService != null && Shoutcastradio_1585269090_d5776b6541.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1585269090_d5776b6541.this.statusText != null && !Shoutcastradio_1585269090_d5776b6541.this.statusText.equals(Shoutcastradio_1585269090_d5776b6541.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Shoutcastradio_1585269090_d5776b6541.this.getString(R.string.no_track);
                }
                Shoutcastradio_1585269090_d5776b6541.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing here; only an ERROR that carries
            // a message changes the title.
            if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1585269090_d5776b6541.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks up the seek bar on demand, then resets both its progress and the time text.
     */
    private void resetSeekBarAndTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
     * handles both; maxAge is passed through as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1585269090_d5776b6541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269090_d5776b6541_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * A configured but unexpanded playlist is seeded through the static setCurrentPlaylist before
     * the EXPAND intent, which carries only the four array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, and the spinner starts at once.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1585269090_d5776b6541_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Shoutcastradio_1585269090_d5776b6541/radio_playlist_114";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1585269090_d5776b6541_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1585269090_d5776b6541_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1585269090_d5776b6541_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1585269090_d5776b6541_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1585269090_d5776b6541_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585269090_d5776b6541_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * With the menu item present, the spinner layout is attached; otherwise the request is parked
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * On LOADED or EXPANDED, the manager's current playlist replaces the local one, with repeat
     * forced to OFF and the current shuffle mode kept, then is synced with the service and shown.
     * sequentialPlayback is true only when a service is bound and holds either no playlist or one
     * that isSameAs the old local playlist, and the new playlist is pushed only then. NOT_LOADED
     * triggers an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean playlistLoaded = "com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean sequentialPlayback = true;
            if (playlistLoaded) {
                // This check reads this.playlist before it is replaced, so it compares the service
                // with the previous local playlist.
                if (Shoutcastradio_1585269090_d5776b6541.this.audioService == null || (Shoutcastradio_1585269090_d5776b6541.this.audioService.getPlaylist() != null && !Shoutcastradio_1585269090_d5776b6541.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585269090_d5776b6541.this.playlist))) {
                    sequentialPlayback = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585269090_d5776b6541.this.getPlaylistMode();
                final Playlist currentPlaylist = Shoutcastradio_1585269090_d5776b6541_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Shoutcastradio_1585269090_d5776b6541.this.playlist = currentPlaylist;
                    Shoutcastradio_1585269090_d5776b6541.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585269090_d5776b6541.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1585269090_d5776b6541.this.syncPlaylistWithService(Shoutcastradio_1585269090_d5776b6541.this.playlist);
                    Shoutcastradio_1585269090_d5776b6541.this.refreshList();
                    // A loaded playlist is saved again. The expanded branch below does not call
                    // savePlaylist, because its expand request carried SAVE_AFTER_EXPANDING.
                    Shoutcastradio_1585269090_d5776b6541.this.savePlaylist();
                    if (sequentialPlayback) {
                        // When sequentialPlayback is true, audioService is non-null, so this
                        // dereference is covered.
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.setPlaylist(Shoutcastradio_1585269090_d5776b6541.this.playlist);
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1585269090_d5776b6541.isSeekingEnabled();
                    Shoutcastradio_1585269090_d5776b6541.hasTimeDisplay();
                    Shoutcastradio_1585269090_d5776b6541.this.updatePlaybackUi();
                    if (Shoutcastradio_1585269090_d5776b6541.this.audioService != null && Shoutcastradio_1585269090_d5776b6541.this.isPlayingThisPlaylist() && Shoutcastradio_1585269090_d5776b6541.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1585269090_d5776b6541.this.startTimeBlink();
                    }
                    Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1585269090_d5776b6541.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Shoutcastradio_1585269090_d5776b6541.this.audioService == null || (Shoutcastradio_1585269090_d5776b6541.this.audioService.getPlaylist() != null && !Shoutcastradio_1585269090_d5776b6541.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585269090_d5776b6541.this.playlist))) {
                    sequentialPlayback = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585269090_d5776b6541.this.getPlaylistMode();
                final Playlist currentPlaylist = Shoutcastradio_1585269090_d5776b6541_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Shoutcastradio_1585269090_d5776b6541.this.playlist = currentPlaylist;
                    Shoutcastradio_1585269090_d5776b6541.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585269090_d5776b6541.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1585269090_d5776b6541.this.syncPlaylistWithService(Shoutcastradio_1585269090_d5776b6541.this.playlist);
                    Shoutcastradio_1585269090_d5776b6541.this.refreshList();
                    if (sequentialPlayback) {
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.setPlaylist(Shoutcastradio_1585269090_d5776b6541.this.playlist);
                        Shoutcastradio_1585269090_d5776b6541.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1585269090_d5776b6541.isCachingEnabled();
                }
                // The spinner stops after any EXPANDED broadcast, even when the manager has no
                // current playlist.
                Shoutcastradio_1585269090_d5776b6541.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action here; only ERROR is inspected.
            if (!"com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app473381.Shoutcastradio_1585269090_d5776b6541.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Shoutcastradio_1585269090_d5776b6541.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist track with the files on storage and
     * with the service's playback state, on the AsyncTask background thread. Its activity field
     * must be set before execute. With a bound audio service it also restarts queued downloads and
     * updates play states; without one it only checks files. It returns whether any record changed
     * and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1585269090_d5776b6541 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage state and connectivity are read once per run, not once per item.
                final boolean available = isExternalStorageMounted();
                final boolean downloadAllowed = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(location)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    // A pinned item stays pinned only while storage is mounted
                                    // and its local file exists.
                                    if (!(available && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is pinned if mounted storage is
                                    // available and its file exists; otherwise it is reset to
                                    // NONE.
                                    if (available && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(location, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded only when online and only if it is
                                // downloadable and not a live stream. A PLAYING or STREAMING state
                                // on any row other than the service's current item becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused, its status is left
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run: pinned items whose file
                    // is missing are unpinned, DOWNLOADED items are pinned or reset, and every
                    // other record is left alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String location = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(location)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    if (available && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(location, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(location, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run changed something and was not cancelled; the result
         * is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
