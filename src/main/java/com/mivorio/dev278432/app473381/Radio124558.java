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

/**
 * The PlaylistAdapter created in refreshAdapter gets this activity as both of its listeners, so
 * row taps arrive in onItemClick and long presses in onCreateItemContextMenu, each with the row's
 * playlist position.
 */
public class Radio124558 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * Context menu group ids. Each entry is added with the group naming the action and the item id
     * holding the track position, and onContextItemSelected switches on the group, so these values
     * must stay distinct. The first three also serve as permission request codes, which is how
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_AND_CACHE = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_STREAM = 15;
    private static final int MENU_PAUSE_OR_PLAY = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog
     * starts a fetch task, and showTrackInfo later swaps it for DIALOG_TRACKINFO with the results.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting tint values; applyThemeColors replaces both during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only once onServiceConnected runs, so bindRequested marks a bind that is
     * still pending and stops onStart from issuing a second bindService. onStop clears both flags
     * so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both sides of the context menu: an entry is added only when its flag is
     * true, and onContextItemSelected ignores the action otherwise. With these values ringtone,
     * notification and alarm entries never appear and share does.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share action is pinned with an icon; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInToolbar = true;
    /**
     * The action and track waiting for a permission, carried across the rationale dialog, the
     * system settings screen and the permission callback. -1 in either field means nothing is
     * pending, and every exit path of the chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Each run of the blink runnable applies the flag and then flips it. Starting from false: the
     * first run hides currentTimeView and sets true, the second shows it and sets false, and so
     * on.
     */
    private boolean titleBlinkVisible = false;
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Built on the thread that creates the activity, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onPrepareDialog reads them,
     * and they are saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, saved on state save and reapplied in
     * onPrepareDialog; a fresh result resets it to 0.
     */
    int trackInfoScrollY = 0;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was in
     * progress, and onPrepareDialog restarts it when the progress dialog is reshown.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared against a stream uri by isNewHtml; a uri equal to this value makes onPrepareDialog
     * skip the stream info task and show empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; cleared by its OK button or by cancelling, and
     * persisted across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept so it can be saved and put back into the title view
     * on restore, and compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    /**
     * playlistExpandable selects the manager-service path for the playlist. needRefreshAction
     * decides whether the refresh menu item is kept. startProgressWhenReady remembers a spinner
     * request made before the options menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    private int displayRotation = -1;
    private static boolean firstRun = true;
    /**
     * autoPlayTrack holds an explicit track from the launching intent, or -1; autoPlayPending asks
     * for track 0 on a fresh launch. Whichever of onServiceConnected or refreshAdapter first has
     * both a playlist and the service consumes and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioHolder pendingCacheItem;

    /**
     * Adopts the service's playlist when it already plays the same one, otherwise seeds an empty
     * service with this playlist, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service is reached through a reference held by the binder, so audioService may
            // still be null here; the code after updatePlayerState checks it before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Returns at once unless the service is playing from this activity's playlist, so on a
            // first connection it usually does nothing.
            updatePlayerState();

            // A paused session on this playlist should show a steady time, so the blink started by
            // earlier state broadcasts is stopped.
            if (audioService != null && isPlaybackActiveForPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.stop();
            }

            if (playlist == null || audioService == null) return;
            Playlist ap = audioService.getPlaylist();
            // A service with no tracks takes this playlist, with autoplay off so binding alone
            // starts no sound.
            if (ap == null || ap.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(ap)) {
                playlist = ap;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(ap);
            }

            // An explicit track from the launching intent wins over the default autoplay of track
            // 0; both flags are cleared so autoplay fires once. As in refreshAdapter, it plays only
            // when the service is stopped, or paused on another playlist.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackActiveForPlaylist());
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays
            // and both flags clear. If the service is already playing this playlist nothing
            // starts, but the flags still clear, so a later refreshAdapter will not try again.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            // Once bound, the cache service is pointed at one data file and given a second,
            // activity-named file through requestLoadAndDelete, in that order.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124558_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheItem is tied to the connection, so it is dropped with it.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the super call sets the content view, the controls stub must be
        // inflated before the buttons are looked up, and the RecyclerView needs its layout manager
        // before refreshAdapter attaches an adapter.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124558_activity_title);

        // The music_controls stub is filled with the radio control layout. NO_ID keeps the id of
        // the inflated layout instead of replacing it, and a stub that yields no view is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }

        // Each button is looked up only when not yet cached and registered only when found, so
        // layouts without a given button still work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list view is required here: it is used without a null check, and other methods such
        // as playTrack and the receivers call getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as unresolved; it is looked up once and used by the share
        // fallback text.
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        boolean gettingTrackInfo;
        // Restoring after recreation. gettingTrackInfo becomes true when the info dialog was
        // showing or a fetch was saved as in progress, and later selects a zero maximum age for
        // the playlist load.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view before the service reports
            // anything.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The explicit track is honoured only on a fresh start, so a rotation does not play it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch with no fromNotification extra sets autoPlayPending, so track 0
        // plays once the service and playlist are both ready; a launch from the notification or
        // any restore leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already working, decide between loading a saved expandable
        // playlist and building one from resources; otherwise wait for the broadcasts of the work
        // in progress.
        if (!Radio124558_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124558_track_types,
                    R.array.Radio124558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager receives this as MAX_AGE_MILLISECS: one day on a normal start, and 0
                // when the info dialog is showing or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ?
                        android.text.format.DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, repeat starts OFF, shuffle comes from getPlaylistMode, and
                // refreshAdapter shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124558/radio_playlist_23";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio124558_track_files,
                        R.array.Radio124558_track_titles, R.array.Radio124558_track_descriptions,
                        R.array.Radio124558_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, whereas a
            // restore keeps the saved ones; an expansion under way shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124558_track_types, R.array.Radio124558_track_files);
            }
            if (Radio124558_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation time is recorded in displayRotation.
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take its color from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColors(-1);
    }

    // ---------------------------------------------------------------------------------------------

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg) {
        // The mode is written to the local playlist and to the service's playlist, which may be
        // the same object, then persisted by enum name under PLAYLIST_MODE; commit writes
        // synchronously.
        if (playlist != null) playlist.shuffleMode = newMode;

        Playlist ap = audioService != null ? audioService.getPlaylist() : null;
        if (ap != null) ap.shuffleMode = newMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // A toast appears only for a non-empty message; the options menu passes null so its
        // changes stay silent.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        // Repeat mode goes through the service's setter, then onto the local playlist, then into
        // preferences under REPEAT_MODE, with the same toast rule as setPlaylistMode.
        if (audioService != null) audioService.setRepeatMode(newMode);

        if (playlist != null) playlist.repeatMode = newMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Events

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124558");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu. Each entry stores the position as its item id, which
        // onContextItemSelected reads back to find the track.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone; hasPhoneService treats a missing TelephonyManager
        // as having one.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache's items for a file that can be downloaded
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // A file already in the cache offers removal, otherwise download. While the cache
            // service is unbound isCached cannot be asked, so download is offered.
            if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                menu.add(MENU_REMOVE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(MENU_ADD_TO_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        // Play hands this playlist to the service and sends its play action for the playlist's
        // current index, or 0 when there is no playlist, with the same player type value 3 the
        // rest of the activity uses. Nothing happens before the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124558");
            }
            return;
        }

        // Pause and stop are sent as service actions and only while bound.
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // While the service plays this playlist, previous goes to the service. Otherwise only the
        // local cursor moves back and rows are redrawn, without starting playback.
        if (viewId == R.id.prev) {
            if (isPlaybackActiveForPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Same split as previous: the service's next action during playback here, else a manual
        // advance of the local cursor.
        if (viewId == R.id.next) {
            if (isPlaybackActiveForPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // Toggles on the current mode from getPlaylistMode: SEQUENTIAL becomes SHUFFLE, and any
        // other mode becomes SEQUENTIAL.
        if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
        // counts as OFF, so the first tap asks for ONE_TRACK.
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position stored by onCreateItemContextMenu; an id of -1 is left
        // to the base class.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info only stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the fetch.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist == null) return true;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                pendingTrackItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            return true;
        }

        switch (groupId) {
            // Setting a sound first needs WRITE_SETTINGS; if it is missing the settings screen is
            // requested, and its result resumes the chain. With it, checkPermissionAndSetRingtone
            // handles the storage permission next.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
                    }
                }
                break;

            // Sharing a row builds text from the item's tags; an empty text falls back to a
            // listening-to line naming the app.
            case MENU_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }

            // Live streams and items that cannot be downloaded are ignored. Without a bound cache
            // service the download is sent as a DOWNLOAD service intent with AUTOPLAY false; when
            // bound it is called directly.
            case MENU_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
                break;

            // Builds a PendingIntent that plays this track in AudioService, carrying the playlist
            // id, the manager's action prefix, an optional title and a nested PendingIntent that
            // reloads the saved playlist. The cache service fires it after downloading.
            case MENU_PLAY_AND_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                    // Each PendingIntent gets a fresh request code. With flags 0, a second
                    // getService for an equal intent and the same code would return the existing
                    // PendingIntent with its old extras.
                    final int requestID = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (playlist != null) playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124558_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                    Intent manager = Radio124558_PlaylistManager.createLoadIntent(this, "Radio124558_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), manager, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestID, playIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio124558");
                    } else {
                        // Without a PendingIntent the download is not started and a toast reports
                        // the failure.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Removal uses a DELETE service intent when unbound, or a direct call when bound.
            case MENU_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) return true;

                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise the selection is consumed
            // silently.
            case MENU_STOP_DOWNLOAD: {
                if (playlist == null || audioCacheService == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            case MENU_PLAY:
            case MENU_STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124558");
                break;

            // Pause and stop act only on the row the service holds as current on this playlist;
            // for any other row nothing is sent.
            case MENU_PAUSE_OR_PLAY:
                boolean active = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_STOP:
                active = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset stops playback when the row is the service's current track and sets its saved
            // progress to 0. For another row only the progress is reset, and only when the cache
            // service is bound.
            case MENU_RESET: {
                if (audioService == null || playlist == null) return true;
                boolean needUpdate = false;
                active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (active) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    needUpdate = true;
                    if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(position), 0);
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                }
                // Rows are redrawn only when something was changed above.
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a fetch is in progress, so its presence on restore means
        // fetching.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because the field is only updated
        // here.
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
    protected void onUserLeaveHint () {
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * -1 means no title color; otherwise it tints the controls bar. The background color goes to
     * applyThemeColors, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int backgroundColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124558_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity will
                                // not reshow the dialog.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one. If no task is pending, nothing is changed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show, including the reshow after recreation, which is why the fetch and
     * the field binding are done here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                // Skips binding when the dialog was dismissed or its view does not exist yet.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(trackTitle);
                }

                // Each section shows its heading, line and text together when the value is
                // non-empty and hides all three otherwise. showTrackInfo always sets artist, album
                // and year to "", so those sections stay hidden for its results.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistView != null) artistView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumView != null) albumView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearView != null) yearView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would be clamped to a shorter view.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A local copy is captured because the listener created below outlives this call
                // and the field is cleared by showTrackInfo.
                final AudioItem trackItem = pendingTrackItem;
                // With nothing to fetch the spinner is removed, in a posted runnable so removal
                // happens after this prepare call has returned.
                if (trackItem == null) {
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

                // For a live stream, a uri different from lastBadHtml starts a StreamInfoTask;
                // otherwise the dialog is filled at once with empty info. A null uri also counts
                // as not new.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask info = new StreamInfoTask(trackInfoListener);
                        pendingTrackInfoTask = info;
                        info.execute(trackItem.uri);
                        return;
                    }

                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                // Other items use the same listener: assets are read by AssetInfoTask from a file
                // descriptor, everything else by RemoteInfoTask from the uri.
                pendingTrackItem = trackItem;
                TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 info) {
                        showTrackInfo(trackItem, info);
                    }
                };

                if (trackItem.isAsset()) {
                    AssetInfoTask mp3Info = new AssetInfoTask(trackInfoListener);
                    pendingTrackInfoTask = mp3Info;
                    try {
                        String spec = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set.
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetPath = folder == null || "".equals(folder) ? spec : folder + "/" + spec;
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        mp3Info.execute(afd);
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask urlInfo = new RemoteInfoTask(trackInfoListener);
                    pendingTrackInfoTask = urlInfo;
                    urlInfo.execute(trackItem.uri);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is either forced into the toolbar with an icon or removed entirely.
        if (shareInToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now, since showRefreshProgress could only record the request
        // then.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This screen only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // During active playback the text comes from the service's now-playing text, unless it
            // is empty or the no_track placeholder, followed by the uri of a remote current item.
            // Otherwise the local current item is described.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If we can't get the current title or item, assume that we are not
                // listening to anything, just recommending one.
                if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                // The plain text is handed to any app that accepts ACTION_SEND.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                result = true;
                break;

            // Saving first keeps the scroll position and playback state, then expansion rebuilds
            // the playlist in the manager and shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124558");
                result = true;
                break;

            // The shuffle items leave result false, so the base class also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        // Items not handled here fall through to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding also starts the service with its START action. bindRequested stops a second bind
        // while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been reported yet.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers use LocalBroadcastManager and are nulled in onStop, so each start
        // registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // If the service is already bound, the controls are brought up to date at once instead of
        // waiting for a broadcast.
        updatePlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reread on restart: an expanded status triggers a new
        // expansion, a saved one a load if older than a day.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio124558_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylistIfStale(android.text.format.DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so that work is not
        // overwritten.
        if (playlistExpandable && !Radio124558_PlaylistManager.isSavingOrExpanding(this)) {
            // The current playlist is handed to the manager to write to its file.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may be posted on either view, so it is removed from both.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // Cached views are dropped and looked up again later; with trackTitleView null,
        // updatePlayerState also rewrites the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and stops the blink so neither touches views after
        // destruction.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist Expander

    private void loadPlaylistIfStale(long expirationMillis) {
        // Asks the manager to load the saved playlist file when younger than expirationMillis; the
        // reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.action.LOAD", null, this, Radio124558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124558_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124558_PlaylistManager.class);
        // The manager's static current playlist receives a playlist with name, source, modes and
        // owner, and the intent carries the resource array ids to fill it from. The file is
        // written after expanding, and the spinner stays until PLAYLIST_EXPANDED or an expansion
        // error.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124558/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio124558_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124558_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124558_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124558_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124558_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124558_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.action.SAVE", null,
                this, Radio124558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124558_playlist.json");
        // The manager saves whatever setCurrentPlaylist holds, so it must be set before the SAVE
        // intent is sent.
        Radio124558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling, so the two
        // usually refer to the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.prepare();
                // When the service's playlist does not match, it is handed over only if it is the
                // same playlist as the new one; otherwise the service keeps its own list and
                // nothing is changed.
                if (!ap.matches(playlist)) {
                    if (!ap.isSameAs(newPlaylist)) return;
                    // Track indices may have changed. Update the current playlist
                    // to match the audio service playlist.
                    int currentIndex = ap.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is found in the new list, by item and then
                    // by uri. Example: the playing item moved from index 3 to 5 after a reload, so
                    // 5 becomes current.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(ap.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Receivers

    private boolean isPlaybackActiveForPlaylist() {
        // True only while the service holds the same playlist as this activity; most UI updates
        // and service commands are gated on it.
        return audioService != null && playlist != null &&  playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns the manager's broadcasts into playlist swaps and spinner changes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist. A service with no playlist also counts as matching.
                boolean audioMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the new playlist inherits the old shuffle
                // mode while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio124558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved straight away through the manager.
                    savePlaylist();

                    // When the service played the previous list, or had none, it gets the new one
                    // even if syncServicePlaylist returned without handing it over.
                    if (audioMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();

                    if (audioService != null && isPlaybackActiveForPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.stop();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This triggers the expander, which answers with a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but no save is started here; expandPlaylist
                // already asked the manager to save after expanding.
                boolean audioMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio124558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (audioMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager produced no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status arrives as an enum name, and valueOf throws
                    // IllegalArgumentException for any name PlaylistStatus lacks. Only an
                    // expansion error changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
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
     * Mirrors service broadcasts into the title, time, seek bar and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist.
            if (!isPlaybackActiveForPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button, starts
                    // the time blink and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows play and blinks. The title is
                    // cleared unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing reruns updatePlayerState, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the time steady by stopping the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) blinkHelper.stop();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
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
                // An empty text shows the no_track placeholder. A non-empty text arriving while
                // stopped, when the title is not that placeholder, is replaced by "" so the
                // stopped screen stays blank.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Methods

    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
        // Pending state is cleared first, so a cancel of the spinner arriving later has nothing to
        // cancel. The rest is posted to the UI thread through the handler.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Info equal by reference to TrackInfo2.empty(), or null, yields just the item
                    // title and no stream section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        String desc = info.getSongTitle();
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song"; an empty song title leaves "Station".
                        trackInfoTitle = desc.length() > 0 ?
                                trackItem.title + newline + newline + desc : trackItem.title;

                        // A non-zero status reads as online, zero as offline.
                        String statusMessage = info.status != 0 ?  getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        shoutcast = statusMessage + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog binds the fields
                    // instead of returning early.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null uri or one equal to lastBadHtml; onPrepareDialog then skips the stream
        // task.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String key) {
        // Requires a bound cache service and a non-empty key, then checks the file at the
        // service's path for that key.
        return audioCacheService != null && key != null && key.length() > 0 &&
                new File(audioCacheService.getFilePath(key)).exists();
    }

    private void checkPermissionAndSetRingtone(final int requestCode, final int itemIndex) {
        // The pending action is stored before any dialog, because the dialog buttons and the
        // permission callback have only these fields to continue from.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a message why this permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // After the dialog is displayed, the user may or may not accept the permission.
                                    ActivityCompat.requestPermissions(Radio124558.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // action cleared.
            switch (requestCode) {
                case MENU_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Asks for WRITE_SETTINGS through the system settings screen for this app's package.
        // Request code 50 is what onActivityResult looks for; cancelling clears the pending
        // action.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev278432.app473381");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Handles the result of the WRITE_SETTINGS screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: with permission the chain goes on to the storage check
        // for the saved action, without it the action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the menu group, so it selects the sound type, and the track comes
        // from pendingItemIndex. Empty grantResults, as with an interrupted request, sets nothing.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setTrackTitle(String title) {
        // The text is remembered in statusText so it survives recreation, and the view is looked
        // up lazily.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void playTrack(int trackIndex) {
        // The playlist's current index is set before the adapter lookup. Example: index 7 on a
        // six-item list still becomes current, but the lookup yields null and nothing is sent to
        // the service.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next updatePlayerState write the service's
            // now-playing text into the title.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent; the
            // connection callback then updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone for the ringtone type. The first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, playlist folder and sound type go to SetRingtoneService, whose result
        // broadcasts reach SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing from this playlist; in every other case play is shown.
        // One of the two buttons is visible at any time.
        boolean showPause = isPlaying && isPlaybackActiveForPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlayerState() {
        // Nothing is updated unless the service holds this playlist.
        if (audioService == null || !isPlaybackActiveForPlaylist()) return;

        if (audioService.isActive()) {
            // The title is rewritten only when the view is not cached, which onStop and playTrack
            // arrange by clearing it.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int cp = audioService.getPosition();
            // A position of -1 shows as 0:00.
            setTimeText(cp != -1 ? TimeFormatter.format(cp) : "0:00");
            // Removing before posting keeps a single updater pending on this view.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each run shows the position and reposts itself after one second only while the service is
     * playing, so the chain ends on pause or stop. It runs on the seek bar when one is cached,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T" with album "A" and year "Y" gives "T (A, Y)"; with artist "R" only it
        // gives "T (R)". A remote item appends its uri, and an item without a title is described
        // by its uri.
        String itemName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemName = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemName += " (";
                    if (hasAlbum) {
                        itemName += album;
                        if (hasArtist) itemName += ", " + artist;
                        if (hasYear) itemName += ", " + year;
                    } else if (hasArtist) {
                        itemName += artist;
                        if (hasYear) itemName += ", " + year;
                    } else if (hasYear) {
                        itemName += year;
                    }
                    itemName += ")";
                }
                if (item.isRemote()) {
                    if (itemName.length() > 0) itemName += " ";
                    itemName += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemName = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the item name is
        // empty.
        return getString(R.string.listening_to, itemName);
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick repeated mode changes replace the shown text instead
            // of queueing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void applyThemeColors(int backgroundColor) {
        // -1 takes the primary color of the toolbar theme when that theme attribute resolves to a
        // non-zero resource; otherwise the previous themeColor stays. Any other value is used as
        // the color directly.
        if (backgroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int defaultTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = defaultTextColor;
            }
        } else {
            themeColor = backgroundColor;
        }
        // The dark variant defaults to the main color and is replaced by the theme's secondary
        // color when the theme resolves.
        themeColorDark = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
        // same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(themeColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(themeColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file shared with other code using the same name, unlike
        // getPreferences, which is private to this activity class.
        return getSharedPreferences(
                "com.mivorio.dev278432.app473381.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the local playlist first, then from the service, and is SEQUENTIAL
        // when neither exists.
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
     * -1 until onCreate resolves the app name resource.
     */
    int appNameId = -1;
    /**
     * Only the ringtone, notification and alarm types map to a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resID = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resID = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resID = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resID);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before Android M the WRITE_SETTINGS permission is granted with the app, so only newer
        // systems ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // The options menu may not exist yet, as during onCreate, so the request is remembered in
        // startProgressWhenReady and applied in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // The pending request is cleared as well, so a menu built later starts without a spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state name and current index.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) scrollPos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as listener; later calls only swap
        // its playlist. The saved scroll position is then restored.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124558));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Autoplay needs both a playlist and the service. It plays the explicit track or track 0
        // only when the service is stopped or paused on another playlist, then clears the flags so
        // it fires once. Without either flag the method returns here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist ap = audioService.getPlaylist();
                boolean currentTrack = playlist.isSameAs(ap);
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                Playlist ap = audioService.getPlaylist();
                boolean currentTrack = playlist.isSameAs(ap);
                if (audioService.isStopped() || (audioService.isPaused() && !currentTrack))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaylistState, or 0 when none was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and the service's
     * playback, then redraws the rows if anything changed. The activity field must be set before
     * execute, since the background work reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio124558 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            // Without a playlist or bound cache service there is nothing to compare, and false
            // means no redraw.
            if (playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            // Read once, so queued downloads start only when the device was on Wi-Fi at the start
            // of this pass.
            final boolean onWifi = NetworkState.isWifi();

            if (activity.audioService != null) {
                boolean currentTrack = playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, items are compared against
                // AudioItem.empty().
                AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Cancellation is checked per item, so a cancelled pass stops part way and
                    // returns what it changed so far.
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    // keep the states of pinned songs in sync
                    String url = item.uri;
                    boolean currentItemMatches = item.isSameAs(currentItem);
                    // Only entries the cache reports as downloaded are reconciled.
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            // A pinned item stays pinned only while its file still exists.
                            if (!activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (activity.cacheFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(url, true);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // On Wi-Fi, queued entries for downloadable, non-live items are sent to
                        // download.
                        if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                activity.audioCacheService.download(item.uri);
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!currentTrack || !currentItemMatches) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Update the current item's state
                    if (currentTrack && currentItemMatches) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    // keep the states of pinned songs in sync
                    String url = item.uri;
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            if (activity.cacheFileExists(cacheItem.fileName)) continue;
                            activity.audioCacheService.setItemFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (activity.cacheFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(url, true);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Cancelled passes change nothing on screen, and rows are redrawn only when some entry
            // changed.
            if (isCancelled()) return;
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
