/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService for offline downloads. The playlist is built directly from
 * resource arrays, or, when it is expandable, requested from Radio130596_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; that receiver installs the
 * playlist in the adapter and reconciles it with the service's. onStart binds both services and
 * registers the local receivers, and onStop saves, unbinds and unregisters them, so service
 * references are only usable between those two calls. Playback commands go to the service as
 * intents, and its state broadcasts come back to AudioServiceReceiver, which updates the buttons,
 * the time text and the paused-state blinking. Ringtone, notification and alarm actions pass
 * through a write-settings step and then a storage permission step before a track is handed to
 * SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons and receives the adapter's
 * row-tap and row-context-menu callbacks. It keeps a local Playlist and compares it with the
 * service's playlist through isSameAs to decide whether service state and broadcasts apply to this
 * screen.
 */
public class Radio130596 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Context menu group ids. Each menu entry's item id is the playlist position of its row, and
     * the group id selects the action in onContextItemSelected. The ringtone, notification and
     * alarm groups are also passed as permission request codes, so onRequestPermissionsResult can
     * tell which sound type was asked for; any other request code goes to the superclass.
     */
    private static final int ContextMenuGroups_Ringtone = 1;
    private static final int ContextMenuGroups_Notification = 2;
    private static final int ContextMenuGroups_Alarm = 3;
    private static final int ContextMenuGroups_Share = 4;
    private static final int ContextMenuGroups_TrackInfo = 6;
    private static final int ContextMenuGroups_CachePlay = 11;
    private static final int ContextMenuGroups_CacheDownload = 12;
    private static final int ContextMenuGroups_CacheCancel = 13;
    private static final int ContextMenuGroups_PlayTrack = 14;
    private static final int ContextMenuGroups_CacheStream = 15;
    private static final int ContextMenuGroups_PauseTrack = 16;
    private static final int ContextMenuGroups_StopTrack = 17;
    private static final int ContextMenuGroups_DeleteFromCache = 18;
    private static final int ContextMenuGroups_CacheDelete = 19;
    /**
     * Managed dialog ids, used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DialogId_TrackInfo = 2;
    private static final int DialogId_GettingTrackInfo = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue the pending sound action.
     */
    private static final int Request_WriteSettings = 50;
    /**
     * Player type stored in audioService.playerType and sent as the PLAYER_TYPE extra on play and
     * start intents.
     */
    private static final int PlayerType_Player = 3;
    /**
     * Maximum age passed with playlist load requests: 24 h × 60 min × 60 s × 1000 ms = 86,400,000
     * ms.
     */
    private static final long DAY_MILLIS = 86400000L;

    private static boolean useDefaults = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Built in the constructor; refreshes the seek bar and time text once a second while the
     * service reports it is playing.
     */
    private Runnable progressUpdater;
    /**
     * True only on a fresh launch not opened from a notification; consumed at most once, either
     * when the service connects or when refreshAdapter runs with a bound service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appNameResId;
    /**
     * Sound action waiting for a permission grant: the menu group and the playlist position. A
     * value of -1 in either means nothing is pending, and every permission path resets both to -1
     * when it finishes or is declined.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionItem;
    /**
     * Single Toast reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop buttons and the text views, resolved in applyThemeColor.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Feature switches fixed in the constructor; they decide which context menu entries and
     * options menu items exist.
     */
    private boolean shareEnabled;
    private boolean shareAllowed;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. It takes precedence over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist is built by the playlist manager service rather than read straight
     * from resources; restored from saved state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only while the options menu exists and refresh is available; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; removed from the menu when false.
     */
    private boolean refreshAvailable;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private TextView trackTitleView;
    /**
     * True while the track-info dialog is open; the OK button and cancel clear it. Saved with the
     * trackInfo fields below so the dialog shows the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Metadata lookup currently running for the track-info dialog; cancelled in onDestroy and when
     * the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; a live stream whose URL equals it skips the stream lookup and
     * shows empty info. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart registers
     * only null ones and onStop unregisters and nulls them, so registration is never doubled.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected; while it is null the cache actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Last text put in the track title view; saved and restored so the title survives recreation,
     * and compared with the "no track" string in the stopped state.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * serviceBinding is set when bindService is called, before onServiceConnected runs, so onStart
     * does not issue a second bind while one is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection audioServiceConnection;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheServiceConnection;

    /**
     * Track whose info is being fetched. It is parcelled into saved state so that after recreation
     * onCreate treats the fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Drives the paused-state blink of the current time; its tick flips the time view between
     * visible and invisible.
     */
    private BlinkController blinkHandler;
    private boolean blinkVisible;
    /**
     * Background cache reconciliation task; cancelled in onStop.
     */
    private Radio130596.CacheSyncTask cacheSyncTask;
    private int displayRotation;
    private int toolbarColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoReceiverTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130596_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared helper with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs before onCreate, so no views exist yet; the callbacks created here find their views
     * lazily and check for null.
     */
    public Radio130596() {
        // Each run reads the service position; -1 means no position, which is shown as 0:00. It
        // re-posts itself 1000 ms later only while the service is playing, so the loop ends on its
        // own on pause or stop. updatePlaybackUi removes pending callbacks before posting, which
        // keeps a single chain running.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // The next tick is posted on whichever view exists; onStop removes
                        // callbacks from both the seek bar and the time view so neither chain
                        // outlives the screen.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
        autoPlayOnStart = false;
        appNameResId = -1;
        shareEnabled = true;
        shareAllowed = true;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        autoPlayTrackIndex = -1;
        refreshSpinning = false;
        refreshAvailable = false;
        playlistExpandable = false;
        audioServiceReceiver = null;
        setRingtoneReceiver = null;
        playlistManagerReceiver = null;
        audioCacheService = null;
        audioService = null;
        trackTitleView = null;
        playlist = null;
        serviceBound = false;
        serviceBinding = false;
        audioCacheBound = false;
        // Runs when the audio service binding completes. It reconciles the local and service
        // playlists and then decides whether to auto-start a track.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; the result is checked for null
                // before it is used below.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();

                if (audioService != null) {
                    // If the service is paused on this screen's playlist, blinking resumes so the
                    // paused state stays visible after rebinding.
                    if (isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                // When the service already holds a non-empty playlist that is the same as ours,
                // the service's instance is adopted so its current index and state show here. When
                // the service holds none or an empty one, ours is pushed to it. A different,
                // non-empty playlist is left alone so that other playback keeps going.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (playlist.isSameAs(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.playerType = PlayerType_Player;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Player;
                        audioService.setAutoPlay(false);
                    }
                    // A start is allowed when the service is stopped, or paused on another
                    // playlist. Example: paused on ours gives isPaused true and
                    // isCurrentPlaylistPlaying true, so mayStart is false and reopening the screen
                    // does not restart the paused station.
                    boolean mayStart = audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylistPlaying());
                    // An explicit track index wins over autoPlayOnStart. Both flags are cleared
                    // whether or not a start was allowed, so auto-play is attempted at most once
                    // per launch.
                    if (autoPlayTrackIndex >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Binding for the cache service. On connect it switches the service to the shared cache
        // file first and only then passes this screen's own cache file name.
        audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                audioCacheBound = true;
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.requestLoadAndDelete("Radio130596_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioCacheBound = false;
                trackInfoReceiverTask = null;
            }
        };
        // Blink tick: the visibility applied is the current blinkVisible value, which is then
        // inverted. Since blinkVisible starts false, the first tick hides the time and the next
        // shows it.
        blinkHandler = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = ! blinkVisible;
                }
            }
        });
        blinkVisible = false;
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
        toast = null;
        // marks a color that has not been resolved yet
        primaryColor = -536870913;
        secondaryColor = -536870913;
        // Stays -1 until onCreate reads the display rotation.
        displayRotation = -1;
    }

    /**
     * A negative position, such as a row with no adapter position, is ignored; otherwise the
     * tapped track plays and an analytics event is logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio130596");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id, so
     * onContextItemSelected can find the track again. The header shows the track title, or a
     * generic title if the position has no item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroups_TrackInfo, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when the device has telephony; notification and alarm sounds
        // need no phone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(ContextMenuGroups_Ringtone, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(ContextMenuGroups_Notification, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ContextMenuGroups_Alarm, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(ContextMenuGroups_Share, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache for a file that can be downloaded
        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
            // Exactly one cache entry is offered: delete when the URI is already cached, download
            // otherwise. While the cache service is unbound, download is the one shown.
            if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                menu.add(ContextMenuGroups_CacheDelete, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(ContextMenuGroups_CacheDownload, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Handles replies from the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Computed before the playlist field is replaced, because it compares against the
                // old local playlist. The new list is pushed only when the service has no playlist
                // or is holding the one this screen had, so other playback is not taken over.
                updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is always reset to OFF. The shuffle mode is read before the field is
                // replaced, so the mode of the previous list, or else the service's mode, carries
                // over.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                // The manager passes the playlist through a static holder, not an intent extra;
                // null means nothing usable, and the current playlist is kept.
                Playlist newPlaylist = Radio130596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSvcPlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is written back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Player;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio130596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSvcPlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType_Player;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                PlaylistStatus status;

                // The status extra carries an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Registered in onStart for the ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. Callers
     * assign the playlist field before calling, so the field and the argument refer to the same
     * list here.
     */
    private void updateSvcPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // If the service's list differs from ours but is the same playlist by isSameAs,
                // the service's current track is located in the new list. If it is a different
                // playlist altogether, the method returns without pushing anything.
                if (! svcPlaylist.matches(playlist)) {
                    if (! svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    AudioItem svcTrackItem;
                    // The service's own index is trusted only if its item is still the one the
                    // service is playing. Otherwise the playing item is searched for, first as an
                    // item and then by URI. Example: a station at index 3 moved to index 4 in the
                    // refreshed list is found again at 4.
                    if (svcIndex == -1 || ! AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        svcTrackItem = audioService.getCurrentItem();
                        if (svcTrackItem != null) {
                            svcIndex = newPlaylist.indexOf(svcTrackItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(svcTrackItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The service's playback state is copied onto the new list, so rows render the
                // right state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PlayerType_Player;
        }
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a sound
     * action is pending, the flow moves on to the storage permission step; otherwise the pending
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Request_WriteSettings:
                if (canWriteSettings()) {
                    if (pendingPermissionGroup == -1 || pendingPermissionItem == -1) {
                        /* prevent remaining old permission from executing */
                    } else {
                        handleStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step for setting a sound: records the pending action and checks
     * WRITE_EXTERNAL_STORAGE. The request code passed is the menu group, so
     * onRequestPermissionsResult knows the sound type. With the permission already granted the
     * sound is set at once and the pending action cleared.
     */
    private void handleStoragePermission(int menuGroupId, int menuItemId) {
        pendingPermissionGroup = menuGroupId;
        pendingPermissionItem = menuItemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first. Declining or cancelling drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        /* the result of the request arrives in onRequestPermissionsResult */
                                        ActivityCompat.requestPermissions(Radio130596.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                /* the result of the request arrives in onRequestPermissionsResult */
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuGroupId);
            }
        } else {
            int ringtoneType;
            // Only the ringtone, notification and alarm groups do anything here; any other group
            // just clears the pending action.
            switch (menuGroupId) {
                case ContextMenuGroups_Ringtone:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(menuItemId, ringtoneType);
                    break;
                case ContextMenuGroups_Notification:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(menuItemId, ringtoneType);
                    break;
                case ContextMenuGroups_Alarm:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(menuItemId, ringtoneType);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * The request code is the menu group recorded by handleStoragePermission. An empty
     * grantResults array, as when the request is interrupted, counts as not granted. The pending
     * action is cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;

        switch (requestCode) {
            case ContextMenuGroups_Ringtone:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, ringtoneType);
                }
                break;
            case ContextMenuGroups_Notification:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, ringtoneType);
                }
                break;
            case ContextMenuGroups_Alarm:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Display name of a sound type for toast messages. Only the three RingtoneManager types used
     * by this activity are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:             stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:         stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:                stringId = R.string.alarm_sound; break;
            default:                            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23), where WRITE_SETTINGS needs the
     * user's approval on a system screen. Before that it is granted at install, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First permission step: after the user confirms, opens the system screen that manages
     * write-settings access for this package. The result arrives in onActivityResult under
     * Request_WriteSettings. Declining or cancelling the dialog clears the pending action.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int menuItemId) {
        /* WRITE_SETTINGS is granted through a system settings screen */
        pendingPermissionGroup = menuGroupId;
        pendingPermissionItem = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, Request_WriteSettings);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position has an
     * item, the item is not a live stream, and for ringtones that the device has telephony. Each
     * failure shows a toast and returns. The item, the playlist folder and the sound type then go
     * to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        AudioItem item;

        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        item = null;
        if (playlist.isValidIndex(itemPosition)) {
            item = playlist.getItem(itemPosition);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Builds "radio_event" from the lower-cased prefix.
     */
    private static String getAnalyticsEventName() {
        final String prefix = "Radio";
        return(prefix.toLowerCase() + "_event");
    }

    /**
     * True when the service is bound and holds the same playlist as this screen. It does not check
     * whether audio is actually playing; most UI updates and every broadcast in
     * AudioServiceReceiver are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE request starts, so the
     * manager saves this exact list to the JSON file.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Radio130596_PlaylistManager.class);
        final String filename = "Radio130596_playlist.json";
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        Radio130596_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local current index first, so the list pushed to the service already points at the
     * chosen track. Nothing is sent when the adapter has no item at the index or the service is
     * not bound, but the local index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType_Player;
                audioService.setAutoPlay(false);

                // The play intent carries the index. The same intent is used for bindService when
                // not yet bound, so the connection callback can refresh the UI once binding
                // completes.
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi set the title
                // from the service's now-playing text.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so the UI is refreshed now instead of waiting for a
                    // connection callback.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A swatch of -1 means none was found; the controls bar background is changed only for a real
     * swatch. The theme colour is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int validThemeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(validThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        int layoutId;
        layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * Result callback of the info tasks. The task references are cleared at once, and the dialog
     * work is posted to the UI thread. With info present the title gains the song title as a
     * separate paragraph, e.g. "Jazz FM", a blank line, "Blue in Green". A status of 0 selects the
     * offline text, and the listener counts and bitrate follow on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId_GettingTrackInfo);
                    // TrackInfo2.empty() is compared by reference, so only that placeholder
                    // object, or null, falls back to the title-only display.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String crlf = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                        String text;
                        text = getString(
                                info.status == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online) + crlf;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year stay empty for radio items, so onPrepareDialog hides
                    // their sections and shows only title, statistics and description.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId_TrackInfo);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * If the options menu does not exist yet, the request is remembered in refreshSpinning and
     * onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any remembered request, so a spinner stopped before the menu existed does not
     * appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * The blink may have stopped with the time hidden, so visibility is forced back on. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on demand, because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise true only
     * when the path the service gives for the name exists on disk.
     */
    private boolean isCachedFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing the allowed age of the saved copy
     * in milliseconds.
     */
    private void requestPlaylistLoad(long maxAge) {
        String action = "com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Radio130596_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio130596_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Share text for one track. Without a title the URI alone is used. With a title, any non-empty
     * artist, album and year follow in brackets, comma-separated in that order. Example: title
     * "Morning", artist "Ana", year "1999" gives "Morning (Ana, 1999)". Remote items get a space
     * and their URI appended, and the result is wrapped in the "listening to" string.
     */
    private String buildTrackText(AudioItem trackItem) {
        String itemText;

        itemText = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title == null || title.length() <= 0) {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = trackItem.uri;
                }
            } else {
                final String artist = trackItem.artist;
                final String album = trackItem.album;
                final String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (trackItem.isRemote()) {
                    itemText = ((title.length() > 0) ? (title + " ") : title) + trackItem.uri;
                } else {
                    itemText = title;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. With a playlist and a bound service it applies the same auto-play
     * rule as the connection callback. autoPlayOnStart is cleared only when one of the two
     * auto-play branches ran.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayOnStart) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * Builds an empty shell playlist with this screen's name, id, shuffle mode and repeat mode,
     * and stores it in the manager before starting EXPAND with the four resource arrays. The
     * manager is also asked to save afterwards. The spinner is stopped by the EXPANDED broadcast
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Radio130596_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio130596/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();
        Radio130596_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130596_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130596_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130596_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130596_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio130596_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state, decides on auto-play, and
     * starts or reuses playlist building. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio130596_activity_title);
        // Replaces the stub with the radio control layout. NO_ID as the inflated id lets the
        // inflated view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The list and its layout manager must exist before refreshAdapter, because it sets the
        // adapter and scrolls through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // A restored pendingTrackItem means a fetch was in progress, so gettingTrackInfo is forced
        // true even when the dialog flag was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play index is honoured only on a fresh launch; recreation passes -1 so a
            // rotation does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the manager is idle, an expandable playlist is requested by loading, with a day's
        // maximum age, or 0 when the info dialog was open or being fetched. A non-expandable
        // playlist is built here from the resource arrays and shown at once. If the manager is
        // busy, its broadcast delivers the result after onStart registers the receiver.
        if (!Radio130596_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio130596_track_types, R.array.Radio130596_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DAY_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio130596/radio_playlist_29";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio130596_track_files,
                        R.array.Radio130596_track_titles, R.array.Radio130596_track_descriptions,
                        R.array.Radio130596_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // The expandable flags are recomputed only on a fresh launch; on recreation the saved
            // values restored above are kept.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio130596_track_types, R.array.Radio130596_track_files);
            }
            if (Radio130596_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the primary colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Keeps the refresh item only when refreshAvailable is set, and starts a spinner that was
     * requested before the menu existed. When sharing is enabled the share item is always shown as
     * an action with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup, drops the pending item and the service reference, and stops the
     * blink before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group id
     * selects the action. An id of -1 goes to the superclass. Every listed group returns true,
     * even when its feature flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index;
        int itemId = item.getItemId();
        if (itemId == -1){
            return super.onContextItemSelected(item);
        }
        index = itemId;
        switch (item.getGroupId()) {
            case ContextMenuGroups_Share:        {
                if (shareAllowed) {
                    Intent intent;

                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // Shares plain text built from the track, or, if that text is empty,
                        // "listening to" with the app name, through the system chooser for
                        // ACTION_SEND.
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text;

                            text = buildTrackText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Setting a sound takes two steps: write-settings access first, through a system
            // screen if it is missing, then the storage runtime permission, and only then
            // setAsRingtone.
            case ContextMenuGroups_Notification:        {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuGroups_Notification, index);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups_Notification, index);
                    }
                }
                break;
            }
            case ContextMenuGroups_Ringtone:        {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuGroups_Ringtone, index);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups_Ringtone, index);
                    }
                }
                break;
            }
            case ContextMenuGroups_Alarm:        {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuGroups_Alarm, index);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups_Alarm, index);
                    }
                }
                break;
            }
            // Only stores the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case ContextMenuGroups_TrackInfo:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DialogId_GettingTrackInfo);
                    }
                }
                break;
            // Live streams and non-downloadable items are skipped. Without a bound cache service
            // the download is requested by intent with AUTOPLAY false; otherwise the service is
            // called directly.
            case ContextMenuGroups_CacheDownload: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            String action = "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Same two paths as download: a DELETE intent when the cache service is unbound, a
            // direct call when it is bound.
            case ContextMenuGroups_CacheDelete: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            String action = "com.mivorio.dev278432.app473381.AudioCache.action.DELETE";
                            Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Download then play: builds a PendingIntent that starts AudioService with this index,
            // player type, playlist id, manager prefix and title. It also carries a PendingIntent
            // that reloads the playlist JSON. Each gets its own request code from
            // RequestCodes.next(), so the two PendingIntents are not merged with each other or
            // with earlier ones.
            case ContextMenuGroups_CachePlay: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist trackPlaylist = playlist;
                        final String trackTitle = trackItem.title;
                        String action = "com.mivorio.dev278432.app473381.audio.action.PLAY";
                        Intent playIntent = new Intent(action, null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PlayerType_Player);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio130596_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio130596_PlaylistManager.createLoadIntent(this, "Radio130596_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The play PendingIntent is either handed straight to the bound cache
                        // service or sent inside a DOWNLOAD intent with AUTOPLAY true. A null
                        // PendingIntent shows an error toast.
                        if (playIntentPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playIntentPending);
                            } else {
                                String cacheAction = "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD";
                                Intent cacheIntent = new Intent(cacheAction, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio130596");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ContextMenuGroups_CacheCancel: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case ContextMenuGroups_PlayTrack:
            case ContextMenuGroups_CacheStream: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130596");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case ContextMenuGroups_PauseTrack: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PlayerType_Player;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case ContextMenuGroups_StopTrack: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PlayerType_Player;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback stops and the cached progress is reset to 0. For any
            // other row the progress is reset only when the cache service is bound. The list is
            // redrawn only if something changed.
            case ContextMenuGroups_DeleteFromCache: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PlayerType_Player;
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return(true);
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, then stores its enum
     * name under PLAYLIST_MODE in the shared player preferences. commit() writes synchronously. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * The service applies the repeat mode through its own setter; the local playlist and the
     * REPEAT_MODE preference are then updated the same way as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Creates the toast once and then only replaces its text, so rapid changes update one toast.
     */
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play pushes the local playlist to the bound service and starts
     * at its current index. Next and previous go to the service only when it holds this playlist;
     * otherwise they just move the local index and redraw rows. Nothing happens for a null view.
     */
    @Override
    public void onClick(View v) {
        int buttonId;
        boolean isCurrentPlaylist;

        if (v == null) {
            return;
        }
        buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType_Player;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int activeTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", activeTrackIndex);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PlayerType_Player);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio130596");
            }
        } else if (buttonId == R.id.next) {
            isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (buttonId == R.id.prev) {
            isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            switch (mode) {
                case SEQUENTIAL:        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on)); break;
                default:                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); break;
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist counts as OFF,
            // so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Items not marked handled fall through to the superclass. That covers the repeat items when
     * there is no playlist, and both shuffle items, which change the mode and are still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:  {
                String text;

                text = "";
                // Share text prefers the service's now-playing text, unless it is empty or the "no
                // track" string, with the URI of a remote current item appended. Without a service
                // track it uses the local current item, and as a last resort "listening to" with
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        text += (text.length() > 0) ? (" " + trackItem.uri) : trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    text = buildTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved first, so refreshAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:         {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio130596");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return(handled);
    }

    /**
     * Saves the list position and playback details each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Builds the managed dialogs. The info dialog's OK button and cancel clear showingTrackInfo so
     * it is not reopened after recreation. Cancelling the progress dialog cancels the running
     * lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DialogId_TrackInfo:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DialogId_GettingTrackInfo: {
                    final ProgressDialog progressDlg = new ProgressDialog(this);
                    dlg = progressDlg;
                    progressDlg.setMessage(getString(R.string.getting_track_info));
                    progressDlg.setIndeterminate(true);
                    progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DialogId_GettingTrackInfo);
                            }
                        }
                    });
                }
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return(dlg);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields and hides heading, separator and text of any section that is empty. For the
     * progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case DialogId_TrackInfo:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)  {
                        // An empty or null title shows a "track has no title" string instead.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descSeparator != null) {
                            descSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its content.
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
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descSeparator != null) {
                            descSeparator.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogId_GettingTrackInfo:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams use StreamInfoTask unless their URL equals lastBadHtml, in
                    // which case the empty placeholder is shown without a lookup. A null stream
                    // result is also replaced by the placeholder.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(trackItem, (info != null) ? info : TrackInfo2.empty());
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        // Asset tracks are opened from the APK assets, with the playlist folder
                        // prepended when it is non-empty, e.g. folder "radio" and uri "a.mp3" give
                        // "radio/a.mp3". Other tracks are looked up remotely by URI.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(handler);
                            trackInfoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                final Handler activityHandler = uiHandler;
                                if (activityHandler != null) {
                                    activityHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogId_GettingTrackInfo);
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // No pending item, as after the lookup already finished, so the progress
                    // dialog is just removed.
                    final Handler activityHandler = uiHandler;
                    if (activityHandler != null) {
                        activityHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DialogId_GettingTrackInfo);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true for any other URL.
     */
    private boolean isNewBadHtml(String pageUrl) {
        return (pageUrl != null && ! pageUrl.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED manager status triggers a new expansion, and a
     * SAVED status reloads the saved copy within a day's age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio130596_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DAY_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is taken from the
     * live dialog view only while the info dialog is showing; otherwise the last stored value is
     * used.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Preferences file shared under the AudioActivity name; holds the shuffle and repeat mode
     * names.
     */
    private SharedPreferences getPlayerPreferences() {
        return(getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Shuffle mode from the local playlist first, then from the bound service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(shuffleMode);
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or row 0 when nothing
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is pending, binds
     * the cache service, and registers the three local receivers that are not yet registered. The
     * UI is then refreshed from any service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            String action = "com.mivorio.dev278432.app473381.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PlayerType_Player);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! audioCacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter srtFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            srtFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            srtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, srtFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plmFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.mivorio.dev278432.app473381.Radio130596.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plmFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels cache
     * reconciliation, unbinds both services, unregisters the receivers, stops the progress loop on
     * both views, forgets the cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Radio130596_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * True only when external storage reports the mounted state; read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies only when the bound service holds this screen's playlist. The title is taken from
     * the service only while no title view is cached, as after playTrack or onStop. When playing,
     * pending progress ticks are removed before one is posted, so a single update chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (! isCurrentPlaylistPlaying()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int currentTime = audioService.getPosition();
            String text = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
            setCurrentTimeText(text);
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Remembers the text in statusText, which is saved across recreation, even if the title view
     * cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The same listener receives both buttons, so callers switch on which and treat anything but
     * BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener yesNoOnClick,
            DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, yesNoOnClick)
                .setNegativeButton(android.R.string.cancel, yesNoOnClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist; any
     * other case shows play. Example: the service plays another screen's list, isPlaying is true,
     * but play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing;

        playing = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A themeColor of -1 means the primary colour is read from the toolbar theme; if no toolbar
     * theme is set, primaryColor keeps its previous value. The secondary colour is derived from
     * the primary. Only the primary colour tints the play, pause and stop buttons and the title
     * and time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the player's state, and downloads queued items on Wi-Fi. It returns whether any
     * record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio130596 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Wi-Fi is read once per pass and only gates starting queued downloads.
                boolean gotWifi = NetworkState.isWifi();

                AudioItem item;
                if (radio.audioService != null) {
                    boolean currentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared against
                    // each track instead of the service's current item.
                    AudioItem svcTrackItem = currentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    int i=0;
                    while (i<trackCount) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameAs(svcTrackItem);
                            if (radio.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                                // A record marked cached whose file is missing loses its flag. A
                                // DOWNLOADED record not yet marked cached gets the flag if its
                                // file exists, or is reset to NONE if it does not.
                                if (cacheItem.cached) {
                                    boolean foundFile = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (! foundFile) {
                                        radio.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = radio.isCachedFilePresent(cacheItem.fileName);
                                        if (foundFile) {
                                            radio.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi, and only when
                                // downloadable and not live streams.
                                if (gotWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (! item.type.isLiveStream()) {
                                            radio.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! currentPlaylist || ! currentTrack) {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, depending on whether the service streams, and PAUSED while
                            // paused. Other service states leave the record as it is.
                            if (currentPlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a bound audio service only the file checks run; no downloads or
                    // playback states are touched.
                    int trackCount = radio.playlist.size();
                    int i=0;
                    while (i<trackCount) {
                        if (isCancelled()) {
                            break;
                        }
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (radio.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean foundFile = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (! foundFile) {
                                        radio.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = radio.isCachedFilePresent(cacheItem.fileName);
                                        if (foundFile) {
                                            radio.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return(Boolean.valueOf(changed));
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass finished uncancelled and changed at least one
            // record.
            if (! isCancelled() && changed.booleanValue() && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts. Each is ignored unless the service holds this
     * screen's playlist, so playback elsewhere does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean currentPlaylist = isCurrentPlaylistPlaying();
            if (! currentPlaylist) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra is a PlaybackState constant name; valueOf throws for a missing
                // or unknown name. After every handled state change the whole list is redrawn so
                // row indicators follow.
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button ahead of playback, stops any blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:       {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:        {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Stopped resets progress and buttons and clears the title, unless the title
                    // is null or already the "no track" string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the "no track" string. While the service is stopped, new text
                // blanks the title unless the title is null or "no track", matching the Stopped
                // branch above.
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

}
