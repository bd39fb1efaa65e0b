/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService bound alongside for offline copies. onCreate either builds the
 * playlist straight from resource arrays or asks Radio162925_PlaylistManager to load or expand it.
 * The manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, a service sync and an adapter refresh. Both service bindings and all three receivers
 * exist only between onStart and onStop. Playback state reaches the screen through
 * AudioServiceReceiver and a one-second ticker. Context-menu groups route to play, cache,
 * track-info and ringtone actions, and the ringtone actions pass through a settings permission
 * step and then a storage permission step.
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

/**
 * Serves as its own listener for row taps and row context menus from PlaylistAdapter, and for the
 * play, pause and stop buttons wired in onCreate. onClick tells the buttons apart by view id.
 */
public class Radio162925 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener, View.OnClickListener {
    /**
     * -1 means the app-name resource is not yet resolved. onCreate resolves it once, and the share
     * actions use it to name the app when no track text is available.
     */
    int appNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance shares one checker. isParentReachable passes it this activity and
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in each onPause.
     */
    private boolean retainedForConfigChange = false;

    /**
     * One Toast is created lazily and reused by showToast. Quick repeated taps therefore replace
     * the text of the visible toast instead of queuing new ones.
     */
    private Toast toast = null;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request that arrived while refreshMenuItem was still null.
     * onCreateOptionsMenu replays it, and the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only when the
     * playlist comes from the expandable resource path.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources describe a list the playlist manager has to expand. Only then
     * does the activity load and save the JSON file in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * The text last passed to setTrackTitle, kept even when no title view exists. The Stopped and
     * now-playing handlers compare it against the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The permission chain's pending request. The type is 1, 2 or 3 for ringtone, notification or
     * alarm, and -1 means none. It is stored before any prompt because the result callbacks read
     * it back, and every exit path resets it together with pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cancelled and cleared in onStop so a running cache sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask pendingTask;

    private Playlist playlist;
    /**
     * One-shot autoplay requests set in onCreate. Whichever of onServiceConnected and
     * refreshAdapter first has both a playlist and a service consumes them and clears both,
     * whether or not it actually starts playback.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * bindRequested blocks a second bindService while a bind is still pending. serviceBound
     * becomes true only on connection. onStop resets both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Stays null until cacheConnection connects. Context-menu actions fall back to startService
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Looked up lazily, only by the Stopped broadcast handler, and set back to null in onStop.
     * While it is null, the ticker and position updates touch only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * toolbarColor colors the control icons and texts. toolbarTint holds the theme's secondary
     * color derived from it. Both are recomputed in applyToolbarColor.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarSwatchColor;
    private int toolbarTint = 0xdfffffff;

    /**
     * Context-menu switches read by onCreateItemContextMenu and onContextItemSelected. With these
     * starting values, sharing is the only one of the four actions offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Flipped by the blinker runnable on each run to alternate the time view's visibility.
     */
    private boolean timeBlinkState = false;

    private final Handler handler = new Handler();

