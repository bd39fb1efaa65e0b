/*
 * Drives a playlist screen for radio streams and audio files: it lists tracks in a RecyclerView,
 * sends play, pause, stop, previous and next requests to AudioService as intents, and asks
 * AudioCacheService to download or delete tracks. onCreate either builds the playlist at once from
 * resource arrays or asks Radio214288_PlaylistManager for it, and the result comes back through
 * PlaylistManagerReceiver broadcasts. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so those two methods
 * must stay paired. The shared fields playlist, audioService, autoPlayTrack and autoPlayPending
 * link the binding callback, the receivers and updateAdapter; whichever of these runs last with
 * both a playlist and a service present starts any pending autoplay. Context menus, managed
 * dialogs and permission flows add track info, sharing and ringtone setting on top of this.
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
import android.text.format.DateUtils;

/**
 * Playlist-based audio player for playing Audio items and streams
 */
public class Radio214288 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it, with the
     * argument "material", whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the application name resource has not been resolved yet; onCreate resolves it once
     * through AppInfo, and the share paths use it for the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Set when showRefreshSpinner runs before the options menu exists; onCreateOptionsMenu reads
     * it and shows the spinner once the refresh item is there. It is saved in the instance state,
     * so a spinner requested before a rotation comes back after it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it to true when the playlist
     * is built by the PlaylistManager rather than read straight from resources.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation, and AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private int toolbarSwatchColor;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone action that is waiting on a
     * permission dialog or the system settings screen; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; both are set together and reset together
     * to -1 whenever the request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It stays null while an expandable playlist is still being
     * loaded, and it can be swapped for the service's own instance or for the PlaylistManager's
     * latest result, so any cached reference to it can go stale.
     */
    private Playlist playlist;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; every use must allow for null
     * because callbacks and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Stops onStart from calling bindService a second time while an earlier bind has not yet
     * reached onServiceConnected; onStop clears it together with serviceBound.
     */
    private boolean bindingInProgress;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service, and get() on it may yield null, which
            // is why the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // There is a slight delay between binding to the AudioService and the onServiceConnected() method
            // being called, so we need to update the UI here.
            updateNowPlayingUi();

            // Resumes the blinking time display when the service is already paused on this
            // playlist, so a screen reopened during a pause shows the same state as before.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Audio is paused
                startBlinking();
            }

            // With an expandable playlist still loading there is nothing to hand the service yet;
            // the PLAYLIST_LOADED branch of PlaylistManagerReceiver takes over once the playlist
            // arrives.
            if (playlist == null) {
                return;
            }

            if (audioService == null) {
                return;
            }

            Playlist audioPlaylist = audioService.getPlaylist();

            // A service with no playlist, or an empty one, gets this activity's list, with
            // autoplay turned off so that handing it over does not start playback on its own.
            if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else {
                // When the service already holds an equivalent list, its instance wins, so the
                // current index and playback state shown here are the service's live ones rather
                // than a fresh copy's.
                if (playlist.isSameAs(audioPlaylist)) {

                    // We retained the original playlist, so we'll use it instead
                    playlist = audioPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The playlist we originally created in onCreate() was replaced by the original. But the list
                    // is using that old version, so let's replace that with the original playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
            }

            // If the user pressed play BEFORE we retrieved the AudioService, start playing the track now.
            // Autoplay never interrupts playback that is running, or a pause of this same playlist.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
            // An explicit track from the launch intent takes precedence over the generic pending
            // autoplay, which starts at index 0. Both flags are cleared after one attempt whether
            // or not playback started, so a later rebind does not replay. Example: launched with
            // AutoPlayTrack 2 while the service is stopped, canAutoPlay is true, track 2 plays and
            // autoPlayTrack goes back to -1.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private TrackInfoLoader trackInfoLoader;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The same ServiceBinder pattern as the audio connection, but this reference is used
            // without a null test.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Runs on every connection, so each bind made in onStart repeats the file switch
            // followed by the load request, in that order.
            audioCacheService.switchToFile("audio_cache.dat");

            // Load the audio cache.
            audioCacheService.requestLoadAndDelete("Radio214288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;

            // Cleared along with the bound flag when the cache service connection drops.
            trackInfoLoader = null;
        }
    };

    /**
     * Set to true when the framework asks this activity for a retained instance during a
     * configuration change, and back to false in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so null here means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // The color to be used for text and icons in the activity
    private int tintColor = -536870913;
    /**
     * The tint after ThemeUtils.getSecondaryColor has mixed it with the toolbar theme;
     * applyToolbarColor recomputes it each time it runs.
     */
    private int blendedColor = -536870913;

    /**
     * Flipped on each blink tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {

            // Does nothing until the time view has been found, so blinking started before
            // setTimeText or updateNowPlayingUi has located the view just ticks without effect.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These five permission flags only ever hold their initial values here, so the track context
     * menu offers sharing but no ringtone, notification or alarm entries, and the share action is
     * always kept in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * The refresh item found in onCreateOptionsMenu; null while the menu has not been created or
     * when the refresh item was removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;

    /**
     * The title and seek bar views are looked up lazily and set back to null in onStop; playTrack
     * also clears trackTitleView so that the next updateNowPlayingUi writes the new track's title
     * again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the track arrays need the PlaylistManager to expand them; it controls saving in
     * onStop, the status check in onRestart and whether the refresh item appears.
     */
    private boolean playlistIsExpandable;
    /**
     * True on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and updateAdapter first sees both a playlist and a service uses it,
     * starting at index 0, and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1; it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the removeDialog calls, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * State of the track info feature; the strings and scroll offset are written to the instance
     * state so that the info dialog can be rebuilt with the same content after recreation.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A URI that isNewHtml treats as already known to give no stream info; it is only restored
     * from the saved state here.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to reach the fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog (3) is up. It is saved as a
     * Parcelable, so after recreation onPrepareDialog finds it again and restarts the fetch.
     */
    AudioItem pendingAudioItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called first because setup in the superclass, including the content view, has to exist
        // before the controls and the recycler view below can be found.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio214288_activity_title);

        // Inflate the View that's actually going to be used.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id its own root declares instead of
            // taking over the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control may be missing from the inflated layout, so a listener is attached only to
        // those that were found; updatePlayPauseButtons tries the lookup again later.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that data changes do not alter its own size, which lets it skip a
        // layout pass when notifyDataSetChanged is called.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // True when the restored state shows that either the info dialog or the info fetch was
        // active; in that case the playlist load below is asked for a maximum age of 0 instead of
        // a day.
        boolean dialogVisible = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogVisible = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                dialogVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also puts it back into the title view right away, before
            // the service can report anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The AutoPlayTrack extra only counts on a fresh creation; after a rotation the same
            // intent would otherwise restart the track. Example: extra 4 gives 4 on first creation
            // and -1 when the activity is recreated.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification or recreating the activity never autoplays; only a fresh
        // launch by other means does.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        if (!Radio214288_PlaylistManager.isLoading(this)) {
            // A playlist has not been saved for this Activity.

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio214288_track_types, R.array.Radio214288_track_files);

            // The load is asynchronous: the answer arrives as PLAYLIST_LOADED, which installs the
            // list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. DAY_IN_MILLIS is
            // 86,400,000 ms.
            if (playlistIsExpandable) {
                // Call asynchronously
                needRefreshAction = true;

                // Check to see if a new playlist is available, but only if:
                //  the user is not viewing track info
                //  and we're not retrieving track info when the activity is created.
                loadPlaylist(((!showingTrackInfo) && !dialogVisible) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Create a playlist in this thread instead
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same name, source, repeat mode and owner, so the
                // playlist built here and the one built by the PlaylistManager are described the
                // same way.
                expander.name = "Radio214288/radio_playlist_56";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio214288_track_files, R.array.Radio214288_track_titles, R.array.Radio214288_track_descriptions, R.array.Radio214288_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // At this point audioService is still null, since the binding only starts in
                // onStart, so updateAdapter cannot autoplay yet and leaves that to
                // onServiceConnected.
                playlist = resourceExpander.build();

                updateAdapter();
            }
        }
        else {
            // The PlaylistManager is already loading. On a fresh creation the expandable flag is
            // worked out again; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio214288_track_types, R.array.Radio214288_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // The menu does not exist yet at this point, so showRefreshSpinner only records
            // startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
            if (Radio214288_PlaylistManager.isExpanding(this)) {
                // The PlaylistManager is working on the playlist, so tell the user.
                showRefreshSpinner();
            }
        }

        // Allow the volume keys while this Activity is active to modify stream music only.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad makes the same call into the same container.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation is declared further down with a -1 initializer; that initializer runs
            // when the object is constructed, before onCreate, so the value assigned here stands.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the tint from the toolbar theme; onToolbarSwatchReady
        // calls it again later with the strip color.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio214288_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared checker with the argument "material"; the answer depends
        // entirely on ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the list to the service and then sends the play action as a started-service
        // intent carrying the current index (0 when there is no playlist) and player type 3. Pause
        // and stop only do something once the service is bound.
        if (id == R.id.play) {
            // Start playing the current track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventPrefix();
                getActivityTitleForAnalytics();
                // Logs a Play event under the Radio category with the activity name as its label;
                // the two calls just before it do not affect what is logged.
                Analytics.logEvent("Radio", "Play", "Radio214288");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Start previous track
            if (isPlaylistPlaying()) {
                // When the service holds this same playlist, the service moves to the previous
                // track itself; otherwise only the local index changes and the list is redrawn,
                // and nothing starts playing.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Start next track
            if (isPlaylistPlaying()) {
                // Same split as previous: the service advances when it holds this playlist;
                // otherwise the local index moves with AdvanceMode.MANUAL and only the highlighted
                // row changes.
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; the mode is read through getPlaylistMode, so
            // with no playlist it comes from the service or defaults to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A null playlist counts as OFF, so the
            // first tap then sets ONE_TRACK, but only on the service, because setRepeatMode skips
            // the missing playlist.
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

                default:
                    break;
            }
        }
    }

    /**
     * The menu encodes its actions: the group id selects the action and the item id carries the
     * track index, and onContextItemSelected decodes both. Example: sharing track 5 adds group 4
     * with item id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null) {
            return;
        }

        // Out-of-range indexes get no menu at all, so onContextItemSelected only sees indexes that
        // were valid when the menu opened.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; setRingtone tests the same thing again for
        // TYPE_RINGTONE.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The offline cache's items for a file that can be downloaded
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Offers deletion (group 19) when the cache service is bound and reports the URI as
            // cached, and otherwise offers a download (group 12), including while the cache
            // service is not yet bound.
            if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
            else {
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        // The item id is taken as the track index; -1 goes to the superclass unchanged, and so
        // does any group id not handled in the switch, through the default case.
        int index = item.getItemId();

        if (index == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Setting a ringtone needs the write-settings permission first, and then
                        // the storage permission checked inside setRingtoneWithPermission; when
                        // write-settings is missing, the system screen is opened and
                        // onActivityResult picks up the flow again.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Alarm ringtone
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        int messageId;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // Builds the share text from the item's own title, artist, album,
                                // year and, for remote items, its URI, then sends it as plain text
                                // through ACTION_SEND.
                                String listening = buildListeningText(audioItem);

                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listening);
                            }
                            else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only stores the item and shows the progress dialog; the fetch itself
                            // starts in onPrepareDialog for dialog 3, which is also what restarts
                            // it after recreation.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Save track on device and play it

                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        break;
                    }

                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        // No URI or live stream - can't save on device
                        break;
                    }

                    // Separate request codes keep this PendingIntent distinct from earlier ones,
                    // since PendingIntents with the same component and action are otherwise
                    // matched without regard to their extras.
                    int requestCode = RequestCodes.next();
                    Playlist usePlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (usePlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", usePlaylist.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio214288_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                    }
                    // A nested PendingIntent that reloads this activity's saved playlist file, so
                    // the audio service can obtain the list after the download even if this
                    // activity has gone.
                    Intent loadIntent = Radio214288_PlaylistManager.createLoadIntent(this, "Radio214288_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // The bound cache service is called directly; otherwise the same download
                    // request goes out as an intent with the autoplay PendingIntent attached,
                    // which starts the cache service.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }

                    analyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio214288");
                    break;

                case 12:
                    // Save but do not play

                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(index);

                    if (audioItem == null) {
                        break;
                    }

                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        // No URL or live stream - can't cache
                        break;
                    }

                    // Download only, with no autoplay; unlike the previous case, the unbound path
                    // passes AUTOPLAY false and no autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        // No cache service, so just start a download
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    break;

                case 13:
                    // Cancel cache/download

                    if ((playlist == null) || (audioCacheService == null)) {
                        break;
                    }

                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrack(index);

                    analyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio214288");
                    break;

                case 16:
                    // Pause
                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }

                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (!isCurrent) {
                        break;
                    }

                    // Turning autoplay off before sending the pause action follows the same
                    // pattern as the other service calls in this class.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;

                case 17:
                    // Stop

                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }

                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (!isCurrent) {
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    break;

                case 18:
                    // Remove from cache

                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }

                    // Resetting progress to 0 is done in both branches, but playback is stopped
                    // only when the row is the track now playing, and the list redraws only when
                    // something changed.
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean needUpdate = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        needUpdate = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);

                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete

                    if (playlist == null) {
                        break;
                    }

                    audioItem = playlist.getItem(index);

                    if (audioItem == null) {
                        break;
                    }

                    // Same direct-call or intent fallback as the download cases, using the DELETE
                    // action.
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                    else {
                        // No cache service, so just start a delete
                        Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return result;
    }

    @Override
    public void onItemClick(int index) {

        // Negative positions come from rows that no longer have an adapter position and are
        // ignored.
        if(index < 0) return;

        playTrack(index);

        analyticsEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio214288");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon when sharing is allowed and
        // removed from the menu otherwise.
        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; once it exists, a spinner that
        // was requested earlier through startProgressWhenReady is shown on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload in MivorioActivity finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The shuffle items, and the repeat items when there is no playlist, leave handled false,
        // so the superclass also gets to process them through the final return.
        boolean handled = true;

        switch (item.getItemId()) {
            // This menu entry only shows a toast; it never scrolls to a track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // Expand the playlist manually

                saveListPosition();

                expandPlaylist();

                analyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio214288");
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:

                // Get the notification/metadata text
                String listening = "";

                // Prefers what the service reports as playing. Its now-playing text is used unless
                // it is empty or equals the no_track string, and a remote item's URI is appended
                // after a space; without a service track, the playlist's current item is described
                // instead.
                if ((audioService != null) && audioService.hasTrack()) {
                    String btText = audioService.getNowPlayingText();
                    if ((btText != null) && (btText.length() > 0) && !btText.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, btText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                // When neither source produced text, the message just names the app.
                if (listening.length() == 0) {
                    // Write "I'm listening to AppName"
                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position is saved in every pause so that restoreListPosition finds it when the
        // adapter is next updated.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        // Two managed dialogs: 2 shows the fetched track info, 3 is the indeterminate progress
        // dialog shown while fetching. Both are created once and then refilled by onPrepareDialog
        // on each show.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Clearing the flag on OK or on cancel stops onSaveInstanceState
                                // from recording the dialog as open, so it is not shown again
                                // after recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so a later recreation does not restart it; removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set; each field's heading,
                // divider and text are shown when the value is non-empty and hidden otherwise, and
                // the title falls back to track_has_no_title.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString;

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleString = trackInfoTitle;
                    }
                    else {
                        titleString = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleString);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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
                View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // bringing back the offset saved in onSaveInstanceState; the freshly
                            // fetched path in showTrackInfo sets that offset to 0.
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
                    // no description, so hide the description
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
                break;

            case 3:
                // Runs each time dialog 3 is shown, including when it is rebuilt after recreation
                // with a restored pendingAudioItem, so the fetch always starts from here.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // A live stream asks the stream server for its metadata; other items are read from the file.
                    if (audioItem.type.isLiveStream()) {
                        // Live stream

                        // Get track info
                        if (!isNewHtml(audioItem.uri)) {
                            // We won't get new info for bad URLs
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                        else {
                            // Live streams are queried through StreamInfoTask, and its result
                            // reaches showTrackInfo through the listener.
                            pendingAudioItem = audioItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {

                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    else {
                        // Not a live stream
                        pendingAudioItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {

                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        // Assets are opened from the app package; a non-empty playlist folder is
                        // put in front. Example: folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = audioItem.uri;

                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }

                                assetInfoTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On a failed open the fetch state is cleared, and the dialog
                                // removal is posted so that it runs after this prepare call has
                                // returned.
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any item that is neither a live stream nor an asset is fetched by
                            // URI through RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // No item is pending, so the progress dialog is removed once this prepare call
                    // has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called by the fetch tasks' listeners. It clears the fetch state at once and does all view
     * work in a runnable posted to the main-thread handler: it removes the progress dialog, fills
     * the trackInfo fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcastText;
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream goes under the playlist title after two
                        // line separators. Example: "Jazz FM" and song "Blue" give "Jazz FM", a
                        // blank line, then "Blue".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Five lines built from the stream metadata: online or offline depending
                        // on whether status is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcastText = sb.toString();
                    }
                    else {
                        // No stream metadata, so use the playlist title
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are always blank for this kind of info; only the
                    // title, the stream text and the item's playlist description are shown.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String badUrl = audioItem.uri;
                    isNewHtml(badUrl);
                }
            });
        }
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // A restarted activity with an expandable playlist checks the PlaylistManager's status:
        // EXPANDED leads to a fresh expansion, SAVED reloads the file with a one-day maximum age,
        // and any other status changes nothing.
        if (playlistIsExpandable) {
            // Check the PlaylistManager for a newly-saved playlist
            AdManager.reset();

            PlaylistStatus status = Radio214288_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Cancels a running fetch so its listener cannot post dialog work onto a destroyed
        // activity, and stops the blink timer for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean allowed;

        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 match the ringtone, notification and alarm types; an empty
                // result array, which is what a cancelled request delivers, counts as a refusal.
                allowed = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (allowed) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                allowed = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (allowed) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;


            case 3:
                allowed = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (allowed) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, even for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingAudioItem != null) {
            state.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is showing; otherwise the
        // last stored value is kept in the field but not written to the bundle.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private int lastRotation = -1;
    /**
     * False for null, and for the one URI remembered in lastBadHtml; every other URI counts as
     * new.
     */
    private boolean isNewHtml(String html) {

        return ((html != null) && !html.equals(lastBadHtml));
    }

    @Override
    public void onStart() {

        // Every start repeats the binding and registration steps, each guarded so that it is done
        // only when not already in place.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // Binding with BIND_AUTO_CREATE creates the service when needed; the START action and
            // player type 3 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, now-playing text, position, track change and error
        // broadcasts; all three receivers go through LocalBroadcastManager, so only broadcasts
        // from inside this app reach them.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once from any service that is already bound; otherwise
        // onServiceConnected does it after binding.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved only when it is expandable and the PlaylistManager is not already
        // saving it.
        boolean available = playlistIsExpandable && !Radio214288_PlaylistManager.isSaving(this);

        if (available) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            // Clearing bindingInProgress together with serviceBound lets the next onStart bind
            // again.
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // progressUpdater may be queued on either view, depending on which one scheduled it, so it
        // is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int stripColor) {

        // A swatch of -1 leaves the control bar's color unchanged; the strip color is always
        // passed on, and there -1 means the theme color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(stripColor);
    }

    private void applyToolbarColor(int color) {

        // A color of -1 means the color is taken from the toolbar theme, if there is one.

        if (color == -1) {
            // When the activity has no toolbar_theme and -1 is passed, tintColor keeps its
            // previous value, which starts as the field's initial value.
            int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
            }
        }
        else {
            tintColor = color;
        }

        blendedColor = tintColor;

        int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            blendedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyle), tintColor);
        }

        // Only play, pause, stop, the title and the current time are tinted; blendedColor is
        // computed and stored but not applied to a view here.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Precedence: this activity's playlist, then the service's shuffle mode, then SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
               playlistMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                }
                else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.SAVE", null, this, Radio214288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio214288_playlist.json");

        // The playlist object goes to the PlaylistManager through its static setLastPlaylist; the
        // intent only names the file.
        Radio214288_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    private void applyPlaylist(Playlist newPlaylist) {

        // Brings a new playlist into line with the service without breaking what is playing. If
        // the service's list neither matches the current one nor is the same as the new one, it is
        // another screen's list and nothing changes. Otherwise the service's current track index
        // is carried over to the new list, the playback state is copied and the new list is handed
        // to the service.
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {

                Playlist.prepare();

                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the current track index is valid, and it's still on the same item, we're all set.
                    // If not, look the current item up in the new playlist.
                    int trackIndex = audioPlaylist.getCurrentIndex();

                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: the service is on index 3, which the new list holds at
                    // index 5, so 5 becomes current.
                    if ((trackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Give the new playlist the playback state of the service
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so the new list is handed over
            // whatever the outcome of the checks above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlaylistPlaying() {

        // Checks only that the service holds an equivalent playlist, not its playback state, so it
        // is also true while the service is paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context listener; later
        // calls only swap in the new playlist, so views and listeners stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio214288));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // The same autoplay rules as onServiceConnected: playback never interrupts a running track
        // or a pause of this playlist. autoPlayTrack takes precedence, and when neither flag is
        // set the method returns before clearing anything.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {

        // getPreferences uses a file private to this activity class, separate from the file
        // getPrefs opens.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // The first fully visible row is stored, falling back to 0 when no row is fully
            // visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before the activity
                    // can go further into the background.
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {

        // Tell the player to update
        if (playlist != null) {
            // Both this activity's playlist and the service's copy are changed, so the mode holds
            // whichever of the two plays next, and the mode is also written to the shared
            // preferences under PLAYLIST_MODE.
            playlist.shuffleMode = playlistMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
        }

        // Remember the new mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so mode changes made there happen without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Tell the player to update
        if (audioService != null) {
            // The service is told through its own setter, while this activity's playlist gets the
            // field set directly; the mode is also stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the new mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(final String timeText) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when playback is running and the service holds this
        // playlist; in every other case play shows, so exactly one of the two is visible whenever
        // both exist.
        boolean buttons = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!buttons) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!buttons) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTitleText(final String titleText) {

        // The text is recorded even when the view is missing, so saving state and the comparisons
        // against no_track still see it.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void startBlinking() {

        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {

        // Stopping also forces the time view visible, so a blink cannot leave it hidden; if the
        // view has not been found, the blink timer keeps running.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {

        // Resets both the seek bar and the time label to zero.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName) {

        // False when the cache service is not bound or the name is empty; otherwise the service
        // turns the name into a path and the file system is checked.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private String buildListeningText(AudioItem audioItem) {

        // Wraps title and details in the listening_to string. Example: title "Song", artist "A",
        // no album and year "1999" give "Song (A, 1999)", and a remote item adds a space and its
        // URI. Without a title the URI alone is used.
        String listening = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                listening = audioItem.title;
                if (haveArtist || haveAlbum || haveYear) {
                    listening += " (";

                    if (haveArtist) {
                        // Write artist, optional album, optional year
                        listening += artist;
                        if (haveAlbum) {
                            listening += ", " + album;
                        }

                        if (haveYear) {
                            listening += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        // No artist, write optional album, optional year
                        listening += album;
                        if (haveYear) {
                            listening += ", " + year;
                        }
                    }
                    else {
                        // If we come here, we have a year (and possibly nothing else)
                        if (haveYear) {
                            listening += year;
                        }
                    }

                    listening += ")";
                }

                if (audioItem.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }

                    listening += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                listening = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listening);
    }

    private void expandPlaylist() {

        // A playlist with the standard settings but no tracks becomes the PlaylistManager's last
        // playlist, and the intent carries the four resource array ids plus SAVE_AFTER_EXPANDING.
        // The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either
        // one hides the spinner shown here.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio214288_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio214288/radio_playlist_56";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio214288_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio214288_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio214288_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio214288_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio214288_track_types);

        String filename = "Radio214288_playlist.json";
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The playlist's index moves first, but the item is read from the adapter, so the
            // track plays only when the adapter has that row and the service is bound.
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playing the selected item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing right away
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi find it again and write the
            // now-playing text for the new track.
            trackTitleView = null;

            // If the binding has dropped, the play intent is used again to bind, and
            // onServiceConnected refreshes the screen once it arrives.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private void setRingtone(int position, int type) {

        // The checks run in this order: external storage mounted, playlist present, valid index,
        // not a live stream, and for ringtones a phone radio. Each failure shows a toast, and only
        // an item that passes them all is sent to SetRingtoneService together with the playlist
        // folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    boolean valid = true;

                    if (audioItem.type.isLiveStream()) {
                        valid = false;

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            valid = false;

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (valid) {
                        // Set the ringtone in a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int id = 0;

        // Only the three RingtoneManager types have names, and any other value throws; the callers
        // here pass only those three.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        // Records the request first, because the rationale dialog and the later permission result
        // both work from these fields rather than from the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one; either way onRequestPermissionsResult finishes the job using the request code,
        // which is 1, 2 or 3.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Ask the user to allow the app to save files.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio214288.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to allow saving files, and the ringtone can't be set.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // The user doesn't want to allow saving files, and the ringtone can't be set.

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Just request the permission - no preceding dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The permission is already granted. Request code 3 maps to
            // RingtoneManager.TYPE_ALARM.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int settingType, final int trackIndex) {

        // Write-settings access cannot be requested through the runtime permission dialog, so the
        // user is sent to the system screen for this package; request code 50 brings the flow back
        // to onActivityResult.
        pendingRequestCode = settingType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // User doesn't want to allow writing settings, and the ringtone can't be set.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // The user doesn't want to allow writing settings, and the ringtone can't be set.

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            // On return the write-settings check is done again; if it is granted and a request is
            // still pending, setRingtoneWithPermission goes on to the storage permission step.
            boolean allowed = canWriteSettings();

            if (allowed) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // User doesn't want to allow writing settings, and the ringtone can't be set.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {

        // Before Android M, writing system settings needed no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasPhoneService() {

        // Defaults to true when there is no TelephonyManager; otherwise a phone type of NONE means
        // no phone radio.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {

        boolean result = false;

        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only and every other state are treated as
        // unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    private void showRefreshSpinner() {

        boolean pending = false;

        // With the refresh item present the spinner is shown at once and the pending flag is
        // cleared; without it, only the flag is set, for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
        }
        else {
            // The menu item isn't there yet, so show the spinner once it is
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private void updateNowPlayingUi() {

        // Nothing is updated unless the service holds this playlist, which keeps another screen's
        // playback out of these controls.
        if ((audioService != null) && isPlaylistPlaying()) {

            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null, which is after onStop or
                // playTrack has cleared it; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // If there is no position yet, show time as 0:00
                int position = audioService.getPosition();
                // The service reports -1 when it has no position yet, which shows as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The tick is removed before it is posted again, so repeated calls keep a single
                // one-second update loop running.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Play or pause
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {

        // Loads the saved playlist file; the age limit goes to the PlaylistManager as
        // MAX_AGE_MILLISECS.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.action.LOAD", null, this, Radio214288_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio214288_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private CacheSyncTask cacheSyncTask;

    private Runnable progressUpdater = new Runnable() {
        // Updates the position once a second while the service plays, scheduling the next tick on
        // the seek bar when it exists and on the time view otherwise; once playback stops, no
        // further tick is scheduled.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // No seek bar, so only update the time
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with the service's current track,
     * returning whether anything changed so that onPostExecute redraws the list. The activity
     * field has to be set before execute, because doInBackground reads the activity's fields.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio214288 activity;

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task never touches the list.
            if (isCancelled()) {
                return;
            }

            boolean changed = (Boolean)result;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Automatic downloads of queued items are only started while NetworkState reports
                // the device online.
                boolean autoDownloadAllowed = NetworkState.isOnline();

                if (activity.audioService == null) {
                    // The service isn't running, so only check the saved files.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (!activity.audioCacheService.isDownloaded(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A flagged entry whose file has gone loses its flag; an unflagged
                        // DOWNLOADED entry gains the flag if its file exists and drops back to
                        // NONE if not. Unflagged entries in other states are skipped, and each
                        // changed entry sets changed.
                        if (cacheItem.cached) {
                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }

                            // The file doesn't exist any more.
                            activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
                else {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // With the service on another playlist, the empty item stands in for the
                    // current track, so no row is treated as playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    // The file doesn't exist any more.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading when online; entries still marked
                            // as playing or streaming that are not the service's current track are
                            // reset to STOPPED.
                            if (autoDownloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Start automatic downloads for queued items
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Marked as playing, but it isn't the current track
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's cache state mirrors the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused, and a stopped service
                        // changes nothing.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }
    }

    private void showToast(String message) {

        // Empty or null messages show nothing; otherwise the shared toast gets the new text and is
        // shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {

        // A named preferences file for the shuffle and repeat modes, separate from this activity's
        // own getPreferences file.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Results from the PlaylistManager arrive here through LocalBroadcastManager, only
            // between onStart and onStop.
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if the service has no playlist or plays this one
                boolean useNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode carries over from the old playlist or
                // from the service; repeat always goes back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio214288_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Use the current track index if the item is still in the playlist.
                    applyPlaylist(playlist);

                    updateAdapter();

                    // The loaded list is saved again at once; the expanded branch below skips this
                    // because the expand request already asked for a save after expanding.
                    savePlaylist();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restarts the blinking when the newly loaded playlist belongs to a paused
                    // service.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again by the PlaylistManager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio214288_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    updateAdapter();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no new playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore - no action
            }
            else if ("com.mivorio.dev278432.app473381.Radio214288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status name is turned back into the enum; only ERROR_EXPANDING hides the
                    // spinner, and every other error status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            // Broadcasts are dropped unless the service holds this playlist, so another screen's
            // playback leaves this screen's controls alone.
            if (!isPlaylistPlaying()) {
                // Only react to the service while it plays this playlist
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // The STATE extra names a PlaybackState constant and is turned back into the enum
                // here; the player type extra is read but does not affect what happens.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Always immediately show the pause button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // On Stopped the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();

                        // Always immediately show the pause button
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After every state change the whole list is redrawn so that rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The position has changed. Update the SeekBar with the new position.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; new text arriving while the service is stopped
                // and the title shows something else blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Once playback has stopped, clear the title instead of showing the new text
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static String analyticsEventPrefix() {

        // Always returns "radio_event", the lowercased category followed by the suffix.
        return "Radio".toLowerCase() + "_event";
    }
}
