/*
 * Drives a station-list screen. It shows a Playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService as intents, and mirrors that service's state
 * through local broadcasts. onCreate either builds the list from resource arrays or asks
 * Radio124098_PlaylistManager to load or expand it; those results arrive through
 * PlaylistManagerReceiver and replace the playlist field. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop saves, unbinds and unregisters them,
 * so the two must stay paired. When the service connects, the two playlists are reconciled and a
 * pending auto-play may start.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener handed to PlaylistAdapter in updateTrackList, so every user action on the screen lands
 * in a method of this class.
 */
public class Radio124098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    // data
    int appNameResId = -1;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list. In onServiceConnected it may be swapped for the service's own
     * instance when both describe the same list, so index and state changes made by the service
     * show up here.
     */
    private Playlist playlist;
    private static boolean firstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. It is saved in
     * the bundle so the title survives recreation, and it is compared against the no_track string
     * before the title is blanked.
     */
    private String statusText;
    /**
     * Sound type 1, 2 or 3 waiting on a permission step, or -1 when nothing is pending. It is
     * recorded before any dialog or permission request so that onActivityResult and
     * onRequestPermissionsResult know what to finish. Every cancel, deny and completion path
     * resets it.
     */
    private int pendingSoundType = -1;
    /**
     * Row index paired with pendingSoundType; -1 when nothing is pending, and always set and
     * cleared together with it.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Default ARGB tint, overwritten by applyThemeColors from onCreate and from
     * onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set only when onToolbarSwatchReady receives a value other than -1; it then paints the
     * control tray background.
     */
    private int toolbarColor;

    //service stuff
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. It stops onStart from issuing a
     * second bind while the first connection has not yet arrived, because serviceBound is still
     * false until then.
     */
    private boolean bindRequested = false;
    /**
     * Together with the three flags below, this gates both the context-menu entries and their
     * handlers in onContextItemSelected. With these initial values only the share entry is
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it as an always-shown icon.
     */
    private boolean shareActionVisible = true;
    /**
     * Created with the activity, so posted runnables run on the main thread's queue. It is used to
     * delay dialog changes until after the current callback, such as onPrepareDialog, returns.
     */
    private final Handler handler = new Handler();
    /**
     * Reference taken from the binder. It is null until the first connection and is cleared in
     * onDestroy; many call sites test it before sending intents built from its action getters.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService. Its callback is where the activity's playlist and the service's
     * playlist are made to agree and where deferred auto-play actually starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder exposes the service through serviceRef; get() can yield null, which the
            // null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // Brings the title, time text and play/pause buttons up to date for the newly bound
            // service, and restarts the once-a-second progress updates if the service is playing.
            updatePlaybackUi();
            // A paused service that is playing this list resumes the blinking time display, the
            // same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // Reconciliation needs both sides. If the service already holds a non-empty list that
            // isSameAs this one, the service's instance is adopted so the current index and state
            // match what is playing. If the service holds no list, or an empty one, this list is
            // handed over instead. A non-empty, different list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Same value this class always puts in the PLAYER_TYPE extra and in
                        // playerType on every hand-off to the service.
                        audioService.playerType = 3;
                        // isCachingEnabled() is a constant false here, so auto-play is switched
                        // off in the service.
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Auto-play never interrupts playback that is running. If the service is stopped
                // it may play; if it is paused on another list it may play; if it is paused on
                // this list, or playing anything at all, it may not. For example, a service
                // playing a different station yields false.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !isPlayingCurrentPlaylist();
                // A track index from the launch intent takes priority over the generic first-track
                // auto-play. Both flags are cleared after one attempt whether or not playback
                // started, so later reconnections do not replay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        // Only the flag is cleared; audioService keeps its old reference until onDestroy, and
        // bindRequested stays set until onStop.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Tick action for the blink controller, started while the service is paused on this list. Each
     * tick flips blinkVisible, so the time text alternates between visible and invisible; the
     * controller decides the tick rate.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // The visibility is applied from the flag's old value and then flipped, so the
                // first tick after a start shows the state that blinkVisible held at that moment.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself 1000 ms later only while the service
     * reports playing, so the chain ends by itself on pause or stop. onStop removes it from both
     * views that may have queued it, and updatePlaybackUi removes it before posting to avoid two
     * chains.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none to report; the time then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                hasTimeDisplay();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * True when the resource arrays describe a list that the playlist manager service must expand.
     * It decides whether onCreate loads through the manager, whether onRestart re-checks it and
     * whether onStop saves it; it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    // Track Info
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio124098.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                    break;
            }
        }
    };
    /**
     * True on a fresh launch that did not come from the notification. It asks for the first track
     * to play once both the list and the service are ready, and is cleared after one attempt by
     * updateTrackList or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved only while the dialog shows and
     * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Fields the track-info dialog displays. They are saved in and restored from the bundle, so a
     * dialog re-shown after recreation can be filled without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is in progress; it is saved as a
     * Parcelable so that onCreate knows a fetch was interrupted. Cleared when results arrive, on
     * cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no info. isNewHtml compares against it, so
     * the same stream is not queried again; it is written from a task listener and kept across
     * recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Cancel path of the storage rationale dialog, which drops the pending sound request just as
     * the negative button does.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    };
    // Playlist Management
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item captured in onCreateOptionsMenu. It is null before the menu exists or when the
     * refresh entry was removed, in which case startRefreshSpinner records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner start that arrived before the menu existed; onCreateOptionsMenu honours it once
     * refreshMenuItem is set. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It is true only for expandable
     * playlists, and is saved in the bundle.
     */
    private boolean needRefresh;
    /**
     * These views are looked up lazily. onStop nulls seekBar and trackTitleView so that they are
     * found again from the current layout after the next start.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index requested by the launch intent, or -1 when there is none; it is read only when
     * there is no saved state, so rotation does not trigger it again.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioHolder cacheSession;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks make registration happen once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Connection for AudioCacheService. On connect it selects the "audio_cache.dat" file and then
     * asks the service to load and delete this activity's own cache file, in that order; on
     * disconnect the cache session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124098_cache.dat");
            isCachingEnabled();
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
            isCachingEnabled();
        }
    };

    /**
     * Mode precedence: the activity's playlist first, then the service's, then SEQUENTIAL. In
     * onCreate both are still null, so a list built there starts SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * The activity's list and the service's list can be distinct instances, so both are updated.
     * The mode name is then persisted under PLAYLIST_MODE with a synchronous commit. Menu callers
     * pass a null message and so stay silent, while the shuffle indicator passes a toast text.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Mirrors setPlaybackOrder, but the service is updated through its setter rather than by
     * writing to its playlist. The mode name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Label passed to Analytics.logEvent with each play and refresh event.
     */
    private static final String PLAYLIST_CONTENT_TAG = "Radio124098";
    /**
     * File the playlist manager loads from and saves to; it is also passed when the manager
     * rebuilds the list for cached playback.
     */
    private static final String PLAYLIST_FILENAME = "Radio124098_playlist.json";
    /**
     * Keys for the per-activity preferences written by saveListPosition.
     */
    private static final String LIST_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the saved-instance bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Extras read from the launch intent in onCreate.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Ids for the managed dialogs opened with showDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which serve
     * as storage-permission request codes for the sound types.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio124098_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Yields "radio_event": "Radio" lower-cased is "radio", and "_event" is appended.
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
    /**
     * The file is named after AudioActivity rather than this class, so the shuffle and repeat
     * choices are stored in that shared file.
     */
    private SharedPreferences getAudioPreferences() { return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE); }

    // Fixed feature switches of this player layout
    private static boolean hasSeekBar() { return false; }
    /**
     * Fixed answers for this layout. A seek bar is not expected, while the time and the title are
     * shown.
     */
    private static boolean hasTimeDisplay() { return true; }
    private static boolean hasTrackTitle() { return true; }
    /**
     * Being false, every setAutoPlay(isCachingEnabled()) call in this class passes false.
     */
    private static boolean isCachingEnabled() { return false; }
    /**
     * Applied to each list the playlist manager delivers, replacing its repeat mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() { return Playlist.RepeatMode.OFF; }

    /**
     * Sound files can be set only when external storage reports MEDIA_MOUNTED; any other state
     * blocks setItemAsSound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than NONE. A
     * device without a phone radio therefore returns false, which hides the ringtone entry and
     * blocks ringtone setting.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gate for most playback actions and for every AudioServiceReceiver broadcast. It is true only
     * when the service's list isSameAs the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type; its outcome comes
     * back as broadcasts to SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int soundType) {
        boolean localFile = isExternalStorageMounted();
        if (!localFile) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range position gives a null item and the could-not-get-item toast rather
            // than an exception.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only ringtones are refused on devices without a phone radio; notification
                    // and alarm sounds go ahead.
                    if (!isCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant checked with
     * Settings.System.canWrite; on older releases the install-time permission is enough, so it
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First permission step for sound setting. The pending type and row are stored before the
     * dialog shows. OK opens the system write-settings screen with request code 50, and
     * onActivityResult resumes from there; the negative button and cancel both drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app's package rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // soundType: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as the permission request code)
    private void setSoundWithPermission(int soundType, int position) {
        // Recorded before the checks because the rationale dialog and permission request finish
        // asynchronously and read these fields later.
        pendingSoundType = soundType;
        pendingItemIndex = position;
        // Without storage permission, the rationale dialog is shown when the platform asks for
        // one; otherwise the permission is requested directly with soundType as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // With permission already granted the sound is set at once and the pending state is
            // cleared. A soundType outside 1 to 3 sets nothing but still clears it.
            switch (soundType) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit is passed
     * through; the outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.action.LOAD", null,
                this, Radio124098_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // init ui stuff
        setToolbarTitle(R.string.Radio124098_activity_title);
        // Replaces the controls stub with the radio_controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep its own id; if inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            int layoutId = -1;
            stub.setInflatedId(layoutId);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once here; updatePlayPauseButtons repeats the lookup if they are
        // still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameId(this);
        boolean gettingTrackInfo = false;
        // State restored after recreation. gettingTrackInfo becomes true if the info dialog was
        // showing or a lookup was interrupted, and that changes the age limit passed to the
        // playlist load below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString(LAST_BAD_HTML);
            pendingItem = savedState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATUS_TEXT);
            // Goes through setTrackTitle so both statusText and the title view receive the
            // restored text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // Read only on a fresh create, so a rotation does not start the requested track again.
            autoPlayTrack = savedState == null ? launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // A launch from the playback notification does not auto-play, so reopening the screen
        // leaves the service's current playback alone.
        autoPlayPending = savedState == null && !fromNotification;
        // Load the source data and layout...
        if (Radio124098_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124098_track_types, R.array.Radio124098_track_files);
                needRefresh = playlistExpandable;
            }
            // Note: this won't actually start the spinner if onCreateOptionsMenu hasn't been called
            if (Radio124098_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        } else {
            // When no load is running, expandable lists go through the manager service, while
            // other lists are built here directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124098_track_types, R.array.Radio124098_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Refresh expandable playlists every day (using a 1-day interval)
                final int PLAYLIST_REFRESH_FREQUENCY = 1000 * 60 * 60 * 24;
                // Normally the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
                // When the info dialog was showing or a lookup was pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo
                        ? PLAYLIST_REFRESH_FREQUENCY : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Builds the list in place from the file, title, description and type arrays. The
                // shuffle mode is SEQUENTIAL here because both playlist and audioService are still
                // null in onCreate.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124098/radio_playlist_19";
                expander = expander.fromResources(this, R.array.Radio124098_track_files, R.array.Radio124098_track_titles, R.array.Radio124098_track_descriptions, R.array.Radio124098_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Creates the adapter and restores the scroll position. Auto-play cannot happen
                // here because the service is bound only in onStart, so it is left to
                // onServiceConnected.
                updateTrackList();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves the track-info, title and refresh state. The Activity re-shows managed dialogs after
     * recreation and calls onPrepareDialog again, which reads these fields.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An unfinished lookup is saved so the progress dialog's prepare step can start it again
        // after recreation.
        if (pendingItem != null) bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        bundle.putString(LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Empty on purpose, so leaving via Home does nothing beyond the default.
     */
    @Override protected void onUserLeaveHint() {}

    /**
     * Returning to a stopped screen re-checks an expandable playlist. EXPANDED triggers another
     * expansion, and SAVED triggers a load that accepts files up to a day old
     * (DateUtils.DAY_IN_MILLIS); other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio124098_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Returns from the write-settings screen. If writing is now allowed and a request is pending,
     * it continues to the storage-permission step; otherwise the pending request is dropped. Other
     * request codes pass straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed as request codes. An empty result array, as
     * when the request is interrupted, sets nothing; the pending fields are cleared on every path,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Pins the share action when enabled, and keeps or removes the refresh entry depending on
     * needRefresh. A spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument form belongs to MivorioActivity, which receives the inflater already
        // used here.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * didItem decides whether the item is consumed or passed to super. Shuffle items apply the
     * mode but leave didItem false, so super still sees them. The repeat items act only when a
     * playlist exists; without one they also fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean didItem = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                if (!didItem) setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                if (!didItem) setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    didItem = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    didItem = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    didItem = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            // Answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didItem = true;
                break;
            // Saves the scroll position first so the expanded list can scroll back to it, then
            // starts expansion, which also shows the spinner.
            case R.id.refresh:
                didItem = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", PLAYLIST_CONTENT_TAG);
                break;
            case R.id.stop:
                didItem = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // With a service track, the text is listening_to applied to the now-playing text
            // (skipped when that text is empty or equals no_track), followed by a space and the
            // uri for remote items. Without one, the playlist's current item is described. If the
            // text is still empty, the app name is used.
            case R.id.share:
                didItem = true;
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) title = describeTrack(playlist.getCurrentItem());
                }
                String shareTitle = title;
                if (shareTitle.length() == 0) {
                    String description = AppInfo.getAppName(this, appNameResId);
                    shareTitle = getString(R.string.listening_to, description);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sendIntent);
                break;
        }
        // Consumed items return true; everything else goes to super, including the shuffle items.
        return didItem ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override public void onBackPressed() { super.onBackPressed(); }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so it is built
     * afresh next time and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pendingDialog = new ProgressDialog(this);
                pendingDialog.setMessage(getString(R.string.getting_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = pendingDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and after recreation. The info case fills five sections, hiding the
     * heading, rule and text of each empty one; the progress case starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title is replaced by the track_has_no_title text instead of
                    // being hidden, unlike the other sections.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the newly set
                        // description text; scrolling earlier would be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Starts the lookup for the item chosen in the context menu or restored from the
                // bundle. With no item, the dialog is removed in a posted runnable rather than
                // from inside this prepare callback.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    return;
                }
                // A live stream is queried for its status only if it is not the stream that last
                // returned no info; otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoTask.Listener streamListener = new StreamListener(item);
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener soundListener = new SoundListener(item);
                    // Bundled assets are read through a file descriptor. The playlist folder is
                    // prepended when it is non-empty, so folder "f" and uri "x.ogg" open
                    // "f/x.ogg".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(soundListener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            AssetManager am = getAssets();
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath)) {
                                fileName = basePath + "/" + fileName;
                            }
                            AssetFileDescriptor afd = am.openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read from their uri
                        // by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(soundListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks a configuration-change teardown; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with the START action and player type. BIND_AUTO_CREATE creates the
     * service if it is not running. Receivers are registered only when their fields are null,
     * which onStop guarantees for the next start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Rebinds the cache service whenever no connection is established yet.
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for AudioService callbacks
        if (audioReceiver == null) {
            // Playback broadcasts from AudioService, all delivered to AudioServiceReceiver, which
            // ignores them unless the service plays this list.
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
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Outcomes of the load, expand and save requests sent to the playlist manager service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once; the connection callback refreshes them again when the
        // service arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current index each time the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving, so two saves of the same file do
        // not overlap.
        if (playlistExpandable && !Radio124098_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Both views may hold the progress chain depending on which branch queued it, so callbacks
        // are removed from both.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        // Cached views are dropped so they are looked up again after restart; clearing
        // trackTitleView also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a deferred spinner request does not survive the
        // stop.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour, leaving the tray unpainted; the accent value still goes to
        // applyThemeColors, where -1 triggers the theme lookup.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout tray = (LinearLayout) findViewById(R.id.music_controls);
            if (tray != null) tray.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup so its result does not arrive after the activity is gone; blinking
        // stops and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // When the service is playing this list, previous and next go to the service.
            // Otherwise only the local selection moves, and the rows are redrawn to show it; with
            // no list a toast explains why nothing happened.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Hands this list to the service and plays from its current index, or 0 without a
            // list. The analytics event is logged only when the service is bound.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", PLAYLIST_CONTENT_TAG);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            case R.id.indicator_shuffle:
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode reads as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", PLAYLIST_CONTENT_TAG);
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row, which
     * onContextItemSelected decodes. Entries appear only for a valid row; the track-info entry
     * needs a non-null item.
     */
    @Override // ItemContextListener
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularNetwork()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            // The offline cache for a file that can be downloaded (groups 19 and 12)
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A downloadable non-stream item offers delete (group 19) when the bound cache
                // service reports it cached, and otherwise download (group 12), including when the
                // cache service is not bound.
                if (cacheService != null && cacheService.isCached(item.uri)) menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index; -1 means no row and is passed to super.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // The sound groups pass the write-settings check first, then storage permission, and
            // only when their feature flag is on.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(1, index);
                    else requestWriteSettingsPermission(1, index);
                }
                break;
            case 2: // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(2, index);
                    else requestWriteSettingsPermission(2, index);
                }
                break;
            case 3: // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) setSoundWithPermission(3, index);
                    else requestWriteSettingsPermission(3, index);
                }
                break;
            // Shares a description of the chosen row, falling back to the app name when the
            // description is empty.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = describeTrack(audioItem);
                            if (title.length() == 0) {
                                String description = AppInfo.getAppName(this, appNameResId);
                                title = getString(R.string.listening_to, description);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // Opens the progress dialog, whose prepare step starts the lookup for this item.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Plays a track once the cache has downloaded it. The play intent carries index,
            // player type, playlist id, manager prefix and title, plus a pending intent that
            // reloads the playlist file. Separate RequestCodes.next() values keep the two
            // PendingIntents from being treated as the same one and overwriting each other.
            case 11: // Play In Service (and Cache)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist owningList = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (owningList != null) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", owningList.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124098_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", itemTitle);
                        }
                        Intent serviceIntent = Radio124098_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null) {
                            // Uses the bound cache service when available, otherwise starts it
                            // with a DOWNLOAD intent carrying the play pending intent as the
                            // autoplay action.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", PLAYLIST_CONTENT_TAG);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, directly through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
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
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel Caching
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14: // Play In Service
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", PLAYLIST_CONTENT_TAG);
                break;
            // Pause and stop act only on the row the service is currently playing from this list,
            // so choosing them on another row does nothing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // Resets the stored progress to 0. The row that is playing is stopped first. The rows
            // are redrawn only if something changed, which for other rows requires the bound cache
            // service.
            case 18: // Reset Progress
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete From Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds share text from an item. Title "T" with album "A" and year "Y" gives "T (A, Y)", and
     * a remote item appends a space and its uri. Without a title the uri alone is used. The result
     * is always wrapped in the listening_to text, even for a null item.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String fullTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    fullTitle += " (";
                    if (hasAlbum) { fullTitle += album; if (hasArtist) fullTitle += ", " + artist; if (hasYear) fullTitle += ", " + year; }
                    else if (hasArtist) { fullTitle += artist; if (hasYear) fullTitle += ", " + year; }
                    else if (hasYear) { fullTitle += year; }
                    fullTitle += ")";
                }
                if (item.isRemote()) { fullTitle += fullTitle.length() > 0 ? " " : ""; fullTitle += item.uri; }
                description = fullTitle;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) description = item.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    private class StreamListener implements TrackInfoTask.Listener {
        private AudioItem item;
        StreamListener(AudioItem item) { this.item = item; }
        @Override
        public void onResult(TrackInfo2 info) {
            // A null result records the stream so isNewHtml skips it next time, and the dialog
            // opens with empty info instead.
            if (info == null) {
                lastBadHtml = item.uri;
                info = TrackInfo2.empty();
            }
            showTrackInfo(item, info);
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread. A non-empty
     * result adds the song title below the item title after two line separators and builds a
     * status block. Artist, album and year are cleared so those sections hide, and the scroll
     * resets to 0.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Compared by reference with TrackInfo2.empty(); a null result also takes the
                    // title-only branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // One line per value: online or offline (status other than 0 means
                        // online), current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons; each caller's listener tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once and reused, so rapid toggles update one toast.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passes results on unchanged; showTrackInfo handles a null result through its title-only
     * branch.
     */
    private class SoundListener implements TrackInfoTask.Listener {
        private AudioItem item;
        SoundListener(AudioItem item) { this.item = item; }
        @Override
        public void onResult(TrackInfo2 info) {
            showTrackInfo(item, info);
        }
    }

    private void updateTrackList() {
        if (recyclerView == null) return;
        // The adapter is created once and given the list afterwards, so the scroll state and
        // listeners persist across reloads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124098);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // The same auto-play rule as onServiceConnected, run when the list arrives after the
        // service. Without a bound service both flags stay set so the connection callback can act
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracklist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracklist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameTracklist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracklist) {
                    playTrack(0);
                }
            } else {
                // With no auto-play requested there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean isNewHtml(String url) {
        // A null uri counts as not new, so no stream lookup starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setTimeText(String text) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so it is saved in the bundle and
        // can be shown later.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely, so the controls reflect only
            // playback of this list.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shows, blinking stops and the time resets.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop nulls it. The title is
                    // blanked unless it already holds the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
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
                    // updatePlaybackUi restarts the once-a-second progress chain.
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Rows are redrawn after any state change so the row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    hasTimeDisplay();
                    // Without a seek bar only the time text follows the position; a missing extra
                    // reads as 0 and shows 0:00.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitle();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving after a stop is blanked
                // unless the title already shows no_track, so a late update cannot bring back a
                // stopped track's name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't display new text if we've been stopped already
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a missing message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    private void applyThemeColors(int color) {
        // With -1 the colour comes from the toolbar theme's primary colour; if no theme is found,
        // accentColor keeps its earlier value. tintColor is derived from the accent through the
        // same theme.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getPrimaryColor(themedContext);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            tintColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN and the title and time texts take the
        // accent colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row, the playback state and the current index in the
            // per-activity preferences with a synchronous commit.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; position 0 is saved instead.
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void playTrack(int position) {
        // The index is set locally first so the row shows as current even if no service is bound
        // yet.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Playing needs an item from the adapter and a service reference. Clearing trackTitleView
        // makes updatePlaybackUi write the new now-playing text. If the service is not bound, the
        // same play intent is used to bind, and the connection callback refreshes the controls.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this list. The title is refreshed only when no title
        // view is cached. The progress chain is removed before it is posted, so repeated calls
        // keep a single chain.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) setTimeText(TimeFormatter.format(currentPosition));
                else setTimeText("0:00");
                if (audioService.isPlaying()) if (timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only while playing this list.
        boolean loadedAndPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (loadedAndPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (loadedAndPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.action.SAVE", null,
                this, Radio124098_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through the manager's static field before the SAVE intent
        // starts, so the service finds it when the intent is handled.
        Radio124098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // Without a menu item the request is deferred through startProgressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124098_PlaylistManager.class);
        // Only name, source, modes and owner are set here; the item arrays go to the service as
        // resource ids to expand, and the result is saved afterwards because SAVE_AFTER_EXPANDING
        // is true. PLAYLIST_EXPANDED then delivers the list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124098/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio124098_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124098_track_files);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124098_track_titles);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124098_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124098_track_types);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    // Hands the new playlist to the service, carrying over the service's current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list that neither matches the old list nor isSameAs the new one,
        // the service is left alone. Otherwise its current track is carried over: its own index is
        // trusted when it points at the playing item, and failing that the playing item is found
        // in the new list by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceTracklist = audioService.getPlaylist();
            if (serviceTracklist != null) {
                Playlist.prepare();
                if (!serviceTracklist.matches(playlist)) {
                    if (!serviceTracklist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceItemIndex = serviceTracklist.getCurrentIndex();
                    if (serviceItemIndex == -1 || !AudioItem.areSame(serviceTracklist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceItemIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (serviceItemIndex == -1) serviceItemIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceItemIndex)) {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // The new list takes the service's playback state, and then the service is given
                // the new list; a service without a list simply receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it is true when the service has no
                // list or plays the old one. The shuffle mode is read before replacement for the
                // same reason, keeping the user's choice.
                boolean switchPlaylists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist playlistFromManager = Radio124098_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // Saves the loaded list back through the manager after syncing it with the
                    // service.
                    savePlaylist();
                    if (switchPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchPlaylists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist playlistFromManager = Radio124098_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Expansion has already saved the list, so only the service sync and the
                    // display happen here, and the spinner stops.
                    updateTrackList();
                    if (switchPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124098.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorTypeString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (errorTypeString != null) {
                    // Enum.valueOf throws on an unknown status name; only expansion errors stop
                    // the spinner.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(errorTypeString);
                    switch (errorType) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's player, off the
     * main thread. It returns whether any row changed, and onPostExecute redraws the rows on the
     * main thread unless the task was cancelled. The loops check isCancelled between items, so the
     * cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... voids) {
            boolean needUiUpdate = false;
            if (playlist != null && cacheService != null) {
                boolean online = NetworkState.isOnline();
                if (audioService != null) {
                    boolean playingCurrentTracklist = playlist.isSameAs(audioService.getPlaylist());
                    // Every later use pairs isLiveAudioItem with playingCurrentTracklist, so while
                    // the service plays another list no row is treated as live.
                    AudioItem livePlayerItem = playingCurrentTracklist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String pathName = item.uri;
                        boolean isLiveAudioItem = item.isSameAs(livePlayerItem);
                        CacheItem cacheItem;
                        CacheItem.CacheState state;
                        boolean cachingAllowed;
                        // Check cache status
                        if (cacheService.isDownloaded(pathName)) {
                            cacheItem = cacheService.getCacheItem(pathName);
                            // Sync flag with status
                            if (cacheItem.cached) {
                                // A record marked cached whose file name is empty or whose file no
                                // longer exists loses the cached flag.
                                cachingAllowed = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                // A cached flag without an existing file is cleared so the row is
                                // not shown as cached.
                                if (!cachingAllowed) {
                                    cacheService.setItemFlag(pathName, false);
                                    needUiUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record gains the cached flag when its file exists;
                                // otherwise it is set back to NONE.
                                cachingAllowed = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (cachingAllowed) {
                                    cacheService.setItemFlag(pathName, true);
                                } else {
                                    // A downloaded file that is missing is set back to NONE, so it
                                    // can be downloaded again.
                                    cacheService.setItemStatus(pathName, CacheItem.CacheState.NONE);
                                }
                                needUiUpdate = true;
                            }
                            state = cacheItem.state;
                            // Queued items start downloading only when online and when they are
                            // downloadable non-streams. A PLAYING or STREAMING record for any item
                            // other than the live one is set to STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentTracklist || !isLiveAudioItem) {
                                        cacheService.setItemStatus(pathName, CacheItem.CacheState.STOPPED);
                                        needUiUpdate = true;
                                    }
                                }
                            }
                        }
                        // The live item's record follows the service, STREAMING or PLAYING while
                        // playing and PAUSED while paused, whether or not the file is downloaded.
                        if (playingCurrentTracklist && isLiveAudioItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(pathName, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(pathName, CacheItem.CacheState.PLAYING);
                                }
                                needUiUpdate = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(pathName, CacheItem.CacheState.PAUSED);
                                needUiUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service reference only the cached flag and the file-existence
                    // checks are applied.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String pathName = item.uri;
                        CacheItem cacheItem;
                        boolean cachingAllowed;
                        // Check cache status
                        if (cacheService.isDownloaded(pathName)) {
                            cacheItem = cacheService.getCacheItem(pathName);
                            // Sync flag with status
                            if (cacheItem.cached) {
                                cachingAllowed = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!cachingAllowed) {
                                    cacheService.setItemFlag(pathName, false);
                                    needUiUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cachingAllowed = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                if (cachingAllowed) {
                                    cacheService.setItemFlag(pathName, true);
                                } else {
                                    cacheService.setItemStatus(pathName, CacheItem.CacheState.NONE);
                                }
                                needUiUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return needUiUpdate;
        }
        protected void onCancelled() {
        }
        protected void onPostExecute(Boolean result) {
            // Redraws only when a change was reported and the task was not cancelled.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
