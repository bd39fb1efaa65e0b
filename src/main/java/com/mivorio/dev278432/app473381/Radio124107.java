/*
 * Shows a radio station list, plays it through a bound playback service, and handles per-track
 * extras: setting a ringtone, sharing, offline caching and a track info dialog. onCreate either
 * builds the playlist straight from four resource arrays or asks a playlist manager service to
 * load or expand it; that result comes back by local broadcast to PlaylistManagerReceiver, which
 * adopts the manager's shared playlist. onStart binds the playback and cache services and
 * registers the local receivers, and onStop saves, unbinds and unregisters them, so each use of
 * audioService or audioCacheService has to cope with a null reference. The playlist field is
 * shared with the list adapter and, once the service holds an equal playlist, is replaced by the
 * service's own instance so both see one current index. Track info runs as a chain: a progress
 * dialog starts a background task whose result fills fields that the info dialog then shows.
 */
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
 * Serves as the click listener for the transport buttons and as both listener roles of the list
 * adapter, which is why refreshPlaylistView passes this three times when it creates the adapter.
 * Row clicks arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio124107 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Package-visible name of the stored playlist. Every load, save and expand request, and the
     * reload intent built for cached autoplay, pass this same name, so they all read and write one
     * file.
     */
    static final String PLAYLIST_FILENAME = "Radio124107_playlist.json";
    /**
     * Cache file that the cache service is switched to each time it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Context menu group id for the track info entry. In this menu the group id names the action
     * and the item id carries the track index; onContextItemSelected reads both back, and the
     * numbers 1 to 4 and 11 to 19 are the other actions it dispatches.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs. onPrepareDialog of the progress dialog starts the info fetch,
     * and the fetch result opens the info dialog, whose onPrepareDialog fills it from the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance shares one checker; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved
     * and restored with instance state, and the Stopped handling compares it with the no_track
     * text so that placeholder is kept.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is null until the first
     * connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while bound to the cache service; onStart binds only when false, and onStop unbinds and
     * resets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;

    /**
     * Inflated once by onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's content. It is saved and restored so the dialog reopens
     * at the same place after recreation, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. The fetch callbacks write them on the main thread and they
     * are saved with instance state; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, and the task doing it. Both are cleared when a result is
     * shown or the progress dialog is cancelled. pendingItem is saved as a parcelable so a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a live stream URI; a stream whose URI equals it gets empty info
     * at once instead of a new fetch. Volatile, so a value written on one thread is seen on the
     * others. Saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist arrives by broadcast, the refresh action is offered, and onStop and onRestart save
     * and reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView can act on it first starts track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu entry. It is null before the menu exists or when the menu has no refresh
     * entry, and showRefreshAction then falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later. Saved with instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen. Its OK button and its cancel clear it, and
     * onCreate uses it to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * The list's playlist. onServiceConnected may replace it with the service's equal instance and
     * PlaylistManagerReceiver with the manager's shared playlist, so the adapter has to be given
     * each new instance.
     */
    private Playlist playlist;

    private AudioHolder cacheWorker;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet looked up. onCreate fills it once, and the share actions use it for their
     * fallback text.
     */
    int appNameId = -1;
    /**
     * These hold a ringtone request across the permission dialog and the system callbacks: code 1
     * is ringtone, 2 notification and 3 alarm, and the index is the track. -1 in either field
     * means no request is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting colors. applyThemeColors, called at the end of onCreate, overwrites them before the
     * controls are tinted, and keeps the old accent when no theme is found.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested blocks a second bindService while one is in flight, because serviceBound turns
     * true only once the connection arrives. onStop clears both after unbinding, so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for context menu entries; each is checked both when the menu is built and when its
     * entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Visibility that the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the info task
     * callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
     * autoPlayOnStart and is consumed once, by whichever of onServiceConnected and
     * refreshPlaylistView first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it shares one playlist object with the
     * service where possible and then runs any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the app's ServiceBinder and its service reference is read; a
            // binder of any other type would throw here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Reopening the screen on a paused playlist restarts the blinking time, so the paused
            // state shows.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // There are three cases. If the service holds an equal playlist, the activity adopts
            // it, so both share one current index and state. If the service has no playlist or an
            // empty one, it gets ours. If it holds a different non-empty playlist, that playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter still points at the old object, so it is switched to the
                        // service's instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over start-up autoplay, and
                // both requests are used up here so they run only once. As in refreshPlaylistView,
                // autoplay starts only when the service is stopped, or paused on a different playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // onStart rebinds only after onStop has also reset bindRequested.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // This runs on every connection, so each rebind in onStart repeats both steps: the
            // switch to the cache file, then the load-and-delete request for the second named
            // file.
            audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoadAndDelete("Radio124107_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the worker and the flag are cleared; audioCacheService keeps its reference.
            cacheWorker = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(
            new Runnable() {

                @Override
                public final void run() {
                    // setCurrentTime looks up the time view lazily, so ticks before that lookup do
                    // nothing. Each tick applies the current flag and then flips it, so two ticks
                    // make one off-and-on cycle.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position and updates the time text. It reschedules itself every 1000 ms
     * only while the service reports playing, so a pause or stop ends the loop. updatePlaybackUi
     * removes pending callbacks before it posts, which keeps a single loop running, and onStop
     * removes them from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {

                // -1 means the service has no position; the label then reads 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentPositionString);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);

            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentPositionString);
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles the playback service's local broadcasts. All of them are ignored unless the service
     * is playing this activity's playlist, so playback started from another screen does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and resets the bar and time to 0:00 before
                    // the track starts. The blink is stopped and the time made visible, because a
                    // paused track may have left it hidden.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:

                        // The seek bar is found lazily here; this is the only place that looks it
                        // up.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears the title, except when it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updatePlaybackUi restarts the progress loop; the buttons and blink are
                        // then set for playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:

                        // Paused shows the play button and starts the blinking time, which
                        // Preparing, Playing and Stopped each stop again.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change, so the per-row playback indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {

                // The extra defaults to 0 when missing, so the label falls back to the formatted
                // zero position.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentPositionString);
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    String currentPositionString = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentPositionString);
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track placeholder. A real text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // the placeholder. For example, stopped with the title Song A and new text Song B
                // gives an empty title.
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's two actions; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * App-wide preferences file under a fixed name, holding the shuffle and repeat choices. The
     * list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list, or a
     * row taller than the screen), plus the playlist's playback state name and current index.
     * commit writes synchronously, so the values are stored before the caller continues.
     * restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Scrolls to the saved row, or to row 0 when none was saved; the saved playback state and
     * index are not read here.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int first = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(first);
        }
    }

    /**
     * Applies a ringtone, notification or alarm sound once storage permission is held. The request
     * is stored first because a grant arrives later, in onRequestPermissionsResult, with code 1, 2
     * or 3 as the request code. When a rationale is due, a dialog explains before asking;
     * otherwise the system prompt opens at once. With permission already held, the sound is set
     * and the request cleared.
     */
    private void setAudioItemWithPermission(int code, int index) {
        String filePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionCode = code;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Radio124107.this, filePermission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio124107.this,
                    filePermission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Radio124107.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                break;
                            // The negative button shares this listener and drops the request.
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{filePermission},
                        code);
            }

            return;
        }

        switch (code) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen that lets this app write settings, with request code 50.
     * onActivityResult checks the outcome and, if allowed, continues into
     * setAudioItemWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names the app's package literally, so the screen opens
                        // for that package.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons use the same listener, which tells them apart by which. Back or a touch outside
     * goes to cancelListener instead, so callers reset the pending request in both places.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the stored playlist if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.LOAD", null, this,
                Radio124107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through the manager service, which
     * saves it after expanding. A template with the name, modes and owner is put in the manager's
     * shared slot before the request starts; it uses the same name as the direct build in
     * onCreate. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124107_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio124107/radio_playlist_12";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle mode carries into the rebuilt playlist, while repeat always starts
        // OFF.
        pe.shuffleMode = getPlaybackMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Radio124107_PlaylistManager.setSharedPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio124107_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio124107_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio124107_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio124107_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on the first call, and
     * restores the saved row. It then runs a pending autoplay request, mirroring
     * onServiceConnected. If the playlist or the service is still missing, the request stays
     * pending for whichever of the two later runs with both ready.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124107));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // This runs on each refresh, so a reloaded or expanded playlist returns to the saved row.
        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        // An explicit track is consumed even when playback is not started, and through the shared
        // reset below it also cancels start-up autoplay. For example, with the service paused on
        // this same playlist neither request plays, so a paused track is not restarted.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        } else {
            // No request is pending, so nothing is reset.
            return;
        }

        autoPlayOnStart = false;
    }

    /**
     * The order matters. The broadcast manager is ready before onStart registers receivers, the
     * controls stub is inflated before its buttons are looked up, and the list is set up and saved
     * state read before the playlist is built or requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124107_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // A fetch counts as pending when the info dialog was showing or a GettingTrackInfo item
        // was saved mid-fetch; either way the playlist is later loaded with a zero age limit.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // The saved title is shown straight away, so it does not go blank while waiting for
            // the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh create, so rotating the screen
            // does not start the track again; a launch from a notification skips start-up
            // autoplay.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it, with a one-day
        // age limit normally and 0 while track info is showing or pending; otherwise the playlist
        // is built right here from the resource arrays and shown. When the manager is already
        // loading, its broadcast will bring the result, so only the flags are set (on a fresh
        // create) and the spinner is shown if it is expanding.
        if (!Radio124107_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124107_track_types,
                    R.array.Radio124107_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Radio124107/radio_playlist_12";
                Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Radio124107_track_files,
                        R.array.Radio124107_track_titles,
                        R.array.Radio124107_track_descriptions,
                        R.array.Radio124107_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags get the same value; after a restore they came from the bundle
                // instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124107_track_types, R.array.Radio124107_track_files);
            }
            if (Radio124107_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad into the same layout again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Either shows the share entry in the action bar at all times, with its icon, or removes it.
     * The refresh entry is kept only for expandable playlists, and a spinner requested before the
     * menu existed is applied now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem = null;
        if (shareInActionBar) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp
                    );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super also sees the item. The shuffle entries leave it false, so
     * super receives them too; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The row is saved before expanding, so restoreListPosition, which runs when the
                // expanded playlist arrives, scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124107");
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio124107.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as a start intent with its stop action. Without a service
            // nothing happens, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The share text prefers the service's current track: its now-playing text unless
            // blank or the no_track placeholder, then the URI for remote items. Without a service
            // track, the text is built from this playlist's current item. The app-name text is the
            // last fallback when the message is still empty.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;

                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a playlist exist and the playlist isSameAs the
     * service's. Playback broadcasts, the play and pause buttons, and prev and next all branch on
     * it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()))
                playing = true;
        }

        return playing;
    }

    /**
     * Sets the mode on both the activity's and the service's playlist objects, which may be one
     * instance, and saves it as PLAYLIST_MODE. The menu passes null text and gets no toast; the
     * shuffle indicator passes text and gets one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, then falls back to
     * SEQUENTIAL; it reads these objects, not the saved preference.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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
     * The service is told through its setter and the activity's playlist through its field, and
     * the choice is saved as REPEAT_MODE. Loading a playlist through the manager resets its repeat
     * to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The artist, album and year are added in that order, with blank ones skipped. For example,
     * "Jazz" with artist "KX" and year "1999" gives "Jazz (KX, 1999)", followed by the URI for
     * URL items, all wrapped in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // include artist, album and year if available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                text = trackTitle;

            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the URI alone is used; with neither, the listening text wraps an
                // empty string.
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts. Any other type throws
     * IllegalArgumentException; callers here pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124107");
    }

    /**
     * Selects index in the activity's playlist, looks the item up through the adapter, and asks
     * the service to play it with a start intent, so playback goes on after the activity unbinds.
     * Nothing is sent if the item is missing or the service is not connected, although the
     * playlist's index is still set.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null)
            return;

        if (audioService != null) {

            // The service gets this same playlist object, so its current index and the list stay
            // in step.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                    index);
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi reapply the service's now-playing
            // text, because it sets the title only while this field is null.
            trackTitleView = null;

            // Binds when not yet bound, so the connection callback updates the screen; otherwise
            // the screen is updated now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play resumes at the playlist's current index, or at 0 without a playlist, and names the
        // player type in the intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int selected = playlist != null ? playlist
                        .getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                        selected);
                playIntent.putExtra(
                        "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
                        3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124107");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {

            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the list's cursor moves and the rows are redrawn, without starting
            // playback. Next, below, works the same way.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }

            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio124107.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }

            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio124107.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggles shuffle based on the current mode and shows a toast naming the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap picks ONE_TRACK.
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
     * The pause button shows only when playing and the service is on this playlist; every other
     * case shows play. The buttons are found lazily, since they may not have been looked up yet.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playing && isPlayingPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Request 50 comes back from the write settings screen. resultCode is not consulted; the
     * permission is checked again. If it is granted and a request is stored, the storage step runs
     * next; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setAudioItemWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setAudioItemWithPermission. An empty result array, as when the prompt
     * is interrupted, counts as denied. The stored request is cleared after every code, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the fully mounted state counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * A missing telephony manager counts as having telephony. Otherwise a phone type of NONE means
     * the device cannot take calls, and the ringtone option is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return manager == null ? true
                : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in the refresh entry or, when the menu does not exist yet, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu entry, so a deferred spinner is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124107_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Does not call super, so any handling of this hint in the base class is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * A toolbar color of -1 leaves the controls' background unchanged. The font color is always
     * passed on, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int fontColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(fontColor);
    }

    /**
     * The accent is the given font color, or the toolbar theme's primary color when -1 is passed
     * and a theme exists; with -1 and no theme the previous accent stays. The secondary color is
     * derived from the theme, with the accent as input. Views are found fresh here rather than
     * through the cached fields.
     */
    private void applyThemeColors(int fontColor) {
        if (fontColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (styleId != 0) {
                fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                accentColor = fontColor;
            }
        } else {
            accentColor = fontColor;
        }

        this.secondaryColor = accentColor;

        int styleId = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.secondaryColor = ThemeUtils
                    .getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha and paints it in the accent color.
            playButton.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M, apps hold the write settings permission from install, so true is returned;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                writeSettingsAllowed = false;
        }

        return writeSettingsAllowed;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and telephony is present when the type is ringtone; each failure shows
     * its own toast. Then SetRingtoneService gets the item, the playlist folder and the type. For
     * example, an alarm request on a live stream shows unable_to_set_live_stream with the alarm
     * sound name.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        String text = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(Radio124107.this, text,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(Radio124107.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent tempIntent = new Intent(Radio124107.this,
                            SetRingtoneService.class);
                    tempIntent
                            .putExtra(
                                    "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM",
                                    item);
                    tempIntent.putExtra(
                            "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    tempIntent.putExtra(
                            "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(tempIntent);

                } else {
                    Toast.makeText(Radio124107.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio124107.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String text = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast toast = Toast
                    .makeText(Radio124107.this, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Each entry uses its action as the group id and the track index as the item id, which
     * onContextItemSelected reads back. An invalid index leaves the menu empty. The track info
     * entry needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem thisItem = playlist.getItem(index);
        if (thisItem != null) {
            String title = thisItem.title;
            menu.setHeaderTitle(title);

            menu.add(Radio124107.CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }

        // The offline cache's items for a file that can be downloaded
        if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
            // A cached file offers deletion, otherwise a download; without a bound cache service
            // every item counts as not cached.
            if (audioCacheService != null && audioCacheService.isCached(thisItem.uri)) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index, so super handles it.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog of that
        // dialog starts the fetch. The choice counts as handled even when no playlist exists.
        if (groupId == Radio124107.CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound type checks its switch again, then gets the write settings grant
                // before the storage step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioItemWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioItemWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioItemWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: {
                if (shareEnabled) {
                    // The checks produce either an intent or an error message, never both, and the
                    // message is shown before any intent starts.
                    Intent intent = null;
                    String errorMessage = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }

                    if (errorMessage != null)
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Downloads the track and plays it once the download finishes. A play intent for the
            // service carries the index, playlist id, manager prefix, title and a pending intent
            // that reloads the playlist, and it is wrapped in a pending intent handed to the
            // cache. Each pending intent takes a fresh request code from RequestCodes.next,
            // because with flags 0 an equal intent under the same code would return the earlier
            // pending intent with its old extras.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String itemName = item.title;

                        Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
                                3);
                        if (list != null) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124107_PlaylistManager.getActionPrefix());

                        if (itemName != null && !itemName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE",
                                    itemName);
                        }

                        Intent loadIntent = Radio124107_PlaylistManager.createLoadIntent(
                                Radio124107.this, PLAYLIST_FILENAME);
                        intent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode,
                                intent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item.uri, false,
                                        true, autoPlayIntent);
                            } else {
                                Intent tempIntent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                tempIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        item.uri);
                                tempIntent
                                        .putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                tempIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(tempIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124107");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay: directly when the cache service is bound, by intent
            // otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent tempIntent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            tempIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    item.uri);
                            tempIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY",
                                    false);
                            startService(tempIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124107");
                break;

            // Pause and stop act only when the row is the service's current track of this
            // playlist, so another row's menu cannot pause the track that is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the track's saved progress to 0 in the cache. If the row is the service's
            // current track, playback stops first; without a cache service only that stop happens.
            // Rows are redrawn only when something was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean processed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position),
                                    0);
                        }

                        processed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position),
                                0);

                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file: directly when the cache service is bound, by intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent tempIntent = new Intent(
                                    "com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            tempIntent.putExtra(
                                    "com.mivorio.dev278432.app473381.extra.FROM_URI",
                                    item.uri);
                            startService(tempIntent);
                        } else {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, so super does not also act on it.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. The info dialog keeps its
     * inflated view in trackInfoView, and its OK button and cancel clear showingTrackInfo.
     * Cancelling the progress dialog interrupts the running task, drops the pending item and
     * removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * statusText is set first, so the text is saved even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
     * shown only when its value is non-empty. For the progress dialog, the fetch for pendingItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title text instead.
                    if (textView != null)
                        textView.setText((trackInfoTitle == null
                                || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);

                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // make sure scroll done once content set
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // trackInfoScrollY is read when the posted runnable runs,
                                        // after layout has measured the new text.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Live streams go to the stream info task unless their URI equals lastBadHtml, in
                // which case empty info is shown at once. Other items use an asset task or a
                // remote task, and both share one listener.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = streamTask;
                            // The stream URI is the task's only argument; the task's listener
                            // forwards straight to showTrackInfo, which posts the dialog work to
                            // the main thread.
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    // The listener clears the pending state, then posts to the handler so the
                    // fields and dialog change on the main thread.
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onResult(final TrackInfo2 info) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        // Null info, or the shared empty instance, keeps the
                                        // item's own title and blanks artist, album and year;
                                        // otherwise any missing field becomes an empty string.
                                        if (info == null || info == TrackInfo.empty()) {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist != null ? info.artist : "";
                                            trackInfoAlbum = info.album != null ? info.album : "";
                                            trackInfoYear = info.year != null ? info.year : "";
                                        }

                                        // Non-stream items have no status text, and the
                                        // description always comes from the item.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String fileFolder = playlist != null ? playlist.folder : null;

                            // A playlist folder prefixes the asset name: folder radio with file
                            // a.mp3 opens radio/a.mp3.
                            if (fileFolder != null && !"".equals(fileFolder)) {
                                fileName = fileFolder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets()
                                    .openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable, after the current showDialog call has
                    // finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Clears the pending fetch at once, then does the dialog work in a runnable posted to the main
     * thread, so the stream task's listener can call it. On this path artist, album and year are
     * always blank.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System
                                .getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line; for
                        // example, Jazz Radio with song Blue Train gives Jazz Radio, an empty
                        // line, then Blue Train.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines from the stream status: online when status is non-zero,
                        // otherwise offline; then current and unique listeners, peak, maximum and
                        // bitrate, each formatted by its string resource. For example, status 1
                        // with bitrate 128 gives the online line first and a bitrate line showing
                        // 128.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null; otherwise true whenever the value differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            newHtml = !html.equals(lastBadHtml);
        }

        return newHtml;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // copies the service's current track position into a reloaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist reloadedPlaylist) {
        if (audioService != null && reloadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's old playlist but isSameAs
                // the reloaded one, the current index is recomputed. If the service list's index
                // is -1, or disagrees with the service's current item, that item is searched for
                // in the reloaded list, first by equality and then by URI. For example, an item at
                // index 4 before the reload and at index 2 after it gives index 2.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(reloadedPlaylist)) {
                        // The service is playing an unrelated playlist, so it is left untouched.
                        return;
                    }

                    int itemIndex = serviceList.getCurrentIndex();
                    if (itemIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = reloadedPlaylist.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = reloadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }

                    if (reloadedPlaylist.isValidIndex(itemIndex)) {
                        reloadedPlaylist.setCurrentIndex(itemIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, so the reloaded
                // playlist shows the real state.
                reloadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(reloadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Hands the current playlist to the manager through its shared slot and asks it to save to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.action.SAVE", null, this,
                Radio124107_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio124107_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Cancels a running info fetch with interruption and drops the references this instance holds.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed. If the manager's status is EXPANDED, the playlist
     * is expanded again and saved; if it is SAVED, it is reloaded with a one-day age limit; other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The keys match those read in onCreate and must stay spelled the same, LastBad7Html included.
     * The scroll offset is taken from the live view only while the info dialog is showing;
     * otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState
                .putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list row every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending,
     * binds the cache service when it is not bound, and registers the three local receivers. Each
     * receiver is created only when its field is null, and onStop unregisters it and sets the
     * field back to null, so no receiver is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding has no pending flag, so onStart binds again whenever the earlier
            // connection has not yet arrived.
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update UI
        updatePlaybackUi();
    }

    /**
     * Refreshes the controls from the service, but only when it is connected and playing this
     * playlist. The title is reapplied only while trackTitleView is null, as after onStop or
     * playTrack. While playing, any pending progress tick is removed before a new one is posted,
     * so only one loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int progress = audioService.getPosition();
            String progressString;
            if (progress != -1) {
                progressString = TimeFormatter.format(progress);
            } else {
                progressString = "0:00";
            }
            setCurrentTime(progressString);

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            String progressString = "0:00";
            setCurrentTime(progressString);
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks up the time view on first use and keeps it; unlike the title view and seek bar, onStop
     * keeps this reference.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then undoes what onStart
     * set up. It unbinds both services and resets their flags, unregisters the receivers, and
     * stops the progress loop and the blink, leaving the time visible. The cached title and seek
     * bar views are dropped and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Radio124107_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * Ignores null or empty text; otherwise puts the message on the shared toast and shows it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's shared
     * playlist, reset repeat to OFF, keep the shuffle mode, sync the playlist with the service and
     * refresh the list. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it has
                // no playlist or one equal to the activity's old playlist, so a different playlist
                // it is playing is kept.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode comes from the old
                // playlist or from the service.
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist loadedPlaylist = Radio124107_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is saved back right after it is adopted.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so one is built fresh from the resources.
                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that saving is left to the manager, which saves
                // after expanding, and the spinner is hidden afterwards.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist loadedPlaylist = Radio124107_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once saved
            } else if ("com.mivorio.dev278432.app473381.Radio124107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING leads to a change.
                    PlaylistStatus ps = PlaylistStatus
                            .valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache's records for each playlist track with the files
     * on disk and with what the service is playing. It reads activity fields from the worker
     * thread, and activity must be set before execute. It returns true when any record changed,
     * and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio124107 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued tracks are downloaded only while the device is online.
                boolean allowDownload = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    // When the service is playing another playlist, the empty item stands in as
                    // the current one, so no row matches.
                    AudioItem current = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked for each track, so cancelling the task ends the loop
                    // early.
                    for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A saved flag is removed when the cached file no longer
                                    // exists on disk.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked saved only if its file
                                    // exists; otherwise its state falls back to NONE.
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // check if needs to be downloaded
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !isCurrent)) {
                                    activity.audioCacheService
                                            .setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when stopped.
                            if (matchingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and playback statuses are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService
                                    .isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService
                                                .setItemFlag(uri,
                                                        true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object oResult) {

            // The list is redrawn only for a pass that changed something, and only while the list
            // still exists.
            Boolean result = (Boolean) oResult;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
