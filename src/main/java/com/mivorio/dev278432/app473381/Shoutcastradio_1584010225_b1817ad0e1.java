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

public class Shoutcastradio_1584010225_b1817ad0e1 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    // ============ ParentChecker ============

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from the resource array on every call, so changing the array changes the answer
        // without any cached copy to update.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ============ MivorioActivity abstract method implementation ============

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1584010225_b1817ad0e1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same literal "Radio" is the first argument of every Analytics.logEvent call in this
        // activity and is the base of getEventName.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The empty body does not call super, so the base class's own onUserLeaveHint handling never
     * runs for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the ids that onCreate dereferences without a null check, above
        // all R.id.recycler; the music_controls stub, contentAdLayout and the control ids are
        // looked up but tolerated when absent.
        setContentView(R.layout.audio_main);
    }

    // ============ Toolbar swatch ============

    int appNameId = -1;
    /**
     * Holds the last toolbar colour other than -1 reported by onToolbarSwatchReady; it is only
     * used to paint the music_controls background.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // A toolbarColor of -1 means no swatch was found; the controls then keep their layout
        // background, but the text colour is still passed on, and applyThemeColor treats its own
        // -1 as a request for the theme's primary colour.
        if (toolbarColor != -1)
        {
            swatchColor = toolbarColor;
            // Looked up on every call instead of being cached; a null result, when no view carries
            // this id, just skips the background change.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    // ============ Shoutcast radio class implementation ============

    private static boolean initialized = true;
    /**
     * pendingRequest and pendingTrack are set together by the two permission-request helpers and
     * reset together to -1 after a result, denial or cancel; onActivityResult retries only when
     * neither is -1.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors whatever setTrackTitle last displayed, even when no title view exists. It is saved
     * in the instance state and compared against the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track-info strings are written only by fillTrackInfo and read by onPrepareDialog for
     * dialog 2; all six are saved and restored so the dialog can be rebuilt with the same text
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog: captured in onSaveInstanceState while the dialog
     * shows, reapplied by a posted scrollTo, and reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it to choose the lookup; a non-null value in the saved state marks
     * a lookup that was in flight.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel handlers reset it, and onPrepareDialog
     * fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * isNewBadHtml compares stream URIs against this value, so a live item whose URI equals it
     * gets empty info at once instead of a StreamInfoTask; it is carried across recreation under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service (load, expand, save) instead of
     * being built directly; onRestart and onStop act on the playlist only in that case.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; it may be swapped for the service's own instance when both are the
     * same (onServiceConnected) or for the manager's result (PlaylistManagerReceiver), so code
     * must not hold an older reference.
     */
    private Playlist playlist;
    private AudioHolder playbackHelper;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * autoPlayFirst and autoPlayTrack are consumed by whichever of onServiceConnected and
     * refreshList first sees both a playlist and a bound service, and each is cleared there so
     * playback starts at most once.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Returns "radio_event": the analytics type "Radio" lower-cased, followed by "_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls and list, restores saved fields, works out the auto-play intent, then
     * picks the playlist source: built directly, loaded or expanded by the manager, or left to a
     * manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs first: the lookups below, and recyclerView in particular, which is used without a
        // null check, need the content layout to be in place by the time it returns.
        super.onCreate(savedInstanceState);

        // We'll need a [local] broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584010225_b1817ad0e1_activity_title);

        // Swaps the music_controls stub for the radio_controls layout. NO_ID keeps the inflated
        // root's own id instead of renaming it; if inflation gives null, the stub is hidden
        // instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not already cached and gets this activity as its
        // click listener; onClick then dispatches on the view id. Absent buttons are skipped
        // without error.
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row views keep a fixed size, so adapter changes do not force the RecyclerView to
        // measure itself again; the layout must contain R.id.recycler or this line throws
        // NullPointerException.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we don't yet have the app name's id, get it from AppInfo
        if (appNameId == -1)
        {
            // -1 marks the id as not yet fetched; the share paths pass it to AppInfo.getAppName
            // for their fallback text.
            appNameId = AppInfo.getAppNameId(this);
        }

        // If we saved our instance state, restore our data fields
        boolean trackInfoPending = false;
        // The keys read here must match those written in onSaveInstanceState, character for
        // character, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            // trackInfoPending becomes true when the info dialog was showing or a lookup was in
            // flight; below it makes the playlist load use a maximum age of 0 instead of one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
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
                // Shows the restored title again; setTrackTitle also stores it back into
                // statusText.
                setTrackTitle(statusText);
            }
            // Restoring both refresh flags lets onCreateOptionsMenu keep the refresh item and put
            // the spinning view back on it when the menu is rebuilt.
            startRefreshWhenActionButtonReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Together with the auto-play lines below: autoPlayTrack comes from the "AutoPlayTrack"
        // extra only on a fresh launch (on recreation it stays -1), and autoPlayFirst is true only
        // on a fresh launch that did not come from a notification.
        boolean fromNotification = false;

        // If our start intent has an extra that says auto-play track "N"...
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            // See whether we were launched from a notification
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // If we don't have a saved instance state and we weren't launched from a notification, we'll want to start playing the first track
        autoPlayFirst = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle, this activity chooses how to get the playlist; when it is
        // busy, the result will arrive through PlaylistManagerReceiver and only the spinner needs
        // starting here.
        if (!Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See whether the playlist has entries that need expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_types, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_files);
            // An expandable playlist is fetched by the manager, so the refresh action is offered
            // and the list stays empty until PLAYLIST_LOADED, or, after NOT_LOADED,
            // PLAYLIST_EXPANDED arrives.
            if (playlistExpandable)
            {
                // Start a background service to load the saved playlist
                needRefreshAction = true;
                // Maximum age 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead
                // when an info dialog was showing or pending.
                loadPlaylistService((showingTrackInfo || trackInfoPending) ? 0L : (24 * 60 * 60 * 1000L));
            }
            else
            {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander spec = new Playlist.PlaylistExpander(this);
                // Name, source, modes and id match those set in expandPlaylist, so both paths
                // produce playlists with the same identity; the id is this class's full name.
                spec.name = "Shoutcastradio_1584010225_b1817ad0e1/radio_playlist_63";
                spec = spec.fromResources(this, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_files, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_titles, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_descriptions, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_types);
                spec.source = Playlist.PlaylistSource.AUTOMATIC;
                spec.shuffleMode = getPlaybackOrder();
                spec.repeatMode = Playlist.RepeatMode.OFF;
                spec.id = getClass().getName();
                // The list is drawn right after the build; refreshList also runs the auto-play
                // check, but that only happens once a service is bound, which onServiceConnected
                // covers.
                playlist = spec.build();
                // Display the playlist
                refreshList();
            }
        }
        else
        {
            // See whether the playlist is expandable
            if (savedInstanceState == null)
            {
                // Recomputed only on a fresh start; after recreation the restored
                // playlistExpandable and needRefreshAction stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_types, R.array.Shoutcastradio_1584010225_b1817ad0e1_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshAnimation defers itself through startRefreshWhenActionButtonReady when
            // the menu does not exist yet, which it usually doesn't during onCreate.
            if (Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.isExpanding(this))
            {
                // The playlist manager is still at work on the playlist
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);

        // Records the default display's rotation in screenRotation; a null display leaves the
        // field at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive the tint from the toolbar theme, since no swatch
        // colour is known yet.
        applyThemeColor(-1);
    }

    // ============ Audio service binding and receivers ============

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles local broadcasts from the audio service: state changes, position ticks, now-playing
     * text, track changes and errors. It is registered in onStart and unregistered in onStop, so
     * the screen is updated only while started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any broadcast, errors and title text included, is dropped unless the service is
            // bound and playing this activity's playlist, so another screen's playback never
            // changes this one.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the pause button right away, stops any blinking and forces
                    // the time text visible, since a blink may have left it hidden, then resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes title, time and the progress chain through syncPlaybackUi,
                    // then ends any paused blinking.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and makes the blinker flash the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // Stopped resets progress and buttons. The seek bar is looked up again because
                    // onStop clears the field.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track message is kept, but any other title is blanked. Example:
                        // statusText "Song A" becomes "", while the no_track text stays as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // After every state change the whole list is rebound so each row is drawn against
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The same SEEK_POSITION value drives both the seek bar progress and the formatted
            // time text; without a seek bar, only the text moves.
            if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // We have a SeekBar to display the track's progress
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // We have no SeekBar to display the track's progress
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Null or empty text shows the no_track string. Otherwise, when the service is stopped
            // and the title is not no_track, the new text is replaced by "". Example: stopped
            // service, title "Song A", new text "Song B" gives a blank title.
            if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // A track change needs no work here; the Preparing and Playing state broadcasts that
            // follow update the screen.
            if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // A non-null error message replaces the title; a null one leaves the title as it is.
            if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set on connection and dropped only in onDestroy, so it can still point to the service after
     * onStop unbinds; isPlaylistPlaying and the other helpers read it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * On each connection: adopts the service, syncs the screen, starts blinking if paused on this
     * playlist, shares or adopts the playlist, and then runs any pending auto-play once.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes from the binder's serviceRef; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Must run after audioService is set; syncPlaybackUi does nothing until the service is
            // playing this playlist.
            syncPlaybackUi();

            // Blink the elapsed time while the service is paused
            if ((audioService != null) && (isPlaylistPlaying()))
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Both the playlist and the service are needed; without a playlist (still loading),
            // PlaylistManagerReceiver hands it over later through applyPlaylist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply receives this activity's
                // playlist, with auto-play off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Just give the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // The service already has a playlist
                    boolean same = playlist.isSameAs(servicePlaylist);
                    // When the service already holds the same playlist, its instance replaces ours
                    // and is given to the adapter, so the current index and state are shared. A
                    // different playlist is left playing untouched.
                    if (same)
                    {
                        // It's the same as what we've got
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launch intent wins over auto-playing the first track.
                // Both flags are cleared so a rebind does not start playback again. As in
                // refreshList, auto-play starts only if the service is stopped, or paused on
                // another playlist.
                boolean canAutoPlay = (audioService.isStopped()) || (audioService.isPaused() && !isPlaylistPlaying());
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; audioService keeps its reference, so the next bind replaces
            // it.
            serviceBound = false;
        }

    };

    /**
     * Set when the cache service connects; cacheBound keeps onStart from binding again while it
     * stays true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On each connection, switches the cache service to "audio_cache.dat" and then asks it to load
     * and delete this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Shoutcastradio_1584010225_b1817ad0e1_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection also drops playbackHelper along with the bound flag.
            cacheBound = false;
            playbackHelper = null;
        }

    };

    // ============ Menu and ad callbacks ============

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the content ad into the same container onCreate used, after the base class's
     * delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // If the activity is being destroyed because of a configuration change (e.g, orientation), we'll need to preserve our "configChanging" state
        configChanging = true;
        // configChanging stays true from here until the next onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // ============ Life-Cycle methods ============

    @Override
    protected void onRestart()
    {
        // Work here runs only for manager-driven playlists; a playlist built from resources stays
        // as it is.
        super.onRestart();

        if (!playlistExpandable)
        {
            return;
        }

        AdManager.reset();
        // The manager's stored status decides: EXPANDED expands again, SAVED reloads with a
        // one-day maximum age (86,400,000 ms), and any other status does nothing.
        PlaylistStatus status = Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylistService(24 * 60 * 60 * 1000L);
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

    /**
     * Writes the fields that onCreate restores; the key names on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save our state for later configuration change
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows and its scroll view
        // exists; otherwise the key is absent and onCreate reads its default of 0.
        if (showingTrackInfo && (trackInfoView != null))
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
        // The refresh flags are saved so a refresh still running in the manager keeps its spinner
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionButtonReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs on every start: reads the player type, binds the audio and cache services, registers
     * the three local receivers and syncs the screen.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Assigned here and not read again in this activity.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while bound or while a bind is already pending; onStop resets both
        // flags so the next start binds again.
        if (!serviceBound && !serviceBinding)
        {
            // Bind to the audio service, creating it if needed
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, which becomes true in the connection callback.
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations never pile up. LocalBroadcastManager delivers
        // only in-process broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            // Adds the default category to the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registers the receiver for the SetRingtoneService broadcasts.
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

        // Catches all five manager outcomes; PlaylistManagerReceiver acts on LOADED, NOT_LOADED,
        // EXPANDED and ERROR.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually still unbound at this point, so nothing happens; onServiceConnected calls it
        // again once the service arrives.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart in the reverse roles: saves the playlist, cancels the cache task, unbinds,
     * unregisters receivers, stops progress ticks and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is itself saving or expanding, which also writes
        // the same file.
        if (playlistExpandable && !Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the current playlist
            savePlaylist();
        }

        // Cancelled with interruption allowed, and nulled so no later call reuses it.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            // Unbind from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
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

        // progressUpdater may have been posted on the time view or on the seek bar, so the
        // callbacks are removed from both to end the one-second chain.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulled views are looked up again on demand; syncPlaybackUi takes a null trackTitleView
        // as its cue to refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startRefreshWhenActionButtonReady, so a restarted menu does not resume
        // spinning on its own.
        stopRefreshAnimation();
    }

    /**
     * Drops the info lookup and the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        // If the track info task is running, 'cancel' it now
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        // blinker is set by its field initializer, so stopping it here needs no null check.
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Every pause stores the list scroll position and playback state for restoreListPosition and
     * later launches.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Clear the configuration-change flag
        configChanging = false;
    }

    // ============ Methods for responding to play list requests ============

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions come from rows no longer bound and are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584010225_b1817ad0e1");
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the row position, which onContextItemSelected decodes. Example: "Track info" on row
     * 4 is group 6, id 4.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // An unknown playlist or an out-of-range position leaves the menu empty.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track-info entry, offered only when the item exists.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Groups 1 to 4 are ringtone, notification, alarm and share; the ringtone entry also needs
        // a phone radio.
        if (ringtoneEnabled && (hasCellularNetwork()))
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
        // The offline cache's items, for a file that can be downloaded
        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Group 19 deletes an existing cached copy; otherwise group 12 queues a download.
            // Without a bound cache service, download is always offered.
            if ((cacheService != null) && cacheService.isCached(item.uri))
            {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
            else
            {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    // ============ Permission requests for setting sounds ============

    private void requestWriteSettingsPermission(final int which, int track)
    {
        // Save the requested operation and track
        pendingRequest = which;
        // Stores the operation and track so onActivityResult can retry after the user returns from
        // Settings.
        pendingTrack = track;

        // WRITE_SETTINGS permission is a special permission that requires user interaction via the Settings app
        String message = getString(R.string.write_settings_permission_request);
        // One listener handles both buttons: negative or any other button forgets the request, and
        // positive opens the system's write-settings screen with REQUEST_PERMISSION_SETUP.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to the Settings app, where they can set the "modify system settings" preference
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes Settings open this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, REQUEST_PERMISSION_SETUP);
                        break;
                    }
                    default:
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
                // When control returns to this activity from the Settings app, onActivityResult retries the pending request
            }
        };
        // Dismissing the dialog by back or outside touch forgets the pending request too.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Runs the sound request once storage access is granted. Without it, the request either shows
     * a rationale dialog and then asks, or asks at once; requestCode doubles as the permission
     * request code so onRequestPermissionsResult can map it back.
     */
    private void requestSetSoundPermission(int requestCode, int track)
    {
        // Save the requested operation and track
        pendingRequest = requestCode;
        pendingTrack = track;

        // Does the user have permission to "write to external storage"?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If needed, explain to the user why writing to storage is required
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Positive asks for the permission using pendingRequest, which still holds
                // requestCode; negative, other buttons and cancel forget the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Shoutcastradio_1584010225_b1817ad0e1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            }
                            default:
                            {
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            }
            else
            {
                // Asking directly when no rationale is needed; the answer comes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Shoutcastradio_1584010225_b1817ad0e1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returning here keeps pendingRequest and pendingTrack set, because the permission
            // result needs pendingTrack.
            return;
        }

        // With storage access already granted, request codes 1, 2 and 3 map to the ringtone,
        // notification and alarm types; any other code does nothing.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_RINGTONE:
            {
                setItemAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION:
            {
                setItemAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_PERMISSION_ALARM:
            {
                setItemAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Maps each request code back to a sound type and uses pendingTrack for the row. An empty
     * grantResults, as after an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared in every case, including codes passed on to super.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int itemId = v.getId();

        // Play hands the service this playlist and starts it with the play action, the playlist's
        // current index (0 without a playlist) and player type 3; nothing happens before the
        // service is bound.
        if (itemId == R.id.play)
        {
            if (audioService == null)
            {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584010225_b1817ad0e1");
            return;
        }

        if (itemId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // When the service plays this playlist it moves the track itself; otherwise only the local
        // current index moves and the list is redrawn, and with no playlist a toast explains.
        if (itemId == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
            return;
        }

        if (itemId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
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
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE; any other current mode turns into SEQUENTIAL.
        if (itemId == R.id.indicator_shuffle)
        {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode counts as
        // OFF, so the first tap selects ONE_TRACK.
        if (itemId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    // ============ Event handlers ============

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item this
        // activity did not add, so it goes to the base class.
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group 6 (track info) is handled after the switch; every other group is handled inside
        // it.
        if (groupId != 6)
        {
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // With WRITE_SETTINGS already allowed, the flow goes straight to the
                        // storage check; otherwise the user is first sent through the settings
                        // dialog. Groups 2 and 3 follow the same pattern.
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSoundPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                        }
                    }
                    break;
                }
                // Share sends buildNowPlayingText for the chosen row as plain text through an
                // ACTION_SEND intent; a missing item or playlist shows a toast instead.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null)
                            {
                                String text = buildNowPlayingText(selected);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Groups 11 to 19 may build a service intent, which is started once after the
                // inner switch; unknown groups go to the base class.
                default:
                {
                    Intent intent = null;
                    switch (groupId)
                    {
                        // Group 11 downloads a track and has it played once cached: the play
                        // intent travels inside a PendingIntent that the cache service fires
                        // later.
                        case 11:
                        {
                            // Download the track and play it once it is cached
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(position);
                                if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
                                {
                                    // Each PendingIntent here takes a fresh code from
                                    // RequestCodes.next().
                                    int requestCode = RequestCodes.next();
                                    String title = selected.title;
                                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                    if (playlist != null)
                                    {
                                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.getPrefix());
                                    if ((title != null) && !title.isEmpty())
                                    {
                                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                                    }
                                    // A second PendingIntent wraps a LOAD of this activity's
                                    // playlist file, so the service can rebuild the playlist when
                                    // the download finishes.
                                    Intent loadIntent = Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584010225_b1817ad0e1_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingPlay != null)
                                    {
                                        // A bound cache service receives the download directly;
                                        // otherwise an explicit DOWNLOAD intent with AUTOPLAY true
                                        // carries the same PendingIntent.
                                        if (cacheService != null)
                                        {
                                            cacheService.startDownload(selected.uri, false, true, pendingPlay);
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingPlay);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584010225_b1817ad0e1");
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 12 queues a download: directly when the cache service is bound,
                        // otherwise through a DOWNLOAD intent with AUTOPLAY false, started after
                        // the switch. Live streams and non-downloadable items are skipped.
                        case 12:
                        {
                            // Queue the track for download
                            if (playlist != null)
                            {
                                AudioItem preCacheItem = playlist.getItem(position);
                                if ((preCacheItem != null) && preCacheItem.isDownloadable() && !preCacheItem.type.isLiveStream())
                                {
                                    if (cacheService == null)
                                    {
                                        intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", preCacheItem.uri);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    }
                                    else
                                    {
                                        cacheService.download(preCacheItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        // Group 13 cancels a download, which needs a bound cache service.
                        case 13:
                        {
                            // Cancel the download
                            if ((playlist != null) && (cacheService != null))
                            {
                                AudioItem preCacheItem = playlist.getItem(position);
                                if (preCacheItem != null)
                                {
                                    cacheService.cancelDownload(preCacheItem.uri);
                                }
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the row and log the same event as a tap.
                        case 14:
                        case 15:
                        {
                            playTrackAt(position);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584010225_b1817ad0e1");
                            break;
                        }
                        // Group 16 pauses only when this row is the current track of the playlist
                        // the service is playing; the pause intent is started after the switch.
                        case 16:
                        {
                            if ((audioService != null) && (playlist != null))
                            {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                }
                            }
                            break;
                        }
                        // Group 17 stops under the same condition as pause.
                        case 17:
                        {
                            if ((audioService != null) && (playlist != null))
                            {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                }
                            }
                            break;
                        }
                        // Group 18 resets the row's stored cache progress to 0. When the row is
                        // the track now playing from this playlist, playback is stopped first; the
                        // list is redrawn only when a reset happened.
                        case 18:
                        {
                            // Play from cache
                            boolean ok = false;
                            if ((audioService != null) && (playlist != null))
                            {
                                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                                if (playing && playlist.isCurrentIndex(position))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null)
                                    {
                                        cacheService.setItemProgress(playlist.getUri(position), 0);
                                    }
                                    ok = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                    ok = true;
                                }
                                if (ok)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 19 deletes the cached copy: directly through a bound cache
                        // service, or through a DELETE intent started after the switch.
                        case 19:
                        {
                            // Remove track from cache
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(position);
                                if (selected != null)
                                {
                                    if (cacheService == null)
                                    {
                                        intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selected.uri);
                                    }
                                    else
                                    {
                                        cacheService.deleteFromCache(selected.uri);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                        {
                            return super.onContextItemSelected(item);
                        }
                    }
                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }
            }
        }
        else if (playlist != null)
        {
            // pendingItem must be set before showDialog(3), because onPrepareDialog(3) reads it to
            // pick the info lookup.
            AudioItem infoItem = playlist.getItem(position);
            if (infoItem != null)
            {
                pendingItem = infoItem;
                showDialog(3);
            }
        }
        // Every handled group reports true, even when a null playlist or item meant nothing
        // happened.
        return true;
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the action bar when enabled; refresh is kept only while
        // needRefreshAction holds, and its MenuItem is remembered for the spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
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

        // Keeping refreshItem lets startRefreshAnimation put the spinning view on it; a deferred
        // start stored in startRefreshWhenActionButtonReady is carried out here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // If we are restarting the activity, while playlist refresh is in progress, reattach spinning wheel to the refresh item
            if (startRefreshWhenActionButtonReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Handle item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ok marks selections handled here; cases that leave it false also reach super.
        boolean ok = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Save the playback state (i.e, the scroll position)
                savePlaybackState();

                // Expand the playlist in the background
                expandPlaylist();

                // Log the refresh
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584010225_b1817ad0e1");

                // We handled the menu selection
                ok = true;
                break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                // No current track? Show the user an error message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            }
            // The shuffle items pass a null message, so no toast shows, and they leave ok false.
            case R.id.shuffle_mode_off:
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat changes need a playlist; without one the selection falls through to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            }
            // Share text: with an active service, "listening to" plus its now-playing text (left
            // out when it equals no_track), followed by the URI of a remote item; otherwise the
            // playlist's current item; finally the app name. Example: title "X" with remote URI
            // "u" gives listening_to("X") + " u".
            case R.id.share:
            {
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0))
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // A current index of -1 means no current item, and the app-name text is used.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                ok = true;
                break;
            }
            // Stop goes to the service as an intent and counts as handled even without a service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            }
        }

        // Anything not handled above falls to the base class.
        return ok || super.onOptionsItemSelected(item);
    }

    // ============ Alarm/notification/ringtone support ============

    private static final int REQUEST_PERMISSION_SETUP = 50;
    /**
     * Codes 1 to 3 serve both as pendingRequest values and as permission request codes, and match
     * context-menu groups 1 to 3; 50 is the activity-result code for the settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * These flags gate the context-menu entries and their handlers; with the values here the
     * ringtone, notification and alarm entries are left out and sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Turns a RingtoneManager sound type into its display name. Any other value throws.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * phone radio for the ringtone type. Only then does SetRingtoneService get the item, the
     * playlist folder and the RingtoneManager type; each failure shows a toast naming the sound
     * type.
     */
    private void setItemAsRingtone(int track, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            // Without external storage the sound can't be saved
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(track))
            {
                audioItem = playlist.getItem(track);
            }
            if (audioItem != null)
            {
                // A live stream can't be used as a ringtone, notification, or alarm
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds pass
                // this check on devices without one.
                if ((!hasCellularNetwork()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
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
    }

    /**
     * Only the return from the settings screen is handled here; super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SETUP:
            {
                // Once writing settings is allowed, the stored request is retried, now passing
                // through the storage-permission check; a refusal forgets it.
                if (canWriteSettings())
                {
                    // If the user now allows writing settings, retry the pending request
                    if ((pendingRequest != -1) && (pendingTrack != -1))
                    {
                        requestSetSoundPermission(pendingRequest, pendingTrack);
                    }
                }
                else
                {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing settings, so the answer is always
     * true.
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

    /**
     * No TelephonyManager counts as having a phone radio; PHONE_TYPE_NONE, as on a device without
     * one, gives false.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            return true;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only mounted storage gives false as well.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // ============ Show Dialog(n) ============

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
        // info is fetched.
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }
            // Back or outside touch cancels a running lookup, forgets the item and removes the
            // dialog, so the next showDialog(3) builds a new one; with no task running, a cancel
            // does nothing here.
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before each showing of a managed dialog: it fills dialog 2 from the stored fields, and
     * for dialog 3 it starts the lookup that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Track info dialog
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Each of the five sections below shows its heading, line and text when its
                    // field is non-empty and hides all three otherwise; the title alone falls back
                    // to track_has_no_title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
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
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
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
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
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
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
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
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied through post, after the view has been
                            // laid out; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the lookup for pendingItem: live streams ask the stream server unless the URI
            // equals lastBadHtml, assets are read through an opened file descriptor, and anything
            // else is fetched remotely. Every path ends in showTrackInfo.
            case 3:
            {
                // Get more information about the selected track before displaying it
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Ask the stream's server for its station statistics
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            // The listener closes over the final local item, so the result is
                            // matched to the item requested even if pendingItem changes.
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onResult(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            // Kept in trackInfoTask so the progress dialog's cancel and onDestroy
                            // can cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // Known-bad stream URIs get empty info at once instead of another
                            // request.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                // Prepend the playlist's audio folder, if any, to the asset name
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it does not exist.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // On failure the task and item are dropped and empty info is shown
                                // through the handler, so the progress dialog still gives way to
                                // dialog 2.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed through a posted call once this preparation returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Whether the URI differs from the last one known to return a bad page.
     */
    private boolean isNewBadHtml(String uri)
    {
        // Example: a null URI gives false, so such a live item shows empty info without a request.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
     * a filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // handler was created with the activity, so the posted work runs on the thread that
            // owns the dialogs.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removal comes first so dialog 3 is gone before dialog 2 opens; the fields
                    // are filled and showingTrackInfo set before showDialog, because
                    // onPrepareDialog(2) reads them.
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item plus lookup result into the six strings that dialog 2 shows.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;
        // The empty marker is recognised by reference, and then the title falls back to the item's
        // title with no station block.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            String br = System.getProperty("line.separator");
            // Example: title "Jazz FM" with song "Tune" gives "Jazz FM", two line separators, then
            // "Tune".
            if (trackInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = (item.title + br + br + trackInfo.getSongTitle());
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // The station block lists online or offline status (any non-zero status is online),
            // then one line each for current and unique listeners, peak, maximum and bitrate.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += br + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += br + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            shoutcast += br + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            shoutcast += br + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Artist, album and year are always empty here, so dialog 2 hides those three sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // ============ Player controls and list UI ============

    private void applyThemeColor(int color)
    {
        // -1 takes the primary colour of the toolbar_theme attribute's theme; when that attribute
        // does not resolve, tintColor keeps its current value.
        if (color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            tintColor = color;
        }

        // The secondary tint defaults to the main tint and is replaced by the theme's secondary
        // colour when the theme resolves.
        secondaryTintColor = tintColor;

        int themeType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeType != 0)
        {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeType), tintColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            // SRC_IN keeps each icon's shape and alpha but paints it in the tint; the title and
            // time text take the same colour.
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(tintColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(tintColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both the local and the service playlist (possibly the same object) and
     * persists its enum name under PLAYLIST_MODE.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // getAudioPrefs is the shared preferences file, not this activity's own preferences;
        // commit writes synchronously.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so change the mode without a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, but the service gets the mode through setRepeatMode and
     * the value is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True only when the service is bound and holds a playlist that isSameAs ours; it says
        // nothing about whether audio is actually playing.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: while another playlist plays, playMode is false, so this screen shows the play
        // button and hides pause.
        boolean playMode = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playMode)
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
            if (playMode)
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
     * Builds "listening to" text: title, then a bracket of album, artist and year, each included
     * only when non-empty, and the URI for remote items. Example: title "Song", artist "Band",
     * year "1999", no album gives "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemTitle = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0),
                        hasArtist = (artist != null) && (artist.length() > 0),
                        hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle = title + " (";
                    if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasArtist)
                        {
                            itemTitle += (", " + artist);
                        }
                        if (hasYear)
                        {
                            itemTitle += (", " + year);
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasYear)
                        {
                            itemTitle += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                else
                {
                    itemTitle = title;
                }
                if (item.isRemote())
                {
                    String fileName = item.uri;
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += fileName;
                }
            }
            else
            {
                // With no title, the URI alone is used; a null item or empty URI leaves itemTitle
                // empty inside the format.
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0))
                {
                    itemTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view check, so the text survives in saved state even when no title
        // view exists.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use; nothing is shown when the layout has no time view.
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
     * Reuses one Toast, so a quick series of messages updates the text instead of stacking toasts;
     * null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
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
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // ============ Refresh action state ============

    private boolean configChanging;
    /**
     * Created and registered in onStart and nulled in onStop; the null check there keeps
     * registrations single.
     */
    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTintColor = 0xDFFFFFFF;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu uses it and
     * it is kept across recreation.
     */
    private boolean startRefreshWhenActionButtonReady;
    /**
     * Decides whether the menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * Null while the refresh item has been removed or the menu is not built.
     */
    private MenuItem refreshItem;

    /**
     * Puts the spinning action view on the refresh item, or defers the request until
     * onCreateOptionsMenu supplies the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_action_view);
            startRefreshWhenActionButtonReady = false;
        }
        else
        {
            // Start the animation once the refresh action exists
            startRefreshWhenActionButtonReady = true;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon; the deferred flag is cleared
     * either way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startRefreshWhenActionButtonReady = false;
    }

    private int screenRotation = -1;

    // ============ Playback display ============

    private void syncPlaybackUi()
    {
        // Does nothing unless the service plays this playlist.
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is refreshed only after onStop or playTrackAt has nulled the view,
                // which is what makes it be looked up again.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 is shown as "0:00".
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    // Removing before posting keeps a single one-second chain even when this runs
                    // again.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Button visibility follows isPlaying whether or not the service is active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ============ Cache state synchronization with the list ============

    private SeekBar seekBar;

    /**
     * Reconciles the cache records of every playlist row with the files on storage and with the
     * service's playback state, off the main thread, and returns whether the list needs redrawing.
     * activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1584010225_b1817ad0e1 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the unboxing here cannot meet a null.
            Boolean notifyChanges = (Boolean) result;
            if (!isCancelled() && notifyChanges && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] notUsed)
        {
            boolean notifyChanges = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Storage and network state are read once per pass, not once per row.
                boolean storageMounted = isExternalStorageMounted();
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with the empty
                    // item, so no row counts as now playing.
                    AudioItem nowPlaying = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every row so cancellation in onStop ends it
                    // early.
                    for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                        // Only rows the cache service reports as downloaded have their file and
                        // state checked.
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Make sure a cached file is still present
                            if (cacheItem.cached)
                            {
                                // A cached entry stays marked as cached only if its file exists
                                // and storage is mounted.
                                boolean playable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!playable)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    notifyChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record not yet flagged becomes flagged when its
                                // file exists and is reset to NONE when it doesn't; either way the
                                // list is redrawn.
                                boolean playable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (playable)
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notifyChanges = true;
                            }
                            CacheItem.CacheState desiredState = cacheItem.state;
                            // QUEUED downloadable rows are started only while online.
                            if (online && (desiredState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if (((desiredState == CacheItem.CacheState.PLAYING) || (desiredState == CacheItem.CacheState.STREAMING))
                                    && (!isPlaylistPlaying || !isNowPlaying))
                            {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // current track of this playlist becomes STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyChanges = true;
                            }
                        }
                        // A stopped service leaves the record as it is; only playing and paused
                        // states are copied.
                        if (isPlaylistPlaying && isNowPlaying)
                        {
                            // Mirror the service's playback state into the cache entry
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                notifyChanges = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                notifyChanges = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback marks are left alone.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < itemCount) && (!isCancelled()); itemIndex++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean playable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!playable)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    notifyChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean playable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (playable)
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notifyChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return notifyChanges;
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName))).exists();
    }

    // ============ Playlist is loaded, loading, or needs expanding and refresh ============

    private void expandPlaylist()
    {
        // Asks the manager to expand the playlist from the four resource arrays and to save it to
        // the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1584010225_b1817ad0e1/radio_playlist_63";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager is first given a playlist built without the resource arrays but with the
        // same name, id and modes as onCreate's, through its static current-playlist slot.
        Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584010225_b1817ad0e1_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584010225_b1817ad0e1_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584010225_b1817ad0e1_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584010225_b1817ad0e1_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584010225_b1817ad0e1_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeInMillis)
    {
        final Intent i = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.class);
        i.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584010225_b1817ad0e1_playlist.json");
        i.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(i);
    }

    /**
     * Applies the manager's outcomes: a loaded or expanded playlist replaces ours and is shared
     * with the service, a missing one triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or still holds our old one.
                boolean playIfDone = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist keeps the previous shuffle mode;
                // repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once, which records the reset modes.
                    savePlaylist();
                    if (playIfDone)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Resyncs the screen and restarts blinking when the service is paused on the
                    // new playlist.
                    syncPlaybackUi();
                    if ((audioService != null) && (isPlaylistPlaying()))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist; expand it now
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playIfDone = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    // No save here, since the expand request already asked the manager to save
                    // afterwards.
                    if (playIfDone)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by stopping the spinner.
                String errorString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (errorString != null)
                {
                    switch (PlaylistStatus.valueOf(errorString))
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps its playlist afterwards, restores the saved
     * scroll position, then runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584010225_b1817ad0e1);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update the playlist being presented by our adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            // An explicit track wins over the first track. Example: autoPlayTrack 2 with a stopped
            // service plays row 2 and then resets to -1.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrackAt(0);
                }
            }
            // autoPlayFirst is cleared whenever both playlist and service exist, even when no play
            // happened, so it is tried only once.
            autoPlayFirst = false;
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place: the current track is carried
     * over, and a service playing another playlist is left alone.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playlist that neither matches ours nor isSameAs the new one is
                    // left playing, and the new playlist is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning the item was not found, is not applied and leaves
                    // the new playlist's own index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes the service's playback state, which
                // savePlaybackState later records.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584010225_b1817ad0e1.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584010225_b1817ad0e1_playlist.json");
        // The manager reads the playlist from its static slot when it handles SAVE, so the slot is
        // set before the intent is sent; the PLAYLIST_SAVED reply is not acted on.
        Shoutcastradio_1584010225_b1817ad0e1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // ============ List position memory ============

    private SharedPreferences getAudioPrefs()
    {
        // One file shared under this name holds the shuffle and repeat modes; the list position
        // goes to this activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The position is taken from the first fully visible row. NO_POSITION, meaning no
            // rows, is saved as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            // getPreferences is this activity's private file; restoreListPosition reads listIndex
            // back from it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playback state is stored as its enum name, and the current index may
                        // be -1.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        int listIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved yet.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // ============ Elapsed time updates ============

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows the elapsed time and, while playing, posts itself again 1000 ms later
            // on the same view, so ticks end once playback stops or the service is gone.
            if (audioService == null)
            {
                return;
            }

            // Display the elapsed time in text
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // ProgressBar clamps the -1 passed in the else branch to its minimum, so the bar
                // shows empty alongside "0:00".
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
                // Ticks stop on their own once playback stops; onStop also removes a pending one.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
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
                // Without a seek bar, the chain continues on the time view, where syncPlaybackUi
                // started it.
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ============ Start playing/streaming the selected track ============

    private final Handler handler = new Handler();

    /**
     * Makes the row current, hands the playlist to the service and starts it with the play action
     * and the row index; without an adapter item or a service nothing is sent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a row the adapter cannot supply blocks playback even
        // when the playlist has it.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // Play the selected track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes the next syncPlaybackUi fetch the new now-playing text.
            trackTitleView = null;

            // When unbound, the same play intent is used to bind, and the connection callback
            // syncs the screen; otherwise it is synced right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    // ============ Blinking time display ============

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each run flips the time text between visible and invisible. titleBlinkOn starts
                // false, so the first run hides it; stop paths set it visible again directly.
                if (titleBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Holds the visibility that the next blink run will apply.
     */
    private boolean titleBlinkOn = false;
}
