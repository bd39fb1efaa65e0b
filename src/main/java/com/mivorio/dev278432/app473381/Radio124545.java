/*
 * Runs a playlist screen for radio and audio tracks. It binds to an audio playback service and an
 * audio cache service, and gets its playlist in one of two ways: it asks a playlist manager
 * service to load a saved JSON file or expand the resource arrays, or it builds the list directly
 * from those arrays. PlaylistManagerReceiver installs each playlist the manager broadcasts, hands
 * it to the playback service and redraws the RecyclerView. AudioServiceReceiver keeps the play,
 * pause and stop buttons, the title and the time label in step with playback. Bindings and
 * receivers exist only between onStart and onStop. Context-menu actions set sounds after
 * permission steps, share text, manage cached downloads and fetch track info for managed dialogs.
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
import android.media.AudioManager;
import android.text.format.DateUtils;

/**
 * The activity is its own click listener and the adapter's track-click and context-menu listener.
 * refreshList passes this to PlaylistAdapter as the context and as both listeners.
 */
public class Radio124545 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Used as a context-menu group id. onContextItemSelected switches on the group id and reads
     * the track position from the item id. Group ids 1 to 4 and 6 are named constants, and 11 to
     * 19 are literals, so every value must stay distinct.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Prefixed to the playlist file name, giving "Radio124545_playlist.json", and to the cache
     * file passed to the cache service, giving "Radio124545_cache.dat".
     */
    private static final String PLAYLIST_CACHE_PREFIX = "Radio124545_";

    private static boolean firstLaunch = true;

    /**
     * Used as the playlist name in both builders: expandPlaylist and the non-expandable branch of
     * onCreate.
     */
    protected static final String BITMAP_CACHE_DIR = "Radio124545/radio_playlist_60";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int themeColor;
    /**
     * Placeholder colour until applyThemeColor runs. onCreate calls applyThemeColor with -1 before
     * any swatch arrives, and the swatch call overwrites the value again.
     */
    private int toolbarColor = -536870913;
    private int themeColorAccent = -536870913;

    /**
     * Set only by audioConnection.onServiceConnected and cleared by onServiceDisconnected or
     * onStop; playTrack uses it to decide between binding again and only refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time while the first
     * connection is still pending. onStop resets it together with serviceBound so the next start
     * binds again.
     */
    private boolean bindRequested = false;
    /**
     * These three flags gate both the context-menu entry and the action in onContextItemSelected,
     * so a menu id arriving without its flag does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * True when the track arrays describe a playlist the manager can expand. It is saved in the
     * instance state, and onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed by whichever of onServiceConnected or refreshList first finds both the service and
     * a playlist.
     */
    private boolean autoPlay;
    /**
     * False after every onPause and true after onRetainCustomNonConfigurationInstance, so it is
     * true only while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;
    private boolean showShareAction = true;

    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built here carry player type
     * 3 regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private MenuItem refreshItem;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Whether the options menu keeps the refresh item; restored from the instance state or set
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressStartPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Carries a ringtone request across the permission and settings round trips. It holds 1, 2 or
     * 3 with the matching track position, and -1 in both fields means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the next blink tick makes the time label visible. It starts false, so the first tick
     * hides the label, the second shows it, and so on.
     */
    private boolean blinkState = false;
    /**
     * Each tick applies blinkState to the time label and then flips the flag, which makes the
     * label flash while playback is paused. stopBlinking restores VISIBLE, because the timer may
     * stop on a hidden phase.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Radio124545.this.currentTimeView != null) {
                Radio124545.this.currentTimeView.setVisibility(Radio124545.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Radio124545.this.blinkState = !Radio124545.this.blinkState;
            }
        }
    });

    /**
     * Registered in onStart with the local broadcast manager for the ringtone service's
     * RINGTONE_SET and ERROR actions, and unregistered in onStop.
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

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; the
            // result can still be null, which every step below checks.
            Radio124545.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio124545.this.serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service is already playing when the activity reattaches.
            Radio124545.this.updatePlaybackUi();
            if (Radio124545.this.audioService != null) {
                // If the service is paused on this screen's playlist, the blinking time label
                // resumes, matching the Paused branch of AudioServiceReceiver.
                if (Radio124545.this.isPlayingCurrentPlaylist()) {
                    if (Radio124545.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio124545.this.blinkTimer != null) {
                            Radio124545.this.blinkTimer.start();
                        }
                    }
                }
            }
            if ((Radio124545.this.playlist != null) && (Radio124545.this.audioService != null)) {
                Playlist newPlaylist = Radio124545.this.audioService.getPlaylist();
                PlaylistAdapter adapter;
                // Three cases. If the service holds a non-empty playlist that isSameAs ours, the
                // activity and adapter adopt the service's instance, which keeps its current index
                // and state. If that playlist is different, the service is left alone. If the
                // service holds no playlist or an empty one, it receives ours.
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (Radio124545.this.playlist.isSameAs(newPlaylist)) {
                        Radio124545.this.playlist = newPlaylist;
                        Radio124545.this.audioService.playerType = 3;
                        Radio124545.this.audioService.setAutoPlay(false);
                        adapter = (PlaylistAdapter) Radio124545.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio124545.this.audioService.setPlaylist(Radio124545.this.playlist);
                    Radio124545.this.audioService.playerType = 3;
                    Radio124545.this.audioService.setAutoPlay(false);
                }
                // Auto-play never interrupts the service. It fires only when playback is stopped,
                // or paused on another playlist. If the service is paused on this playlist,
                // canAutoPlay is false and reconnecting does not restart the track.
                boolean canAutoPlay = Radio124545.this.audioService.isStopped() || (Radio124545.this.audioService.isPaused() && !Radio124545.this.isPlayingCurrentPlaylist());
                // An explicit track index from the launch intent takes precedence over generic
                // auto-play. Both flags are cleared, and the early return skips the autoPlay
                // branch, so a later bind or refreshList cannot start playback again.
                if (Radio124545.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio124545.this.playTrack(Radio124545.this.autoPlayTrack);
                    Radio124545.this.autoPlayTrack = -1;
                    Radio124545.this.autoPlay = false;
                    return;
                }
                if (Radio124545.this.autoPlay) {
                    if (canAutoPlay) Radio124545.this.playTrack(0);
                    Radio124545.this.autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio124545.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The order matters here: the cache service switches to audio_cache.dat before it is
            // asked to load and delete the per-screen file Radio124545_cache.dat.
            Radio124545.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio124545.this.cacheBound = true;
            Radio124545.this.cacheService.switchToFile("audio_cache.dat");
            Radio124545.this.cacheService.requestLoadAndDelete(Radio124545.PLAYLIST_CACHE_PREFIX + "cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStart binds again, and drops cacheHelper.
            Radio124545.this.cacheBound = false;
            Radio124545.this.cacheHelper = null;
        }
    };
    /**
     * A running cache reconciliation, cancelled and dropped in onStop.
     */
    private Radio124545.CacheSyncTask cacheTask;

    private void setCurrentTime(String timeText) {
        // The label is looked up lazily, so the method works whenever the layout has the view; if
        // the view is missing, the text is silently skipped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) this.currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String titleText) {
        // statusText is stored before the view lookup, so the title survives recreation through
        // the saved state even when the view does not exist yet.
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) this.trackTitleView.setText(titleText);
    }

    private void showToast(String message) {
        // Null and empty messages are ignored. A single Toast is created on first use and reused,
        // so each new message replaces the text of that same toast.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time label once and reschedules itself every 1000 ms only while
     * the service reports isPlaying. The chain therefore ends on pause or stop. A position of -1
     * shows "0:00". onStop removes the callback from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio124545.this.audioService != null) {
                int seekSecs;
                if (Radio124545.this.progressBar != null) {
                    seekSecs = Radio124545.this.audioService.getPosition();
                    if (seekSecs != -1) {
                        Radio124545.this.progressBar.setProgress(seekSecs);
                        Radio124545.this.setCurrentTime(TimeFormatter.format(seekSecs));
                    } else {
                        Radio124545.this.progressBar.setProgress(seekSecs);
                        Radio124545.this.setCurrentTime("0:00");
                    }
                    if (Radio124545.this.audioService.isPlaying()) {
                        Radio124545.this.progressBar.postDelayed(Radio124545.this.progressUpdater, 1000L);
                    }
                } else {
                    seekSecs = Radio124545.this.audioService.getPosition();
                    if (seekSecs != -1) {
                        Radio124545.this.setCurrentTime(TimeFormatter.format(seekSecs));
                    } else {
                        Radio124545.this.setCurrentTime("0:00");
                    }
                    if (Radio124545.this.audioService.isPlaying()) {
                        Radio124545.this.currentTimeView.postDelayed(Radio124545.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and holds this screen's playlist, so playback
        // on another screen never drives these controls.
        if ((this.audioService == null) || (!isPlayingCurrentPlaylist())) {
            return;
        }
        if (this.audioService.hasTrack()) {
            // The title is fetched only when the cached view reference is null. playTrack and
            // onStop null that reference, which makes the next call refresh the title from the
            // service.
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int seekSecs = this.audioService.getPosition();
            String timeText = (seekSecs != -1) ? TimeFormatter.format(seekSecs) : "0:00";
            setCurrentTime(timeText);
            if (this.audioService.isPlaying()) {
                if (this.currentTimeView != null) {
                    // Removing any pending tick before posting keeps only one update chain alive;
                    // without it, each call would add another once-a-second chain.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }

        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this screen's playlist; in every other
        // case the play button is visible and pause is gone.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing when the time label was never found. Otherwise it stops the timer and
        // forces the label visible, because the last tick may have hidden it.
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Used for the Stopped state: the seek bar goes to 0 and the label to "0:00".
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Track to start automatically, or -1 for none. onCreate reads it from the AutoPlayTrack
     * launch extra on a fresh start only, and the consumer resets it to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * First moves the playlist cursor, then uses the adapter lookup as a bounds check: an index
     * without an item returns with only the cursor moved. With a service bound, it hands over the
     * playlist and starts the play action with the track index through startService, so playback
     * outlives the binding. Finally it binds if no connection exists yet, or refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem == null) return;
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True while the track info dialog is open. It is saved in the instance state, and onCreate
     * uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
     * the dialog is filled.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. fillTrackInfo sets them, onSaveInstanceState saves
     * them and onPrepareDialog displays them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GettingTrackInfo, so a recreated
     * activity knows a fetch was in progress; showTrackInfo and a cancel clear it.
     */
    AudioItem pendingItem;
    /**
     * Background fetch in progress, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;

    /**
     * Live-stream URL compared against in isNewHtml. A stream matching it gets empty info without
     * a network fetch. It is written only from the saved instance state and read from several
     * threads, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Managed dialog ids: 3 is the indeterminate progress dialog shown while fetching, 2 is the
     * dialog showing the results.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the share text fallback.
     */
    int appNameId = -1;

    private String getSoundTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their display labels; any other type throws, and
        // the callers in this class pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setItemAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order, and the first failure shows a long toast and returns: storage
        // must be mounted, a playlist must exist, the index must be valid and give an item, the
        // item must not be a live stream, and a ringtone additionally needs telephony. Only then
        // does SetRingtoneService get the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, for example
        // on a device without a radio, makes this false, which hides and blocks the ringtone
        // option.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneWithPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        // onRequestPermissionsResult passes pendingTrackIndex to setItemAsSound as the track index.
        pendingTrackIndex = trackPosition;
        // Without storage permission, the request is deferred in one of two ways. With a rationale
        // due, a confirm dialog asks first and its OK button issues the request with the stored
        // code. Otherwise the request goes out directly. Either way, onRequestPermissionsResult
        // finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires one listener to both buttons, so which
                                // tells them apart. Cancel, the negative button and any other
                                // value all clear the pending request so a stale one cannot fire
                                // later.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio124545.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio124545.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }
        // Permission is already held, so the request code maps straight to a type: 1 is ringtone,
        // 2 notification and 3 alarm. Any other code does nothing, and the pending fields are
        // cleared either way.
        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION_TO_SET_RINGTONE:
                setItemAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_FOR_PERMISSION_TO_SET_NOTIFICATION:
                setItemAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_FOR_PERMISSION_TO_SET_ALARM:
                setItemAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Android 6 and later need the user to grant write-settings in the system screen. The request
     * code and track are parked in the pending fields, and the settings screen is opened for
     * result 50. onActivityResult then re-checks the grant and continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects which app's write-settings toggle the
                                // system screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, REQUEST_CODE_FOR_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static final String REFRESH_PLAYLIST_ACTION = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.EXPAND";
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioHolder cacheHelper;
    /**
     * 1 to 3 serve both as runtime-permission request codes and as the key that
     * setRingtoneWithPermission maps to a ringtone type, so they must stay aligned with the
     * CONTEXT_MENU_SET_* groups only by meaning, not value. 50 identifies the settings-screen
     * result.
     */
    private static final int REQUEST_CODE_FOR_PERMISSION_TO_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_FOR_PERMISSION_TO_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_FOR_PERMISSION_TO_SET_ALARM = 3;
    private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Precedence: the activity's playlist, then the service's shuffle mode, and SEQUENTIAL
        // when neither exists.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist() {
        // Builds an empty playlist descriptor with the current shuffle mode and repeat OFF, and
        // publishes it through the manager's static setCurrentPlaylist before starting the
        // service. The intent carries the four resource-array ids and the JSON file name, with
        // SAVE_AFTER_EXPANDING so the expanded result is also written. The outcome comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent(REFRESH_PLAYLIST_ACTION, null, getApplicationContext(), Radio124545_PlaylistManager.class);
        Playlist.PlaylistExpander paramsBuilder = new Playlist.PlaylistExpander(this);
        paramsBuilder.name = BITMAP_CACHE_DIR;
        paramsBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        paramsBuilder.shuffleMode = getPlaylistMode();
        paramsBuilder.repeatMode = Playlist.RepeatMode.OFF;
        paramsBuilder.ownerClassName = getClass().getName();
        Radio124545_PlaylistManager.setCurrentPlaylist(paramsBuilder.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124545_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124545_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124545_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124545_track_types);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_PREFIX + "playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stays on until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Reads the first visible row stored by saveScrollPosition, with 0 when nothing was
            // saved.
            int firstVisibleItem = sharedPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, handled by installing and saving the playlist,
        // or PLAYLIST_NOT_LOADED, handled by expanding the resources.
        Intent intent = new Intent(RESTORE_PLAYLIST_ACTION, null, this, Radio124545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_PREFIX + "playlist.json");
        // maxAge is in milliseconds. onCreate passes one day, or 0 when track info is
        // being restored.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Radio124545_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_PREFIX + "playlist.json");
        // Publishes the playlist through the static holder before starting the save, the same
        // order expandPlaylist uses for its descriptor.
        Radio124545_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private static final String RESTORE_PLAYLIST_ACTION = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.action.SAVE";

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            if (Radio124545.PLAYLIST_LOADED.equals(actionName)) {
                boolean needToSetPlaylist = true;
                AudioService service = Radio124545.this.audioService;
                // Decided before this.playlist is replaced. It is false without a service, or when
                // the service holds a non-null playlist that is not the old one. If the service
                // holds no playlist, it is true.
                if ((service == null) || ((service.getPlaylist() != null) && (!service.getPlaylist().isSameAs(Radio124545.this.playlist)))) {
                    needToSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode is read while this.playlist is still the old list, so the user's
                // shuffle choice carries into the loaded playlist; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio124545.this.getPlaylistMode();
                Playlist newPlaylist = Radio124545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio124545.this.playlist = newPlaylist;
                    Radio124545.this.playlist.repeatMode = repeatMode;
                    Radio124545.this.playlist.shuffleMode = shuffleMode;
                    // The loaded list is synced to the service, shown, then written back to the
                    // JSON file.
                    Radio124545.this.syncServicePlaylist(Radio124545.this.playlist);
                    Radio124545.this.refreshList();
                    Radio124545.this.savePlaylist();
                    if (needToSetPlaylist) {
                        Radio124545.this.audioService.setPlaylist(Radio124545.this.playlist);
                        Radio124545.this.audioService.playerType = 3;
                    }
                    Radio124545.this.updatePlaybackUi();
                    if (Radio124545.this.audioService != null) {
                        if (Radio124545.this.isPlayingCurrentPlaylist()) {
                            if (Radio124545.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Radio124545.this.blinkTimer != null) {
                                    Radio124545.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if (Radio124545.PLAYLIST_NOT_LOADED.equals(actionName)) {
                // Nothing saved, or too old for the requested maxAge, so the playlist is rebuilt
                // from the resource arrays.
                Radio124545.this.expandPlaylist();
            } else if (Radio124545.PLAYLIST_EXPANDED.equals(actionName)) {
                boolean needToSetPlaylist = true;
                AudioService audioService = Radio124545.this.audioService;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(Radio124545.this.playlist)))) {
                    needToSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio124545.this.getPlaylistMode();
                Playlist newPlaylist = Radio124545_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio124545.this.playlist = newPlaylist;
                    Radio124545.this.playlist.repeatMode = repeatMode;
                    Radio124545.this.playlist.shuffleMode = shuffleMode;
                    // Same installation as the loaded case but without savePlaylist, because the
                    // expand request already asked the manager to save after expanding.
                    Radio124545.this.syncServicePlaylist(Radio124545.this.playlist);
                    Radio124545.this.refreshList();
                    if (needToSetPlaylist) {
                        Radio124545.this.audioService.setPlaylist(Radio124545.this.playlist);
                        Radio124545.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager published no playlist, so the refresh spinner never
                // stays on after an expansion finishes.
                Radio124545.this.stopRefreshAnimation();
            } else if (Radio124545.PLAYLIST_SAVED.equals(actionName)) {
            } else if (Radio124545.PLAYLIST_MANAGER_ERROR.equals(actionName)) {
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusText == null) return;
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by stopping the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign this.playlist before calling, so matches compares the service's
        // playlist with the new one. When they differ but isSameAs holds, the service's track is
        // carried over. The service's current index is kept if it still points at the service's
        // current item; otherwise the item is found by equality, then by URI. For example, if item
        // X moves from index 3 to 5, the new playlist gets index 5.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist is left untouched; the new list
                        // is not handed over.
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state onto the new list, so rows can show playing
                // or paused before any broadcast arrives.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void refreshList() {
        if (this.recyclerView == null) return;
        PlaylistAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once with the activity as context and both listeners; later
            // calls only swap the playlist so the RecyclerView keeps its adapter.
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio124545);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        // Mirrors the auto-play step in onServiceConnected, because either the playlist or the
        // service connection may arrive last. Playback starts only if the service is stopped, or
        // paused on another playlist. Both auto-play flags are cleared whenever the service and
        // the playlist are both present.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlay) return;
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlay = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private SharedPreferences getAudioPreferences() {
        // Preference file shared under a fixed name; setShuffleMode and setRepeatMode write
        // PLAYLIST_MODE and REPEAT_MODE there with a synchronous commit.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastPrompt) {
        // The activity's and the service's playlists can be different objects, so the mode is
        // written to both, then persisted; the toast appears only when a prompt is given.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastPrompt != null) && (toastPrompt.length() > 0)) {
            showToast(toastPrompt);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastPrompt) {
        // Repeat goes through the service's setter, then onto the activity's playlist, then into
        // the preferences.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastPrompt != null) && (toastPrompt.length() > 0)) {
            showToast(toastPrompt);
        }
    }

    /**
     * The gate used across the class: true only when both the service and a playlist exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        Playlist compare = this.audioService.getPlaylist();
        return this.playlist.isSameAs(compare);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isCachedFile(String filename) {
        // False for a missing cache service or an empty name. Otherwise it checks that the path
        // the cache service resolves for the name exists on disk.
        return (this.cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(this.cacheService.getFilePath(filename)).exists();
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            AudioService service;
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. Pause and stop only send actions. Previous and next go
            // through the service when it plays this playlist; otherwise they move the local
            // cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, OFF.
            switch (view.getId()) {
                case R.id.play:
                    service = this.audioService;
                    if (service != null) {
                        service.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent =
                                new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio124545");
                    }
                    break;

                case R.id.pause:
                    service = this.audioService;
                    if (service != null) {
                        Intent intent =
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    service = this.audioService;
                    if (service != null) {
                        Intent intent =
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent =
                                new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent =
                                new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Without a playlist the cycle starts from OFF, so the first tap sets
                    // ONE_TRACK on the service only.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124545");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry carries the row position as its item id and the action as its group id,
        // which is how onContextItemSelected routes it. Invalid positions get no menu.
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((this.canSetRingtone) && (hasPhoneService())) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotification) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarm) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare) {
            menu.add(CONTEXT_MENU_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache's items for a file that can be downloaded
        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
            if ((this.cacheService != null) && this.cacheService.isCached(audioItem.uri)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION_TO_SET_RINGTONE:
                // A grant requires a non-empty result whose first entry is granted; an empty array
                // from an interrupted request counts as denied. The pending request is cleared
                // after every result, including codes passed to the superclass.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_CODE_FOR_PERMISSION_TO_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_CODE_FOR_PERMISSION_TO_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user may return without toggling the setting, so canWriteSettings is checked again.
        // When the permission was granted and a request is parked, the flow continues with the
        // storage-permission step; otherwise the request is dropped. The superclass always sees
        // the result.
        if (requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        // The item id is the track position: every menu.add in onCreateItemContextMenu passes the
        // position as itemId. An id of -1 means no track is attached, so the base class handles
        // the item.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            // Storing pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // fetch, and an empty field just closes the progress dialog.
            case CONTEXT_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CONTEXT_MENU_SET_RINGTONE:
                // Each sound group first requires the write-settings grant, then goes through the
                // storage-permission step; both detours resume with the same code and position.
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_RINGTONE,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_RINGTONE,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:

                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_NOTIFICATION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_NOTIFICATION,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_ALARM,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_FOR_PERMISSION_TO_SET_ALARM,
                                trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE_TRACK:

                if (this.canShare) {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text is the item description wrapped in the listening_to
                            // string, sent as plain text through the system share chooser.
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download into the cache, then start playing the downloaded file.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Two PendingIntents with distinct codes from RequestCodes.next(). The
                        // outer one replays this track through AudioService's PLAY action with
                        // playlist id, manager prefix and title. The inner one, nested as an
                        // extra, reloads the playlist JSON. With flags 0, an equal intent under
                        // the same code would be reused, so the separate codes keep them apart.
                        int returnCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent sourceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                        sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124545_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio124545_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_PREFIX + "playlist.json");
                        sourceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, returnCode, sourceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise an
                            // intent starts the cache service with AUTOPLAY and the play
                            // PendingIntent to fire once the file is ready.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124545");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download into the cache.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Without a bound cache service the download goes through a service intent
                        // with AUTOPLAY false; otherwise the bound service is called directly.
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancel a download.
            case 13:
                // Cancelling needs the bound cache service; without one the selection does
                // nothing.
                if ((this.playlist != null) &&
                        (this.cacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play.
            case 14:
            case 15:
                // Groups 14 and 15 both start the selected row through playTrack.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124545");
                break;

            // Pause.
            case 16:
                if ((this.audioService != null) &&
                        (this.playlist != null)) {
                    Playlist currentPlaylist = this.audioService.getPlaylist();
                    // Pause acts only when the service plays this playlist and the selected row is
                    // its current track, so pausing another row does nothing.
                    boolean playingCurrentPlaylist = (this.playlist.isSameAs(currentPlaylist)) && (this.playlist.isCurrentIndex(trackIndex));
                    if (playingCurrentPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(service);
                    }
                }

                break;

            // Stop.
            case 17:
                if ((this.audioService != null) &&
                        (this.playlist != null)) {
                    Playlist currentPlaylist = this.audioService.getPlaylist();
                    // Stop has the same guard as pause: this playlist must be playing and the row
                    // must be the current track.
                    boolean playingCurrentPlaylist = (this.playlist.isSameAs(currentPlaylist)) && (this.playlist.isCurrentIndex(trackIndex));
                    if (playingCurrentPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(service);
                    }
                }

                break;

            // Reset the player and the cached progress of the track.
            case 18:
                if ((this.audioService != null) &&
                        (this.playlist != null)) {
                    boolean reloadAdapter = false;
                    Playlist currentPlaylist = this.audioService.getPlaylist();
                    // For the current track, playback stops and the stored progress is zeroed if
                    // the cache is bound. For another row, only the progress is zeroed, which
                    // needs the cache service. Rows are redrawn only if something changed.
                    boolean playingCurrentPlaylist = (this.playlist.isSameAs(currentPlaylist)) && (this.playlist.isCurrentIndex(trackIndex));
                    if (playingCurrentPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        reloadAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        reloadAdapter = true;
                    }
                    if (reloadAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the cached file.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is unbound,
                        // or the bound service's deleteFromCache otherwise.
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group matched above reports handled, even when its guard skipped the action.
        return true;
    }

    private String buildListeningText(AudioItem audioItem) {
        // Appends the known album, artist and year in brackets, comma-separated. For example,
        // title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A remote item
        // also gets a space and its URI. Without a title only the URI is used, or an empty string.
        // The result is always wrapped in the listening_to format.
        String listeningText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String trackTitle = audioItem.title;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean knowsAlbum = false;
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    knowsAlbum = true;
                }
                boolean knowsArtist = false;
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    knowsArtist = true;
                }
                boolean knowsYear = false;
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    knowsYear = true;
                }
                if ((knowsAlbum) || (knowsArtist) || (knowsYear)) {
                    trackTitle = trackTitle + " (";
                    if (knowsAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (knowsArtist) {
                            trackTitle = trackTitle + ", " + trackArtist;
                            if (knowsYear) trackTitle = trackTitle + ", " + trackYear;
                        } else if (knowsYear) trackTitle = trackTitle + ", " + trackYear;
                    } else if (knowsArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (knowsYear) trackTitle = trackTitle + ", " + trackYear;
                    } else if (knowsYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + audioItem.uri;
                }
                listeningText = trackTitle;
            } else {
                String fileName = audioItem.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no colour was extracted. Otherwise the background tints the music_controls bar,
        // and the accent is always passed on, -1 included.
        if (backgroundColor != -1) {
            this.themeColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.themeColor);
            }
        }
        applyThemeColor(accentColor);
    }

    private void applyThemeColor(int accentColor) {
        // With accent -1 the toolbar theme's primary colour is used, if the theme attribute
        // resolves; otherwise toolbarColor keeps its previous value. themeColorAccent is derived
        // from the same theme with toolbarColor passed in. SRC_IN keeps each icon's shape but
        // paints it entirely in toolbarColor.
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
        } else {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.toolbarColor = accentColor;
            }
        }
        this.themeColorAccent = this.toolbarColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.themeColorAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.toolbarColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the pending fields first means onSaveInstanceState no longer saves a fetch in
        // progress. The dialog work is posted to the main-thread handler, because fetch callbacks
        // may arrive on other threads.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    Radio124545.this.removeDialog(Radio124545.GETTING_TRACK_INFO_DIALOG);
                    Radio124545.this.fillTrackInfo(item, info);
                    Radio124545.this.trackInfoScrollY = 0;
                    Radio124545.this.showingTrackInfo = true;
                    Radio124545.this.showDialog(Radio124545.DIALOG_TRACK_INFO);
                    Radio124545.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastBlob;
        // Null info or the TrackInfo2.empty() sentinel leaves only the item's title. Otherwise a
        // song title is added after a blank line: "Station" and "Tune" give "Station", two line
        // separators, then "Tune". Five status lines give online state, listener counts, peak,
        // maximum and bitrate, with any non-zero status shown as online.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            shoutcastBlob = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastBlob = "";
        }
        this.trackInfoShoutcast = shoutcastBlob;
        // Artist, album and year are cleared on every fill, so their dialog sections are hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog, for example with back, cancels any running
                // fetch, clears the pending item and discards the dialog. With no task running,
                // the cancel leaves the managed dialog in place.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio124545.this.pendingTask != null) {
                            Radio124545.this.pendingTask.cancel(true);
                            Radio124545.this.pendingTask = null;
                            Radio124545.this.pendingItem = null;
                            Radio124545.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position; both buttons and cancel clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio124545.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio124545.this.showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    private boolean isNewHtml(String url) {
        // True unless the URL equals lastBadHtml; a null URL is never new.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs each time a managed dialog is shown, including after recreation.
        // The progress dialog picks a fetcher. A live stream with a new URL uses StreamInfoTask,
        // and a live stream matching lastBadHtml shows empty info at once. An asset uses
        // AssetInfoTask, and anything else uses RemoteInfoTask. Without a pending item the dialog
        // is just removed.
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            // The stream callback calls showTrackInfo directly, which posts to the
                            // handler itself; the other callback posts once more, so its result
                            // reaches the dialog after two handler turns.
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    Radio124545.this.showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(final TrackInfo2 info) {
                            Radio124545.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio124545.this.showTrackInfo(item, info);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "sounds" and "a.mp3" give "sounds/a.mp3". A null or empty folder
                            // uses the name alone.
                            String assetName = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio124545.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // No pending item, for example after recreation with no fetch saved, so the
                // progress dialog is removed on the next handler turn.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio124545.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;

            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while it is meant to be showing and its view
                // exists; break falls through to the shared filling code below.
                if ((this.showingTrackInfo) &&
                        (this.trackInfoView != null)) {
                    break;
                }
                return;

            default:
                return;
        }

        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // Each section below is shown, heading and divider included, only when its text is
            // non-empty; the title instead falls back to track_has_no_title.
            titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                    this.trackInfoTitle :
                    getString(R.string.track_has_no_title));
        }
        View artistTitle = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        boolean isEmpty = (this.trackInfoArtist == null) || (this.trackInfoArtist.length() == 0);
        if (!isEmpty) {
            if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTitle != null) artistTitle.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }
        View albumTitle = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        isEmpty = (this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() == 0);
        if (!isEmpty) {
            if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumTitle != null) albumTitle.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
        }
        View yearTitle = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        isEmpty = (this.trackInfoYear == null) || (this.trackInfoYear.length() == 0);
        if (!isEmpty) {
            if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearTitle != null) yearTitle.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
        }
        View shoutcastTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        isEmpty = (this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() == 0);
        if (!isEmpty) {
            if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        View descriptionTitle = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        isEmpty = (this.trackInfoDescription == null) || (this.trackInfoDescription.length() == 0);
        if (!isEmpty) {
            if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the new text is laid out; the offset is 0
                    // for a fresh fill and the saved value after recreation.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Radio124545.this.trackInfoScrollY);
                        }
                    });
                }
            }

        } else {
            if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Group ids for the sound and share entries, paired with CONTEXT_MENU_TRACK_INFO and the
     * literal cache groups 11 to 19.
     */
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    /**
     * Manager broadcast actions; onStart registers the playlist receiver with the same literal
     * strings, so both places must change together.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.ERROR";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only for expandable playlists. A spinner requested before the
        // menu existed starts now, through the pending flag.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void startRefreshAnimation() {
        // The item's action view becomes the refresh_action_view layout. Without the menu item
        // yet, the request is remembered for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_action_view);
            this.progressStartPending = false;
        } else
            this.progressStartPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.progressStartPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled at 0, so the superclass also sees them. Repeat items count
        // as handled only with a playlist.
        byte handled = 0;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList restores the same
                // rows when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124545");
                handled = 1;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                } else {
                    handled = 0;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.share:
                String shareText = "";
                // Text sources in order: the service's now-playing text, unless it equals
                // no_track, plus the URI of a remote current item; then the playlist's current
                // item; then the app name.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String trackName = this.audioService.getNowPlayingText();
                    if ((trackName != null) &&
                            (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = 1;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(service);
                }
                handled = 1;
                break;
        }
        return (handled != 0) || (super.onOptionsItemSelected(item));
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The first completely visible row, or 0 when none is fully visible, goes to the
            // activity's private preferences. With a playlist, its playback state and current
            // index are stored too, all in one synchronous commit.
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another screen's playback never touches these controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing counts as playing for the buttons; the title comes from the
                    // service and the time resets to "0:00".
                    case Preparing:
                        if (Radio124545.this.audioService != null) {
                            Radio124545.this.setTrackTitle(Radio124545.this.audioService.getNowPlayingText());
                        }
                        Radio124545.this.updatePlayPauseButtons(true);
                        Radio124545.this.stopBlinking();
                        if (Radio124545.this.progressBar != null) {
                            Radio124545.this.progressBar.setProgress(0);
                        }
                        Radio124545.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Radio124545.this.resetProgress();
                        Radio124545.this.updatePlayPauseButtons(false);
                        Radio124545.this.stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if ((Radio124545.this.statusText != null) && (!Radio124545.this.statusText.equals(Radio124545.this.getString(R.string.no_track)))) {
                            Radio124545.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second ticker for the new playback.
                        Radio124545.this.updatePlaybackUi();
                        Radio124545.this.updatePlayPauseButtons(true);
                        Radio124545.this.stopBlinking();
                        break;
                    case Paused:
                        Radio124545.this.updatePlayPauseButtons(false);
                        Radio124545.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play or pause indication
                // follows the service.
                RecyclerView.Adapter recyclerAdapter = Radio124545.this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio124545.this.progressBar != null) {
                    // Positions are seconds formatted by TimeFormatter, with 0 when the extra is
                    // missing.
                    int seekSecs = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio124545.this.progressBar.setProgress(seekSecs);
                    Radio124545.this.setCurrentTime(TimeFormatter.format(seekSecs));

                } else {
                    int seekSecs = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio124545.this.setCurrentTime(TimeFormatter.format(seekSecs));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text blanks the title unless it
                // already shows no_track. For example, text "Song" arriving while stopped with
                // title "Old" gives an empty title.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((Radio124545.this.audioService != null) &&
                        (Radio124545.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (Radio124545.this.statusText != null) && (!Radio124545.this.statusText.equals(getString(R.string.no_track)))) {
                    trackTitle = "";
                }
                Radio124545.this.setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title as it was.
                if (errorMessage != null) {
                    Radio124545.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124545_activity_title);
        // The controls stub is inflated with radio_controls. NO_ID keeps the inflated layout's own
        // id instead of the stub's, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null) {
            this.stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) this.appNameId = AppInfo.getAppNameId(this);
        boolean showTrackInfo = false;
        // Restores the fields saved in onSaveInstanceState under the same keys. A saved
        // pendingItem means a fetch was interrupted, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) showTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // With a saved state the auto-play index is ignored, so recreation never restarts a
            // track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlay = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is already loading, no second request is sent; its broadcast will
        // deliver the playlist. Otherwise an expandable list is loaded from its saved file, and a
        // fixed list is built from the resource arrays and shown at once.
        if (!Radio124545_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124545_track_types, R.array.Radio124545_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = (showTrackInfo) || (this.showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = BITMAP_CACHE_DIR;
                expander = expander.fromResources(this, R.array.Radio124545_track_files, R.array.Radio124545_track_titles, R.array.Radio124545_track_descriptions, R.array.Radio124545_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are still computed from the resource arrays. A
            // running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124545_track_types, R.array.Radio124545_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio124545_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // STREAM_MUSIC makes the volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch that would otherwise call back into a destroyed activity, drops
        // the service reference and stops the blink timer.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with its START action and player type 3. bindRequested
        // prevents a duplicate bind while the first is still connecting.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so they hear only broadcasts
        // from this process. They are created only when absent, and onStop unregisters and nulls
        // them.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124545.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Catches up the controls when the service connection already exists.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status from the manager triggers a new
        // expansion, and SAVED reloads from the file with a one-day limit; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124545_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when recreating for a configuration change, which is what
        // retainingInstance records.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate, including the spelling LastBad7Html. The
        // info dialog's scroll offset is read live from its view only while the dialog is showing.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class; audio_main must contain every view id looked up
        // here.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, off the
     * main thread. radio must be assigned before execute. For each item, the cached flag is fixed,
     * queued downloads start when online, and stale PLAYING or STREAMING states become STOPPED.
     * The current track takes the service's state. The result is a Boolean that reports any
     * change.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio124545 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean anyItemChanged = false;
            if ((currentPlaylist != null) && (this.radio.cacheService != null)) {
                boolean doDownload = NetworkState.isOnline();
                AudioItem currentTrackItem;
                if (this.radio.audioService != null) {
                    // Here isPlaying only means the service holds this playlist; when it does not,
                    // every item is compared against AudioItem.empty() instead of the service's
                    // current item.
                    boolean isPlaying = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    if (isPlaying) {
                        currentTrackItem = this.radio.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrackItem);
                            if (this.radio.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(fileName);
                                // An entry is cached only while its file exists. A DOWNLOADED entry
                                // becomes cached if the file is found, and is reset to NONE if not.
                                if (cacheItem.cached) {
                                    boolean foundCacheFile = this.radio.isCachedFile(cacheItem.fileName);
                                    if (!foundCacheFile) {
                                        this.radio.cacheService.setItemFlag(fileName, false);
                                        anyItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundCacheFile = this.radio.isCachedFile(cacheItem.fileName);
                                    if (foundCacheFile) {
                                        this.radio.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    anyItemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when NetworkState reports
                                // online; live and non-downloadable items are skipped.
                                if ((doDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        this.radio.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaying) || (!isCurrent)) {
                                        this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        anyItemChanged = true;
                                    }
                                }
                            }
                            if ((isPlaying) && (isCurrent)) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    anyItemChanged = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    anyItemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the cached flags and DOWNLOADED entries are
                    // reconciled against the files.
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (this.radio.cacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = this.radio.cacheService.getCacheItem(fileName);
                                boolean updated = false;
                                if (cacheItem.cached) {
                                    boolean foundCacheFile = this.radio.isCachedFile(cacheItem.fileName);
                                    if (!foundCacheFile) {
                                        this.radio.cacheService.setItemFlag(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundCacheFile = this.radio.isCachedFile(cacheItem.fileName);
                                    if (foundCacheFile) {
                                        this.radio.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        this.radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                if (updated) anyItemChanged = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.cacheService;
            }
            return anyItemChanged;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The Boolean from doInBackground decides whether rows are redrawn; a cancelled task
            // leaves the list alone.
            boolean hasChanges = ((Boolean) resultObject).booleanValue();
            if (!isCancelled())
                if ((hasChanges) &&
                        (this.radio.recyclerView != null)) {
                    RecyclerView.Adapter recyclerAdapter = this.radio.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            // An expandable playlist is written back on every stop unless the manager reports it
            // is saving.
            boolean managerBusy = Radio124545_PlaylistManager.isSaving(this);
            // The playlist is not saved while the manager is saving or expanding, so that work is
            // left alone.
            if (!managerBusy) {
                savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both services are unbound and their flags reset, so the next onStart binds again;
        // bindRequested is cleared only here.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stops the progress ticker on both views it may be posted to.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.progressBar != null) {
            this.progressBar.removeCallbacks(this.progressUpdater);
        }
        // Dropping the cached title view and seek bar makes the next start look them up again and
        // makes updatePlaybackUi refresh the title.
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshAnimation();
    }
}