    /**
     * Records the display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Each run flips the current-time view between visible and invisible. It is started when the
     * current list's playback is paused. It is stopped, with the view forced visible, on
     * Preparing, Playing, Stopped and onStop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Shows the service's position in milliseconds-formatted text, and on the seek bar when one
     * exists. It reposts itself after 1000 ms only while the service reports playing, so the loop
     * ends by itself on pause or stop. onStop removes it from both views it may have been posted
     * on.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the time text
                    // shows "0:00" instead of formatting -1.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef. Its get() result is checked for
            // null below before the service is used.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the title, time and buttons reflect
            // whatever the service is already doing on this list.
            updatePlaybackUi();

            // Rebinding while the service is paused on this same list restarts the blinking time.
            // Without it, the paused state would look like a frozen clock.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // See if the playlist is already set in the service
            if (playlist != null && audioService != null) {
                // Three cases. If the service holds a non-empty list that is the same as ours,
                // adopt the service's instance so both share one object with its current index. If
                // the service holds no list or an empty one, hand ours to it. If it holds a
                // different non-empty list, leave both untouched.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Replace our playlist if need be
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the plain start-of-list
                // autoplay. Both flags are cleared so a later reconnect does not replay. As in
                // refreshAdapter, autoplay runs only if the service is stopped, or paused on some
                // other list.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist();
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same unwrapping as the audio connection. Here the result is used without a null
            // check.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheBound = true;

            // On every connection the service first switches to the fixed shared cache file. It
            // then gets the load-and-delete request for this activity's own file name, in that
            // order.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio162925_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialog = null;
        }
    };


    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. Examples: title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". Title "Song", album "Live", year "2001"
     * gives "Song (Live, 2001)". A remote item then has a space and its uri appended. Without a
     * title, the uri alone is used. The text is always wrapped in the listening_to string, so a
     * null item still yields that string formatted with "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;

            String artist = item.artist;
            boolean hasArtist = (artist != null && artist.length() > 0);
            String albumTitle = null;
            boolean hasAlbum = false;
            if (item.album != null && item.album.length() > 0) {
                albumTitle = item.album;
                hasAlbum = true;
            }
            String year = item.year;
            boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + albumTitle;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowPlayingText += albumTitle;

                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear) {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }

            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The pending pair is stored before anything else because onRequestPermissionsResult and the
     * rationale dialog's listeners read it back later. If storage is already granted, the action
     * runs at once and the pair is cleared.
     */
    private void requestStoragePermissionForSet(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // When the rationale dialog is accepted, the request code passed is the pending type. That
        // lets onRequestPermissionsResult map codes 1, 2 and 3 back to ringtone, notification and
        // alarm.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The user accepts the explanation
                                ActivityCompat.requestPermissions(Radio162925.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancels the explanation
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            // Types other than 1, 2 and 3 do nothing here but still clear the pending pair.
            switch (permissionType) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    //
    // PlaylistManagerReceiver
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the activity's old
                // list. The new list is pushed to the service only when the service had no list or
                // was already on this one.
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // Repeat is always reset to OFF. Shuffle comes from getShuffleMode, which still
                // reads the old playlist at this point, so the user's shuffle choice carries over
                // to the loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio162925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. The service first gets the list with its current track
                    // resolved, then the adapter shows it, then it is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio162925_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is turned back with valueOf, so it must
                // match a PlaylistStatus constant exactly. Only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive compares the action strings but changes no state and shows nothing.
     */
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
     * Every service broadcast is ignored while the service plays a different list, including
     * position updates. That keeps another screen's playback off this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back with valueOf, so the extra
                // must hold a PlaybackState constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // A new track is starting. The title comes from the service, the pause button
                    // shows, blinking stops, and both the bar and the time restart from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second ticker, which stopped
                        // rescheduling itself during preparing or pause.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            // The seek bar is looked up only here, so after a stop it is available
                            // for the ticker and position updates.
                            seekBar = (SeekBar) Radio162925.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Only erase the title if this is the track playing
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows so each row's play or pause indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0 and shows "0:00".
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already shows no_track. Example: stopped, title "Song", incoming "Song" gives
                // "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks the view up on first use and remembers it. If the layout has no time view, the call
     * does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * -1 means the theme's primary toolbar color. If no toolbar theme is set, toolbarColor keeps
     * its previous value, which starts at 0xdfffffff. The tint is derived from the chosen color,
     * but the controls below are painted with toolbarColor itself.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(Radio162925.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(Radio162925.this, toolbarThemeId);
                toolbarColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
            }
        }
        else {
            toolbarColor = newColor;
        }

        toolbarTint = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(Radio162925.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(Radio162925.this, toolbarThemeId);
            toolbarTint = ThemeUtils.getSecondaryColor(toolbarThemeContext, toolbarColor);
        }

        // Play, pause and stop icons are recolored with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time texts get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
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
     *
     * @param trackIndex 0-based track index
     * @param ringtoneType One of the following:
     *                     RingtoneManager.TYPE_RINGTONE
     *                     RingtoneManager.TYPE_NOTIFICATION
     *                     RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in a fixed order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for the ringtone type. The first failure shows a long toast and
        // stops. Success hands the item, the playlist folder and the type to SetRingtoneService.
        // getRingtoneTypeName throws for any type other than the three listed.
        if (Radio162925.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Check for other errors
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio162925.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio162925.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                             .show();
                    }
                    else {
                        Intent intent = new Intent(Radio162925.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio162925.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(Radio162925.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                     .show();
            }
        }
        else {
            Toast.makeText(Radio162925.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                 .show();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no view exists, so the title still reaches the saved
        // state and the Stopped checks.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    /**
     * The playlist's current index moves first, even if playback then cannot start. The item is
     * read through the adapter, so nothing plays before refreshAdapter has set one. Without a
     * service, only the index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The service receives this playlist and a play intent carrying the track index.
                // Clearing trackTitleView makes the next updatePlaybackUi fetch the now-playing
                // text again, because it sets the title only while that view is null.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio162925.this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);
                trackTitleView = null;

                // If the connection is not up yet, binding with the same intent lets
                // onServiceConnected refresh the UI once it connects.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Dialog ids for the deprecated showDialog API. onCreateDialog builds the dialogs, and
     * onPrepareDialog fills them on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track-info dialog state. The strings and scroll offset are written in onSaveInstanceState
     * and read in onCreate, so an open dialog comes back with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before the progress dialog shows and cleared
     * when a result arrives, on cancel, or on failure.
     */
    AudioItem pendingItem;
    private View trackInfoView;

    /**
     * Read by hasNewHtml: a live stream whose uri equals this value gets empty info without a
     * network task. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private AudioHolder pendingDialog;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingLoadTask;

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_" + "event";
    }

    @Override
    public void onItemClick(int itemID) {
        // Negative ids are ignored. Only the last assignment to eventName, "Play", reaches the
        // analytics call.
        if (itemID >= 0) {
            playTrack(itemID);

            String eventName = getAnalyticsEventName();
            eventName = getActivityTitleForAnalytics();
            eventName = "Play";

            Analytics.logEvent("Radio", eventName, "Radio162925");
        }
    }

    /**
     * Menu group ids act as action codes, and each item id is the track index, which
     * onContextItemSelected reads back. Items are added only for a valid index. Track info is
     * offered only when the item itself is non-null.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemID) {
        if (playlist != null && playlist.isValidIndex(itemID)) {
            AudioItem audioItem = playlist.getItem(itemID);
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemID, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            // The ringtone item is only offered on devices with telephony
            boolean enabled = ringtoneMenuEnabled;
            if (enabled) {
                enabled &= hasTelephony();
            }
            if (enabled) {
                menu.add(1, itemID, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            enabled = notificationMenuEnabled;
            if (enabled) {
                menu.add(2, itemID, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            enabled = alarmMenuEnabled;
            if (enabled) {
                menu.add(3, itemID, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            enabled = shareMenuEnabled;
            if (enabled) {
                menu.add(4, itemID, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The offline cache's items for a file that can be downloaded
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, itemID, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(12, itemID, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio162925_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the system settings
        // screen granted write access, the chain continues to the storage step with the stored
        // type and track. Otherwise the pending pair is dropped. The resultCode is not consulted,
        // only canWrite.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this playlist and plays its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio162925.this, audioService.getClass());
                    int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String itemType = getAnalyticsEventName();
                    itemType = getActivityTitleForAnalytics();
                    itemType = "Play";
                    Analytics.logEvent("Radio", itemType, "Radio162925");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio162925.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio162925.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it plays this list.
                // Otherwise only the list's cursor moves, and the rows redraw to show the new
                // current track.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio162925.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio162925.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        // The item id is the track index set in onCreateItemContextMenu. Every group handled below
        // returns true even when its checks let nothing happen, and unknown groups go to the
        // superclass.
        if (itemId != -1) {
            AudioItem audioItem;
            final AudioItem currentItem;
            switch (item.getGroupId()) {
                // Ringtone (1), notification (2) and alarm (3) share one chain: the write-settings
                // permission first, then storage, then setAsRingtone. The group number doubles as
                // the permission type.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only the item is recorded here. onPrepareDialog for the progress
                            // dialog starts the matching info task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent audioCacheIntent;
                            // When the cache service is not bound, the download is requested by
                            // starting it with a DOWNLOAD intent that asks for no autoplay. When
                            // it is bound, it is called directly.
                            if (audioCacheService == null) {
                                audioCacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Resets the track's saved progress to 0. If the track is the service's current
                // track on this same list, playback is stopped first. Rows are redrawn only when
                // something was done.
                case 18: {
                    handled = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            handled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (handled) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                handled = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                handled = true;
                            }
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent audioCacheIntent;
                            if (audioCacheService == null) {
                                audioCacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(audioCacheIntent);
                            }
                            else {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            // Stop (17) and pause (16) act only when the chosen row is the current
                            // track of the list the service is playing.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent audioIntent = new Intent(audioService.getStopAction(), null, Radio162925.this, audioService.getClass());
                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent audioIntent = new Intent(audioService.getPauseAction(), null, Radio162925.this, audioService.getClass());
                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Play
                    playTrack(itemId);

                    String itemType = getAnalyticsEventName();
                    itemType = getActivityTitleForAnalytics();
                    itemType = "Play";
                    Analytics.logEvent("Radio", itemType, "Radio162925");
                    break;
                }

                case 11: {
                    // Cache and Play
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct. PendingIntents
                            // that differ only in extras are otherwise treated as the same one.
                            int pendingId = RequestCodes.next();
                            Playlist owningPlaylist = playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (owningPlaylist != null) {
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", owningPlaylist.playlistId);
                            }
                            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio162925_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                            }

                            // A second PendingIntent, which reloads the playlist file through the
                            // manager, travels inside the play intent together with the playlist
                            // id and the manager's action prefix.
                            Intent loadIntent = Radio162925_PlaylistManager.createLoadIntent(this, "Radio162925_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent audioPendingIntent = PendingIntent.getService(this, pendingId, audioIntent, 0);
                            // The wrapped play intent goes to the cache download, either directly
                            // or through a DOWNLOAD intent with autoplay on. If getService
                            // returned null, an error toast is shown instead.
                            if (audioPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, audioPendingIntent);
                                }
                                else {
                                    Intent audioCacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                    startService(audioCacheIntent);
                                }

                                String itemType = getAnalyticsEventName();
                                itemType = getActivityTitleForAnalytics();
                                itemType = "Play";
                                Analytics.logEvent("Radio", itemType, "Radio162925");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String prefix = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(itemId);
                            if (currentItem != null) {
                                // Share text comes from buildNowPlayingText for the chosen row. If
                                // that text is empty, the app name is used in the listening_to
                                // string instead.
                                prefix = buildNowPlayingText(currentItem);
                                if (prefix.length() == 0) {
                                    prefix = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, prefix);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio162925_activity_title);

        // Inflate the media controls for playlist type radio
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View newView = viewStub.inflate();
            if (newView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) Radio162925.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio162925.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) Radio162925.this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True only on a fresh start. autoPlayTrack is read from the intent only then, so
        // recreation after rotation does not replay a track. Launches from a notification never
        // autoplay the first track.
        boolean justCreated = (savedInstanceState == null);
        boolean fromNotification = false;
        boolean hasTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = justCreated ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = justCreated && !fromNotification;

        // While the manager is still loading or expanding, no new request is made. The activity
        // waits for its broadcast and shows the spinner only while it is expanding.
        boolean expanding = Radio162925_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(Radio162925.this,
                                            R.array.Radio162925_track_types,
                                            R.array.Radio162925_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds;
                // A pending or open track-info dialog makes the load pass a maximum age of 0
                // instead of one day.
                if (showingTrackInfo || hasTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                else {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFromFile(maxAgeMilliseconds);
            }
            else {
                // Create the playlist explicitly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio162925/radio_playlist_76";

                expander = expander.fromResources(this, R.array.Radio162925_track_files,
                    R.array.Radio162925_track_titles,
                    R.array.Radio162925_track_descriptions,
                    R.array.Radio162925_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                expander.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode;
                repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;

                // The class name names the list's owner, the same in every build of this list,
                // including the one in expandPlaylist.
                String uniquePlaylistId = getClass().getName();
                expander.ownerClassName = uniquePlaylistId;

                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio162925.this,
                                                R.array.Radio162925_track_types,
                                                R.array.Radio162925_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio162925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's primary toolbar color until onToolbarSwatchReady supplies
        // another.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Both OK and cancel mark the
                // dialog as closed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Canceling the progress dialog cancels the running task and forgets the item.
                // removeDialog discards the cached dialog, so the next show builds a new one.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean enabled;

        // Share is forced into the toolbar as an action with its own icon.
        enabled = shareAsAction;
        if (enabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts here.
        enabled = needRefreshAction;
        if (enabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and drops the item and service references so late callbacks find
        // nothing to act on.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the refresh because restoreScrollPosition
                // reads it back once the expanded list is shown.
                saveListPosition();
                expandPlaylist();

                String itemType = getAnalyticsEventName();
                itemType = getActivityTitleForAnalytics();
                itemType = "Refresh";
                Analytics.logEvent("Radio", itemType, "Radio162925");
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                String serviceTrackTitle;
                // If the service has any track, even one from another list, its now-playing text
                // is shared, plus the uri for remote items. Otherwise the text comes from this
                // list's current item. With neither, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    serviceTrackTitle = audioService.getNowPlayingText();
                    if ((serviceTrackTitle != null) && (serviceTrackTitle.length() > 0)
                            && !(serviceTrackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, serviceTrackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio162925.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                boolean shuffle = (item.getItemId() == R.id.shuffle_mode_on);
                if (shuffle) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                // No toast is shown here. handled stays false, so the superclass also receives the
                // item.
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are not handled here and go to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    if (item.getItemId() == R.id.repeat_mode_off) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                    else if (item.getItemId() == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }

                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause records the first fully visible row for restoreScrollPosition.
        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections shows its heading, divider and text only when its
                // value is non-empty, and is hidden otherwise. A missing title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        }
                        else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // new text. Scrolling earlier could be clamped while the content
                                // height is still unknown.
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
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream whose uri equals lastBadHtml gets an empty info result at
                    // once. Other live streams start StreamInfoTask.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfoDialog(audioItem, trackInfo);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingLoadTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        } else {
                            showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(audioItem, trackInfo);
                            }
                        };
                        // Assets are opened from the playlist folder joined with the item uri, or
                        // from the uri alone when there is no folder. The descriptor is passed to
                        // AssetInfoTask. Other items use RemoteInfoTask with the uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingLoadTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                assetTask.execute(assetFd);
                            }
                            catch (IOException ioException) {
                                ioException.printStackTrace();

                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingLoadTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is dismissed the same deferred way.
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
    }

    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Pending state is cleared right away. The UI work is posted to the handler, which was
        // created with the activity and runs its runnables on the main thread.
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String separator = System.getProperty("line.separator");
                    String description = "";
                    // Real stream info makes the title the item title, then two line breaks, then
                    // the song title. The description lists status, current and unique listeners,
                    // peak, maximum and bitrate, one per line. Example: status 0 gives the offline
                    // text on the first line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        description += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += separator;
                        description += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        description += separator;
                        description += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        description += separator;
                        description += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        description += separator;
                        description += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio162925.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through `which`. Back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);

        builder.setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * The mode is written to this playlist and to the service's playlist, which may be the same
     * object. It is saved as "PLAYLIST_MODE" in the shared prefs file. A null or empty message, as
     * passed from the options menu, shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The service gets the mode through its setter and this playlist through its field. It is
     * saved as "REPEAT_MODE".
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this list. Example: playing another
        // screen's list still shows play here.
        boolean showingPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) Radio162925.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio162925.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String html) {
        // False for a null uri or one equal to lastBadHtml, true otherwise.
        return !(html == null || html.equals(lastBadHtml));
    }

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

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists only from Android M on. Older versions return true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * The pending pair is stored first. OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles. Cancel or back drops the pair.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancels the explanation
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio162925_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being carried across a configuration change. onPause clears the
        // flag again.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so a rotation restores the exact reading
        // position.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    public void onStart() {
        super.onStart();

        // The player type is read fresh on every start so changes from preferences take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already pending or connected. The service is created
        // if needed, and the START intent carries player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to AudioService
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, Radio162925.this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, Radio162925.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // resets the field, which keeps registrations paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually does nothing yet because the service connects later. onServiceConnected calls it
        // again at that point.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the in-use playlist unless the playlist manager is busy with it
        if (playlistExpandable) {
            if (!Radio162925_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. audioService keeps its
        // reference until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // The ticker may be posted on either view, so it is removed from both before the views are
        // forgotten.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }

        // Clearing trackTitleView makes the next updatePlaybackUi reload the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 leaves the control background unchanged. The toolbar color is applied
        // either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the permission types passed by
        // requestStoragePermissionForSet. A grant runs setAsRingtone with the stored track. The
        // pending pair is cleared for every code, including ones passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isCachedFile(Radio162925 activity, String cacheId) {
        // True only when the cache service is bound, the id is non-empty and a file exists at the
        // path the service reports for it.
        return activity.audioCacheService != null && cacheId != null && cacheId.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheId)).exists();
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and the
     * service's playback. It returns whether anything changed. The activity field must be set
     * before execute because the task reads through it, from a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio162925 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads restart only while the device is online.
                boolean queueEnabled = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is compared against
                    // each track instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int idx = 0; idx < trackCount && !isCancelled(); ++idx) {
                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentlyPlaying = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The two checks repair each other. A cached flag with no file is
                                // cleared. A DOWNLOADED state with the file present gets the flag
                                // set, and without the file falls back to NONE. Example: a cached
                                // track whose file was deleted loses its flag, and the result
                                // becomes true.
                                if (cacheItem.cached) {
                                    // A downloaded flag counts only while the file exists.
                                    // Otherwise the flag is cleared.
                                    if (!isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        if (isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !currentlyPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED. When
                            // the service is neither playing nor paused, continue skips the change
                            // mark for that track.
                            if (playingThisPlaylist && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int idx = 0; idx < trackCount && !isCancelled(); ++idx) {
                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        if (isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Private methods
    //
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // Asks the manager service to load the JSON file, passing the age limit. The outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.action.LOAD", null, this, Radio162925_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio162925_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.action.SAVE", null, this, Radio162925_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio162925_playlist.json");
        // The list reaches the manager through its static setCurrentPlaylist, not through the
        // intent, so it must be set before startService.
        Radio162925_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0. The playback state name
            // and current index are written too, but restoreScrollPosition reads only listIndex.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev278432.app473381.Radio162925.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162925_PlaylistManager.class);
        // Builds a shell with the same name, owner class name and modes as the onCreate path, so
        // the expanded list compares as the same list. The manager takes it from its static slot
        // and fills it from the resource ids passed in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio162925/radio_playlist_76";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        expander.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode;
        repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;

        expander.ownerClassName = getClass().getName();
        // Now we have enough info to build the playlist
        Playlist expandedPlaylist = expander.build();
        Radio162925_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162925_track_files);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162925_track_titles);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162925_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162925_track_types);

        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio162925_playlist.json");
        // Asks the manager to save after expanding, so PLAYLIST_EXPANDED does not save again. The
        // spinner runs until that broadcast or an ERROR_EXPANDING broadcast.
        playlistIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    // Hands the given playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's list neither matches the current playlist nor is the same as
                // the new one, the method returns and the service keeps its list. For a match, the
                // track search below is skipped.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if it points at the item the
                    // service is playing. Otherwise the new list is searched by item, then by uri.
                    // Example: index -1 with the playing item found at 5 gives 5. An index that is
                    // not found stays unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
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

                // The new list copies the service's playback state before replacing the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once with this activity as both listeners. Later calls
                // only swap its playlist, so the scroll restore and row bindings stay on one
                // adapter.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162925);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                boolean playingTrack;

                // Consumes the same one-shot autoplay flags as onServiceConnected, under the same
                // rule: play only when the service is stopped, or paused on another list. Both
                // flags clear either way.
                if (autoPlayTrack >= 0) {
                    playingTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingTrack) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playingTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingTrack) {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Identity of lists is decided by Playlist.isSameAs, not by reference. A null service or
        // playlist gives false.
        return ((audioService != null) && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private SharedPreferences getPrefs() {
        // One prefs file holds the shuffle and repeat choices, separate from the activity's own
        // preferences used for the list position.
        return Radio162925.this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The sources are tried in order: this playlist's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the first row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //
    // startRefreshAnimation
    //
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered so onCreateOptionsMenu
        // can start the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    //
    // stopRefreshAnimation
    //
    private void stopRefreshAnimation() {
        // The flag is cleared too, so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
        // device without it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlaybackUi() {
        // Works only while the service plays this list. The title is refreshed only when the title
        // view is not yet cached, which is the state playTrack and onStop leave behind.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // setCurrentTimeText above has already looked up the time view, so the ticker can
                // be posted on it. Removing first keeps a single one-second loop even when this
                // runs repeatedly.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

}
