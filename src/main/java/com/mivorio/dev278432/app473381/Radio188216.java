/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a bound AudioCacheService keeping offline copies. In onCreate the list is either built
 * straight from resource arrays or requested from Radio188216_PlaylistManager, whose load and
 * expand results come back as local broadcasts to PlaylistManagerReceiver; refreshList then puts
 * the list into the adapter and may start autoplay. Playback events reach AudioServiceReceiver,
 * which updates the title, time text, play and pause buttons and the paused blink. onStart binds
 * both services and registers the receivers, and onStop saves the list, unbinds and unregisters,
 * so the two calls must stay paired. Context menu choices are routed by group id to the track info
 * dialogs, sharing, sound setting with its permission steps, and cache actions.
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
import java.lang.ref.WeakReference;

public class Radio188216 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean sFirstRun = true;
    private int toolbarColor;
    /**
     * Resource id of the app name, with -1 meaning not looked up yet; onCreate fills it once
     * through AppInfo, and the share paths use it for their fallback text.
     */
    private int appNameId = -1;
    /**
     * Set and cleared by cacheConnection; onStart checks it before binding the cache service and
     * onStop before unbinding, so each bind is matched by one unbind.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a running reconcile pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, written to the saved state and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in dialog 2; a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared by showTrackInfo, by
     * cancelling the progress dialog and in onDestroy. A non-null saved value makes onCreate treat
     * the info dialog as showing.
     */
    AudioItem pendingTrack;
    /**
     * Fetch in progress for pendingTrack; kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewHtml: a live stream whose uri equals this value skips the network fetch and
     * shows empty info at once. It is carried across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes through Radio188216_PlaylistManager instead of being built in
     * place; onStop only saves and onRestart only reloads when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that was not launched from the notification; the first of
     * onServiceConnected or refreshList that sees both a list and a service consumes and clears
     * it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it later; it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; the OK button and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Pending sound request, with -1 meaning none. The type (1 ringtone, 2 notification, 3 alarm)
     * also serves as the permission request code, and both values survive the trip to the system
     * settings screen until onActivityResult or onRequestPermissionsResult uses them.
     */
    private int ringtoneType = -1;
    private int ringtoneItemIndex = -1;
    /**
     * One Toast is reused by showToast, so repeated taps replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting color, overwritten by applyThemeColor once a toolbar theme color or swatch color is
     * found.
     */
    private int themeColor = -536870913;
    private int themeColorSecondary = -536870913;
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. bindRequested
     * stops onStart and playTrack from calling bindService a second time while a connection is
     * still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so that
     * onSaveInstanceState can store it and the Stopped handler can compare it with no_track.
     */
    private String statusText;
    private boolean blinkVisible;
    /**
     * A Handler made with no argument posts to the looper of the thread that builds the activity,
     * the main thread, so dialog work posted here runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only when
     * there is no saved state, so a rotation does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs when AudioService binds: it takes the service instance, refreshes the now playing
        // views and resumes the blink when paused on this list. It then either gives the service
        // this list (when the service has none) or adopts the service's copy of the same list so
        // the adapter shows the service's current track. Example: the service holds an equal list
        // at index 4, so the adapter switches to that instance and row 4 shows as current.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Placed before the playlist steps; it has no visible effect unless the service is
            // already playing this list.
            updateNowPlaying();
            if (audioService != null && isPlayingCurrent() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the time while paused.
                startBlinking();
            }
            // The later steps need both objects. Without a list yet, autoplay is deferred to
            // refreshList, which runs once the manager delivers a list.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type 3 is set on every path that hands a list to the
                    // service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the same lists are playing, keep the track title updated.
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }

                // The explicit track from the intent wins over the start-of-list autoplay. Both
                // flags are cleared so a later rebind or refreshList call does not play again.
                // As in refreshList, a track starts only when the service is stopped, or paused on
                // a different list, so current playback is not interrupted.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false; // Don't do both!
                } else if (autoPlayOnStart) {
                    // Transfer the list to the service, causing it to start playing it.
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
        // calls still reach the last instance.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect the cache service is pointed at "audio_cache.dat" and asked to take in and
        // delete the per-activity file "Radio188216_cache.dat"; these two calls run in that order
        // on each connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;

            // Switch to the appropriate cache file
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.requestLoadAndDelete("Radio188216_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoLoader is dropped together with the cache binding.
            cacheConnected = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility once, so two runs make one off and on cycle;
            // stopBlinking forces the view back to visible afterwards.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio188216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Lowercases "Radio" and adds a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() { return "Radio".toLowerCase() + "_event"; }


    /**
     * Updates the seek bar and time text from the service position, where -1 means no position and
     * shows "0:00". It posts itself again after 1000 ms only while the service is playing, so the
     * loop ends by itself on pause or stop. It posts on the seek bar when one exists and otherwise
     * on the time view, which is why onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // Update once per second
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000); // Update once per second
                    }
                }
            }
        }
    };

    /**
     * When the menu item exists the spinner layout is shown now; otherwise refreshSpinning
     * remembers the request for onCreateOptionsMenu. The flag is cleared once the spinner is
     * applied, so a recreated menu does not start it a second time.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing refreshSpinning as well stops a menu created later from showing a spinner for work
     * that has already finished.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The blink may have left the time hidden, so visibility is forced back on. Nothing happens
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily, because onStop nulls the field and the controls come from
     * an inflated stub.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // This causes the seek bar to snap back to the beginning.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Plays the selected track. The track is a member of the playlist.
     *
     * @param index The index of the track in the playlist.
     */
    private void playTrack(int index) {
        // The current index is set on this activity's list before the adapter lookup, so the row
        // is marked current even when no service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Stops here when there is no adapter or no item at that index, leaving the list's current
        // index already changed.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this list, then a PLAY intent carrying TRACK_INDEX; startService
            // keeps the service running beyond the lifetime of the binding.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);

            // updateNowPlaying only writes the title when this field is null, so clearing it makes
            // the next update show the new track's text; setTrackTitle finds the view again.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // runs updateNowPlaying once the connection exists.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this activity's list, so events for another
        // list never touch these views.
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the player has none, and "0:00" is shown. Example: 75000
                // goes through TimeFormatter.format instead.
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second progress loop. A pending one is removed first, so
                    // calling this repeatedly while playing keeps a single loop on the view.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000); // Set the timer
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Lists are compared with Playlist.isSameAs, not by reference; the result is false when either
     * the service or the list is missing.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the list is current. Example: the service is
        // playing another screen's list, so play is shown here.
        boolean showPause = playing && isPlayingCurrent();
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

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text survives even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        // Looked up lazily for the same reason as the seek bar: the controls come from a stub and
        // views can be missing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores the dialog, spinner and title state, reads the launch
     * extras that decide autoplay, and then either asks the manager to load or expand the playlist
     * or builds it from resources straight away. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A local receiver is used instead of a global receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Controls #######################################################################################

        setToolbarTitle(R.string.Radio188216_activity_title);

        // Inflates the radio_controls layout into the music_controls stub; with NO_ID the inflated
        // root keeps whatever id the radio_controls layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups come after the stub is inflated, so views from radio_controls can be
        // found.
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

        // Recycler and Adapter ###########################################################################

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state says the info dialog was open or an info fetch was pending; it
        // makes the playlist load below use a maximum age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }

            // These restored flags let onCreateOptionsMenu put the refresh item and its spinner
            // back as they were.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch; after recreation it is -1, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from the notification with no saved state, autoPlay is true and
        // autoPlayOnStart becomes false; on a plain fresh launch it is true.
        autoPlayOnStart = savedInstanceState == null && !autoPlay;

        // When the manager is idle this activity starts the work itself; when it is busy its
        // result will arrive through PlaylistManagerReceiver.
        if (!Radio188216_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager hasn't been started, go ahead and load or expand a playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio188216_track_types,
                    R.array.Radio188216_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 evaluates to 86,400,000 ms and is passed to the manager as
                // MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || showingInfo
                        ? 0 // No maximum age while track info is shown.
                        : 24 * 60 * 60 * 1000); // One day.
            } else {
                // The playlist is not expandable so just go ahead and use it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same name and settings as expandPlaylist, so both paths build a list
                // described the same way.
                expander.name = "Radio188216/radio_playlist_54";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio188216_track_files,
                        R.array.Radio188216_track_titles,
                        R.array.Radio188216_track_descriptions,
                        R.array.Radio188216_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist and audioService are still null on a new instance, so
                // getShuffleState returns SEQUENTIAL.
                tracks.shuffleMode = getShuffleState();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // No service is bound yet, so refreshList only fills the adapter here and leaves
                // autoplay to onServiceConnected.
                refreshList();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio188216_track_types,
                        R.array.Radio188216_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager was started, don't do anything here that would start it.
            if (Radio188216_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet during onCreate, so this mostly sets
                // refreshSpinning for onCreateOptionsMenu.
                startRefreshIndicator();
            }
        }

        // Frameworks #####################################################################################

        // Make sure that media keys control the application volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the primary color of the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Puts the current list into a new or existing adapter, restores the saved scroll and then
     * consumes one autoplay request. A track starts only when the service is stopped, or paused on
     * a different list. Example: autoPlayTrack 2 with the service paused on another list plays
     * track 2 and resets the index to -1.
     */
    private void refreshList() {
        if (recycler == null) {
            return; // Abort if required views aren't inflated
        }
        if (recycler.getAdapter() == null) {
            // Make a new adapter.
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio188216));
        } else {
            // Update the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Without a service the autoplay flags are left alone, so onServiceConnected can act on
        // them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check if the list being played is the list we have, then play the track.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns without clearing anything when no start-of-list autoplay is pending.
                if (!autoPlayOnStart) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Cleared after either branch decides, so a later refresh, such as after an expansion,
            // does not start playback again.
            autoPlayOnStart = false;
        }
    }

    // Menu #############################################################################################

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A vibrant color of -1 means the swatch had none, and the controls keep their background. The
     * light muted color goes to applyThemeColor, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightMutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(lightMutedColor);
    }

    /**
     * Chooses themeColor, from the argument or, for -1, from the toolbar theme's primary color; if
     * the theme attribute resolves to 0, themeColor keeps its earlier value. It then derives a
     * secondary color and tints the play, pause and stop icons and the title and time text. SRC_IN
     * replaces each icon's color and keeps its transparency.
     */
    private void applyThemeColor(int colorToUse) {

        // Use the custom color if it's set.
        if (colorToUse == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                colorToUse = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
                themeColor = colorToUse;
            }
        } else {
            themeColor = colorToUse;
        }

        themeColorSecondary = themeColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            themeColorSecondary = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, style),
                    themeColor
            );
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preference file, unlike getPreferences in saveScroll and restoreScroll, which is
     * private to this activity class; shuffle and repeat choices are written here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing has been stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * list's playback state name and current index. commit writes synchronously; this runs in
     * onPause and before a refresh.
     */
    private void saveScroll() {
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Id 2 builds the track info dialog and id 3 the indeterminate progress dialog shown while
     * info is fetched. Cancelling the progress dialog cancels the task and removes the dialog, so
     * the next showDialog(3) creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section from the trackInfo fields. For id 3
     * it starts the fetch that suits the pending track, and the result later reaches
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // Each section (artist, album, year, shoutcast, description) has a
                        // heading, a divider line and a text; all three are shown together when
                        // the value is non-empty and hidden together otherwise.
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
                            // Hide them all if there's no data.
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
                            // Hide them all if there's no data.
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
                            // Hide them all if there's no data.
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
                            // Hide them all if there's no data.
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
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted because the text set above has not been
                                    // laid out yet, and scrolling before layout would be clamped
                                    // to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Hide them all if there's no data.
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
                }
                break;
            }

            // Live streams use StreamInfoTask unless the uri matches lastBadHtml, which shows
            // empty info straight away. Assets use AssetInfoTask with a descriptor from the asset
            // manager, and other tracks use RemoteInfoTask on the uri. Results come back through
            // listeners that hold the activity weakly.
            case 3: {
                AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            RadioTrackListener listener = new RadioTrackListener(this, track);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoHandler listener = new TrackInfoHandler(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filePath = track.uri;
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filePath = playlist.folder + "/" + filePath;
                                }
                                task.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Posted instead of run inline, so the info dialog replaces
                                    // the progress dialog after the current showDialog call has
                                    // finished preparing it.
                                    handler.post(new ShowTrackRunnable(this, track));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending track there is nothing to fetch, so the posted runnable
                        // just removes the progress dialog.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }

    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml. Example: with lastBadHtml null,
     * any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task state at once, then posts the UI work: it removes the progress dialog, sets
     * the trackInfo fields and opens dialog 2. Example: title "Station" with song "Song" becomes
     * "Station", two line separators, then "Song"; a non-zero status picks the online text.
     * Artist, album and year are emptied so those sections hide.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String infoText = "";
                    // Compared by reference with TrackInfo2.empty(); for the empty value only the
                    // track title and description are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? track.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : track.title;
                        int resource = info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        infoText = getString(resource) + lineSeparator
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = infoText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Delivers empty info for a track whose asset could not be opened.
     */
    private class ShowTrackRunnable implements Runnable {
        private final AudioItem track;
        private final Radio188216 radio;

        private ShowTrackRunnable(Radio188216 radio, AudioItem track) {
            this.radio = radio;
            this.track = track;
        }
        @Override
        public void run() {
            radio.showTrackInfo(track, TrackInfo2.empty());
        }
    }
    /**
     * Static, and holds the activity strongly until the handler runs it.
     */
    private static class TrackInfoErrorRunnable implements Runnable {

        private final Radio188216 radio;

        private TrackInfoErrorRunnable(Radio188216 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
        }
    }

    /**
     * Holds the activity through a WeakReference so that a task still running does not keep a
     * destroyed activity alive; if it has been collected the result is dropped.
     */
    private static class TrackInfoHandler implements TrackInfoTask.Listener {

        private final WeakReference<Radio188216> reference;
        private final AudioItem track;

        private TrackInfoHandler(Radio188216 radio, AudioItem track) {
            reference = new WeakReference<>(radio);
            this.track = track;
        }

        @Override
        public void onResult(TrackInfo2 info) {
            Radio188216 radio = reference.get();
            if (radio != null) {
                radio.showTrackInfo(track, info);
            }
        }
    }

    /**
     * Same role as TrackInfoHandler, used for the live stream fetch.
     */
    private static class RadioTrackListener implements TrackInfoTask.Listener {

        private final WeakReference<Radio188216> reference;
        private final AudioItem track;

        private RadioTrackListener(Radio188216 shoutcastRadio, AudioItem track) {
            reference = new WeakReference<>(shoutcastRadio);
            this.track = track;
        }

        @Override
        public void onResult(TrackInfo2 info) {
            Radio188216 radio = reference.get();
            if (radio != null) {
                radio.showTrackInfo(track, info);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file at the path given by the cache service exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the current
     * playback. The radio field must be set before execute, since doInBackground uses it directly.
     * It returns true when any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio188216 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Queued downloads start only while NetworkState reports online.
                boolean downloadAllowed = NetworkState.isOnline();

                if (radio.audioService != null) {
                    boolean isMinePlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another list is playing, currentItem is the empty item, so no track
                    // here counts as current.
                    AudioItem currentItem = isMinePlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String fileKey = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            // For downloaded entries: a cached flag without its file is cleared;
                            // an unflagged DOWNLOADED entry is flagged when its file exists and is
                            // set back to NONE when it does not.
                            if (radio.audioCacheService.isDownloaded(fileKey)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fileKey);
                                if (ci.cached) {
                                    // Drop the cached flag when the cached file can't be used.
                                    if (!radio.isCachedFilePresent(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(fileKey, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.isCachedFilePresent(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(fileKey, true);
                                    } else {
                                        // Switch back to "can download"
                                        radio.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // If queued and downloads are allowed, queue the track for download.
                                CacheItem.CacheState status = ci.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isMinePlaying || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isMinePlaying && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    boolean streaming = radio.audioService.isStreaming();
                                    radio.audioCacheService.setItemStatus(fileKey, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file check runs; each continue skips
                    // setting result when nothing changed.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String fileKey = track.uri;

                            if (radio.audioCacheService.isDownloaded(fileKey)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fileKey);
                                if (ci.cached) {
                                    if (radio.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(fileKey, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.isCachedFilePresent(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(fileKey, true);
                                    } else {
                                        // Switch back to "can download"
                                        radio.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.NONE);
                                    }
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
        protected void onPostExecute(Object resultObject) {
            // doInBackground's boolean arrives autoboxed as a Boolean; the redraw is skipped when
            // the task was cancelled.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
     * item only when needRefreshAction is set, restarting a spinner requested earlier. A
     * remembered refreshMenuItem is needed by startRefreshIndicator and stopRefreshIndicator.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio188216");
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) { handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) { handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) { handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(Radio188216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.share:
                handled = true;
                // Example: service text "Song" plus a remote current item gives the listening_to
                // text, a space, then the uri. When the service has no track the list's current
                // item is used, and an empty result falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0) {
                        if (!name.equals(getString(R.string.no_track))) {
                            text += getString(R.string.listening_to, name);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Context Menu #####################################################################################

    /**
     * Receives notification that a track in the list was clicked.
     *
     * @param index The index of the track in the playlist.
     */
    @Override
    public void onItemClick(int index) {
        // A negative index is ignored before playTrack, which would otherwise set it as the list's
        // current index.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio188216");
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and adds the uri for remote
     * items. Example: title "T", artist "A", year "Y" gives "T (A, Y)". With no title the uri
     * alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                result = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // At least one name exists.
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the list index;
     * onContextItemSelected reads both back. The ringtone entry also needs isCellular, and
     * downloadable non-stream tracks get delete from cache when cached and download otherwise.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellular()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Below Android M there is no runtime check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist index added in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            // Example: group 6 with item id 3 sets pendingTrack to track 3 and shows the progress
            // dialog, whose onPrepareDialog starts the info fetch.
            switch (item.getGroupId()) {
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 4: { // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }

                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // When write settings is allowed, setSound goes on to the storage
                            // permission; otherwise the user is sent to the system screen first,
                            // and onActivityResult resumes from there.
                            setSound(1, index);
                        } else {
                            requestWriteSettingsThenSound(1, index);
                        }
                    }
                    break;
                }

                case 2: { // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSound(2, index);
                        } else {
                            requestWriteSettingsThenSound(2, index);
                        }
                    }
                    break;
                }

                case 3: { // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSound(3, index);
                        } else {
                            requestWriteSettingsThenSound(3, index);
                        }
                    }
                    break;
                }

                case 11: { // download, then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Two separate codes from RequestCodes.next() keep the play and load
                            // PendingIntents from being matched as one, since PendingIntents with
                            // an equal intent and request code are matched by the system.
                            int requestCode = RequestCodes.next();
                            Playlist localList = playlist;
                            String trackTitle = selectedItem.title;

                            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (localList != null) {
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", localList.id);
                            }
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio188216_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio188216_PlaylistManager.createLoadIntent(this, "Radio188216_playlist.json");
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // The cache service fires this PLAY intent after the download; it
                            // carries the list id, player type, manager prefix, title and a
                            // PendingIntent that reloads the saved list.
                            PendingIntent callingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (callingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, callingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", callingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio188216");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: { // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: { // play
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio188216");
                    break;
                }

                case 16: { // pause
                    // Pause and stop act only when this list is playing and the chosen row is its
                    // current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: { // restart
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, playback stops and its saved progress goes back
                        // to 0; for any other track only the progress is reset, which needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: { // delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the request, then makes sure the storage permission is granted. Without it, a
     * rationale dialog or a direct request is shown, with requestType as the request code that
     * onRequestPermissionsResult maps back. With it, 1, 2 and 3 map to RingtoneManager's ringtone,
     * notification and alarm types, and the pending request is cleared.
     */
    private void setSound(int requestType, int itemIndex) {
        this.ringtoneType = requestType;
        ringtoneItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio188216.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                ringtoneType = -1;
                                ringtoneItemIndex = -1;
                                break;
                            }

                            default: {
                                ringtoneType = -1;
                                ringtoneItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, click, cancel);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        switch (requestType) {
            case 1: {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.ringtoneType = -1;
        ringtoneItemIndex = -1;
    }

    /**
     * Stores the request, then asks the user to allow changing system settings. OK opens the
     * system screen for this package with request code 50; any other outcome clears the pending
     * request.
     */
    private void requestWriteSettingsThenSound(int requestType, int itemIndex) {

        this.ringtoneType = requestType;
        ringtoneItemIndex = itemIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                        break;
                    }

                    default: {
                        ringtoneType = -1;
                        ringtoneItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ringtoneType = -1;
                ringtoneItemIndex = -1;
            }
        };

        String message =  getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, click, cancel);
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Returns true when there is no TelephonyManager, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isCellular() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }


    /**
     * Sets the specified audio file as a ringtone, notification sound, or alarm sound.
     *
     * @param itemIndex The index of the menu item being acted on.
     * @param settingType What type of thing is being set (1 ringtone, 2 notification sound, 4 alarm sound).
     */
    private void setRingtone(int itemIndex, int settingType) {

        // settingType is a RingtoneManager TYPE_ value, as the comparison below and
        // getSoundTypeName show. The checks run in order: external storage mounted, a valid item,
        // not a live stream, and a ringtone only on a phone. The item, its folder and the type are
        // then passed to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            String settingName = getSoundTypeName(settingType);
            String message = getString(R.string.unable_to_set_no_external_storage, settingName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio item.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String settingName = getSoundTypeName(settingType);
                    String message = getString(R.string.unable_to_set_live_stream, settingName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isCellular() && settingType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", settingType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int settingType) {
        int resource;
        switch (settingType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resource = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resource = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resource = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + settingType);
            }
        }
        return getString(resource);
    }

    /**
     * Handles local broadcasts from the audio service, ignoring all of them unless the service is
     * playing this list. After a state change the adapter is redrawn so the row markers follow the
     * player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this playlist isn't the playing list, ignore the event.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState constant name, since valueOf
                // accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows and the time resets to "0:00"
                        // before any position arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Example: a non-empty text arriving while the
                // service is stopped and the title is not no_track is turned into an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.

            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. Loaded and expanded lists replace the current one, with
     * repeat set to OFF and shuffle kept, are synced to the service and redrawn. Not loaded starts
     * an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the comparison is made against the list
                // the activity had before.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleState();

                Playlist thePlaylist = Radio188216_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    // Repeat is reset to OFF on each load. Shuffle comes from getShuffleState.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshList();
                    // The loaded list is written back through the manager after its modes are
                    // applied.
                    savePlaylistState();

                    if (updateServicePlaylist) {
                        // If the same lists are playing, keep the service's list updated.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the track title.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no saved list, the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleState();

                Playlist thePlaylist = Radio188216_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    // No save here: expandPlaylist already asks the manager to save after
                    // expanding.
                    refreshList();

                    if (updateServicePlaylist) {
                        // If the same lists are playing, keep the service's list updated.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();

            } else if ("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.

            } else if ("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Stop the spinner if expanding failed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = true;
        // Codes 1 to 3 are the requestType values that setSound passed, and each maps to its
        // RingtoneManager type using the saved item index. Other codes go to super. The pending
        // request is cleared in every case.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtoneItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        ringtoneType = -1;
        ringtoneItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write settings screen opened by requestWriteSettingsThenSound; if the
        // permission is now granted, setSound resumes with the saved type and index.
        if (requestCode == 50) {
            // Returned from the write settings screen.
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneItemIndex != -1) {
                    setSound(ringtoneType, ringtoneItemIndex);
                }
            } else {
                ringtoneType = -1;
                ringtoneItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            Intent intent;
            switch (v.getId()) {

                // Play resends this list with its current index, or index 0 when there is no list.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio188216");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service is playing this list, the service moves to the previous or
                    // next track; otherwise only the local list's current index moves, and the
                    // rows are redrawn.
                    if (isPlayingCurrent()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrent()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    if (getShuffleState() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String text = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                    } else {
                        String text = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                    }
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it starts
                // from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    // Move to the mode after the current one.
                    switch (mode) {
                        case OFF: {
                            String text = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                            break;
                        }

                        case ONE_TRACK: {
                            String text = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                            break;
                        }

                        case ALL_TRACKS: {
                            String text = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, text);
                            break;
                        }
                    }
                    break;
                }

            }
        }
    }


    /**
     * Gives the manager an empty list shell through its static setCurrentPlaylist, then starts
     * EXPAND with the resource array ids and the file name, asking it to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
            "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio188216_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio188216/radio_playlist_54";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleState();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio188216_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188216_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188216_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188216_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188216_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188216_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a maximum age of 0 is
        // passed while track info is showing.
        Intent intent = new Intent(
                "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.action.LOAD",
                null,
                this,
                Radio188216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188216_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist's shuffle mode, else the audio service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleState() {
        // Example: with no list but a bound service whose mode is SHUFFLE, SHUFFLE is returned.
        Playlist.ShuffleMode state = null;

        if (state == null) {
            if (playlist != null) {
                state = playlist.shuffleMode;
            } else if (audioService != null) {
                state = audioService.getShuffleMode();
            } else {
                state = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return state;
    }

    /**
     * The manager reads the list through its static setCurrentPlaylist, so it must be set before
     * the SAVE intent is started.
     */
    private void savePlaylistState() {
        // Started from onStop and after each loaded list.
        Intent intent = new Intent(
                "com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.action.SAVE",
                null,
                this,
                Radio188216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio188216_playlist.json");
        Radio188216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to this list and to the service's list, then stores its name under
     * "PLAYLIST_MODE". The menu passes a null message, so it changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode through the service and on this list, then stores its name under
     * "REPEAT_MODE"; the toast appears only for a non-empty message.
     */
    private void  setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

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

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        // If the service has no list it simply gets this one. If the service holds a different but
        // equal list, its current track is found in the new list, first by position, then by item,
        // then by uri; an unequal list returns without changing the service. Example: the service
        // plays item X at index 2, and the new list holds X at index 5, so index 5 becomes
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a second
     * onStart without onStop registers nothing twice. LocalBroadcastManager delivers only
     * broadcasts sent inside this process. The final updateNowPlaying uses any audioService
     * reference left from an earlier binding, which is cleared only in onDestroy.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio188216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over state for a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list the manager's status decides the reload: EXPANDED triggers a new
        // expansion and SAVED a load with a one day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio188216_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog, info, spinner, refresh and title state that onCreate reads back. The
     * pending track is stored only when non-null, and the dialog scroll only while the info dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll is saved here so that restoreScroll in refreshList can return to it.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch; its listeners hold the activity weakly, so a late
        // result would be dropped anyway.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // SAVE #######################################################

        if (playlistExpandable && !Radio188216_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // CANCEL #######################################################

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        // UNREGISTER RECEIVERS #####################################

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

        // progressRunnable may be posted on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // NULLIFY VIEWS ############################################

        trackTitleView = null;
        seekBar = null;

        // SHUTDOWN #################################################

        stopBlinking();
        stopRefreshIndicator();
    }
}
