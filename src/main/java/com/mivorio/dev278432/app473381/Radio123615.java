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
 * Acts as the click listener for the footer player buttons and as the adapter's row-tap and
 * row-context-menu callback, so every user action on the list and the controls arrives through
 * methods of this class.
 */
public class Radio123615 extends com.mivorio.dev278432.app473381.MivorioActivity implements View.OnClickListener, com.mivorio.dev278432.app473381.PlaylistAdapter.TrackClickListener, com.mivorio.dev278432.app473381.PlaylistAdapter.ItemContextListener {

    private static boolean firstRun = true;
    /**
     * Resolved once in onCreate through AppInfo.getAppNameId while it still holds -1. Share
     * actions pass it to AppInfo.getAppName to build fallback text when a track yields none.
     */
    int appId = -1;

    private final Handler handler = new Handler();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * between loading the saved JSON playlist and building the list directly in onCreate, gates
     * the save in onStop and the reload in onRestart, and is kept in the saved instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and set back to null in onStop.
     */
    private Radio123615.CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only receive
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Prevents a second bindService call while a bind is under way. It is set when onStart or
     * playTrack binds, and cleared only in onStop after unbinding.
     */
    private boolean bindingStarted = false;

    /**
     * The playlist the list shows. When the service already holds an equal playlist,
     * onServiceConnected replaces this with the service's own object, so current index and state
     * changes are shared by both.
     */
    private Playlist currentPlaylist;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance bundle and written back to
     * the title view in onCreate after recreation.
     */
    private String statusText;
    private com.mivorio.dev278432.app473381.AudioService audioService;
    private boolean serviceBound = false;
    private com.mivorio.dev278432.app473381.AudioHolder audioHolder;
    private boolean cacheBound;
    private com.mivorio.dev278432.app473381.AudioCacheService audioCacheService;
    private Radio123615.SetRingtoneReceiver setRingtoneReceiver;
    private Radio123615.AudioServiceReceiver audioServiceReceiver;
    private Radio123615.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track whose details are being fetched for the info dialog, or null when no fetch is pending.
     * It is saved in the instance bundle, and its presence after recreation counts as a pending
     * info request in onCreate.
     */
    private com.mivorio.dev278432.app473381.AudioItem pendingTrackItem;
    /**
     * Together with pendingItemIndex, remembers which sound to set and for which row while
     * permission dialogs or the system settings screen are open; -1 in both means no request is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * True only on a fresh launch not opened from a notification. Whichever of onServiceConnected
     * or refreshList first has both a playlist and a bound service plays track 0, then clears this
     * flag.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or NO_POSITION when there is
     * none or the activity is being recreated. It takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * that need expanding.
     */
    private boolean needRefreshAction;

    /**
     * These four flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtone = false;
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = true;
    /**
     * Controls the toolbar share item: shown as an action when true, removed from the menu when
     * false.
     */
    private boolean showShareOption = true;
    /**
     * True while the track info dialog is meant to be visible. showTrackInfo sets it, the dialog's
     * OK and cancel listeners clear it, and it is saved so the dialog content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * URL that isNewHtml compares against; a live stream whose URL equals it gets an empty info
     * dialog instead of a new fetch. Being volatile, a write on one thread is visible to reads on
     * another. It is saved in the instance bundle.
     */
    volatile String lastBadHtml;
    private com.mivorio.dev278432.app473381.TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the live view when
     * state is saved and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of the track info dialog in onPrepareDialog; an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background colour of the footer controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Receives the audio service once bound. Besides storing the reference, it aligns the
     * service's playlist with this screen and runs any pending auto-play. Auto-play can only
     * happen here or in refreshList, because both places need the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The service is taken from a reference held by the binder, so the checks below allow
            // for get() returning null.
            audioService = (com.mivorio.dev278432.app473381.AudioService)((com.mivorio.dev278432.app473381.ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Title, elapsed time and play/pause buttons depend on the service, so they are
            // brought up to date as soon as it is known.
            updateFromService();
            // A service paused on this playlist makes the elapsed time blink again, as the Paused
            // broadcast would have done while the activity was not listening.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is given this screen's playlist. When the service
                // already holds an equal playlist, the activity and adapter adopt the service's
                // instance instead, so both sides share one current index. A service holding
                // another playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here because it needs a bound service. Both flags are cleared
                // afterwards so it happens only once per launch; NO_POSITION is -1. As in
                // refreshList, the track plays only if the service is idle, or if it is paused on
                // a different playlist.
                boolean canAutoPlay = !audioService.isActive() || audioService.isPaused() && !isPlayingThisPlaylist();
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = RecyclerView.NO_POSITION;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            audioCacheService = (com.mivorio.dev278432.app473381.AudioCacheService)((com.mivorio.dev278432.app473381.ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The service is first pointed at the shared cache file, and only then handed this
                // activity's own cache file name through requestLoadAndDelete. Both calls need the
                // bound service, so they run here rather than in onStart.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.requestLoadAndDelete("Radio123615_cache.dat");
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // audioHolder is cleared along with the cache binding.
            audioHolder = null;
        }
    };

    // Toggles the elapsed time text to make it blink
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Starting with blinkVisible false, the first tick hides the time and the second
                // shows it again, so the text alternates on each tick until blinkTimer is stopped.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. updateFromService
     * removes any pending copy before posting a new one, and onStop removes it from both views it
     * may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The loop is posted on whichever view exists, so it must also be removed
                        // from that same view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        // setTimeText looks up timeCurrentView when it is null, so on the next
                        // line the field holds the view whenever the layout has one.
                        setTimeText(TimeFormatter.format(pos));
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
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Context menu groups
    private static final int CM_SET_RINGTONE = 1;
    /**
     * Each CM_ constant serves as a menu group id. onContextItemSelected switches on the group and
     * reads the track index from the item id, so one constant per action covers every row.
     */
    private static final int CM_SET_NOTIFICATION_SOUND = 2;
    private static final int CM_SET_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY_TRACK = 14;
    private static final int CM_RESUME_TRACK = 15;
    private static final int CM_PAUSE_TRACK = 16;
    private static final int CM_STOP_TRACK = 17;
    private static final int CM_CLEAR_CACHE_PROGRESS = 18;
    private static final int CM_DELETE_FROM_CACHE = 19;

    // Permission request codes, also used as the pending ringtone request type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values double as the requestCode of ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can tell from the code alone which kind of sound to set.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once, and
     * onPrepareDialog refreshes it on every show.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int SPINNER_DIALOG = 3;

    /**
     * Maximum age in milliseconds handed to the playlist manager when loading the saved playlist;
     * 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_EXPIRY_TIME = 86400000L;

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * when present, then the URI for remote items. For title "Song", no album, artist "Band" and
     * year "1999", the text is "Song (Band, 1999)". A track without a title contributes only its
     * URI, a null item an empty string, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(com.mivorio.dev278432.app473381.AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item also gets its URI appended; the length check puts a space only
                // after existing text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Yields "radio_event" by lowercasing the prefix and adding a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the system write-settings screen opened from
     * requestWriteSettingsPermission. If the user allowed the setting there, the remembered sound
     * request continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; -1 in either means the request was already
                // cleared.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Dispatches the footer player buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start playback, first updating flags
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, so the index
                    // below refers to these tracks. Playback starts at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio123615.this, audioService.getClass());
                    int startIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio123615");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio123615.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio123615.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service itself moves to the previous
                // track. Otherwise only the local selection moves and the list redraws to show it.
                // A true isPlayingThisPlaylist also guarantees audioService is not null.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio123615.this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio123615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio123615.this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio123615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes: SEQUENTIAL turns it on, and any other mode
                // turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public void onItemClick(int index) {
        // A negative index such as RecyclerView.NO_POSITION does not refer to a row and is
        // ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123615");
    }

    /**
     * Builds the menu for one row. Every entry uses its action constant as group id and the row
     * index as item id, which is how onContextItemSelected recovers both. Nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A phone ringtone is offered only on a device with a phone radio; notification and
            // alarm sounds are offered on any device.
            if (showRingtone && isPhoneDevice()) {
                menu.add(CM_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(CM_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(CM_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(CM_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A track already in the cache offers deletion, and any other downloadable track
                // offers download. Without a bound cache service, every such track counts as not
                // cached.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(CM_DELETE_FROM_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(CM_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the track index stored by onCreateItemContextMenu.
        int index = menuItem.getItemId();
        // An item id of -1 does not name a row, so the base class handles it.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CM_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        // The item is kept in pendingTrackItem because the spinner's
                        // onPrepareDialog starts the fetch from that field.
                        pendingTrackItem = item;
                        showDialog(SPINNER_DIALOG);
                    }
                }
                break;
            case CM_SET_RINGTONE:
                // Each sound option takes two steps. On API 23 and later the app must first be
                // allowed to write system settings, and only then is storage permission requested.
                // Both helpers store the type and index so the flow can resume after a dialog or
                // the settings screen.
                if (showRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case CM_SET_NOTIFICATION_SOUND:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CM_SET_ALARM_SOUND:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case CM_SHARE:
                if (showShare) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String playingText = buildNowPlayingText(item);
                            // Fallback text built from the app name, used when the track gives no
                            // text.
                            if (playingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appId);
                                playingText = getString(R.string.listening_to, appName);
                            }
                            // A plain-text ACTION_SEND intent lets the user pick any app that
                            // shares text.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        }
                        else {
                            Toast.makeText(Radio123615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio123615.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case CM_DOWNLOAD_AND_PLAY:
                // Download and play: the cache service downloads the file and then fires a
                // PendingIntent that starts the audio service on this track. The play intent
                // carries what the service needs without this activity, including a nested
                // PendingIntent that reloads the saved playlist file.
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so with a shared code an equal
                        // intent would reuse an earlier PendingIntent and its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio123615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio123615_PlaylistManager.createLoadIntent(this, "Radio123615_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same URI and
                            // auto-play data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev278432.app473381.AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio123615");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Same bound-or-intent choice as above, with auto-play switched off.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev278432.app473381.AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                }
                break;
            case CM_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CM_PLAY_TRACK:
            // Play and resume share one path: playTrack selects the row and asks the service to
            // play it.
            case CM_RESUME_TRACK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio123615");
                break;
            case CM_PAUSE_TRACK:
                // Pause and stop act only when this row is the service's current track on an equal
                // playlist; for any other row the choice does nothing.
                if (audioService != null && currentPlaylist != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio123615.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CM_STOP_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio123615.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CM_CLEAR_CACHE_PROGRESS:
                // Resets the stored playback progress of a track to 0. If that track is the
                // service's current one, playback is stopped before the reset; otherwise only the
                // cache record changes. The list redraws only when something was done.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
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
            case CM_DELETE_FROM_CACHE:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    // Deletion goes straight to the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (item != null) {
                        Intent deleteIntent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                        else {
                            deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev278432.app473381.AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }

                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its own checks skipped the action, so the
        // base class never sees these items.
        return true;
    }

    /**
     * Loads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Saves the info dialog, fetch, title and menu-flag state under keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-flight fetch is saved; onCreate treats a restored item as a pending info
        // request.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the user's position
        // in a long description is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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

    /**
     * All restoring is done in onCreate from the same bundle, so nothing more happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls and list, restores saved fields, decides on auto-play, and starts
     * getting the playlist. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio123615_activity_title);

        ViewStub footerStub = (ViewStub) findViewById(R.id.music_controls);
        if (footerStub != null) {
            // With View.NO_ID as the inflated id, ViewStub leaves the id of the inflated layout's
            // root unchanged.
            footerStub.setLayoutResource(R.layout.radio_controls);
            footerStub.setInflatedId(View.NO_ID);
            View footer = footerStub.inflate();
            if (footer == null) {
                footerStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already found; updatePlayPauseButtons uses the same
        // lazy lookup.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, and LinearLayoutManager lays rows out
        // in a single vertical column.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }
        // Becomes true when the info dialog was showing or a fetch was in flight before
        // recreation. In that case the saved playlist is loaded with a max age of 0 instead of the
        // expiry.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The saved title is put back on the view straight away, before the service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track comes from the intent only on a fresh start, so a rotation does
            // not start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION) : RecyclerView.NO_POSITION;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto-plays only on a fresh launch that did not come from a notification.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // If the playlist manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise a playlist is built straight from the resource arrays and shown at once. While
        // the manager is busy, its result arrives later through PlaylistManagerReceiver, so only
        // the flags are set here and a spinner is shown during expansion.
        if (!com.mivorio.dev278432.app473381.Radio123615_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = com.mivorio.dev278432.app473381.Playlist.isExpandable(this, R.array.Radio123615_track_types, R.array.Radio123615_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = PLAYLIST_EXPIRY_TIME;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123615/radio_playlist_36";
                // Files, titles, descriptions and types come from four parallel resource arrays.
                // The mode settings are applied to the returned expander before build.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio123615_track_files, R.array.Radio123615_track_titles, R.array.Radio123615_track_descriptions, R.array.Radio123615_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = com.mivorio.dev278432.app473381.Playlist.isExpandable(this, R.array.Radio123615_track_types, R.array.Radio123615_track_files);
                // On recreation these flags come from the bundle instead.
                needRefreshAction = playlistExpandable;
            }
            if (Radio123615_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the theme's primary colour.
        int toolbarColor = -1;
        applyToolbarColor(toolbarColor);
    }

    /**
     * Called with the toolbar's extracted colours. An rgb of -1 means none was found, and the
     * footer keeps its background. The title text colour goes to applyToolbarColor, where -1 again
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColor(titleTextColor);
    }


    /**
     * Load and play the track at the given index.
     * @param index The index of the track to load and play.
     */
    private void playTrack(int index) {
        // The index is stored on the playlist first, so the selection moves even when no service
        // or adapter is present to play it.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this index and the service
        // reference is set.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Set up the service before playing
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // Start the play action, passing in the index of the requested item
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio123615.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(playIntent);
                // updateFromService sets the title only while this view reference is null, so
                // clearing it makes the new now-playing text appear.
                trackTitleView = null;
                // If the binding was lost, binding again lets onServiceConnected call
                // updateFromService; otherwise the UI is updated now.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateFromService();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when no title view exists, so it can be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Copies the service's title, position and playing state into the footer, but only while the
     * service holds this playlist. While playing, it restarts the 1000 ms progress loop.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update title and elapsed time
            if (audioService.hasTrack()) {
                // The title is set only when the view reference is null, which happens after
                // playTrack or onStop clear it. Routine updates therefore do not overwrite a title
                // set by a broadcast.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any pending copy is removed first, so a second call does not start a
                        // parallel loop.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // Update play/pause button state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Resolves the tint colour and applies it to the play, pause and stop buttons, the title and
     * the elapsed time. A colour of -1 means the toolbar theme's primary colour; if no toolbar
     * theme is set, accentColor keeps its previous value, initially 0xDFFFFFFF. textColor is
     * derived from the theme's secondary colour for that accent.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        textColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }
        // Update colors for the player buttons, track title and elapsed time
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows instead of play only while the service is playing this screen's playlist;
        // playback of another playlist leaves the play button visible.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds a playlist equal to the current one, whether it is
     * playing, paused or stopped. Prev/next handling and AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, Android may
     * call for an explanation first, and then a dialog whose OK requests the permission is shown;
     * otherwise the request goes out at once. The answer arrives in onRequestPermissionsResult
     * with the type as request code. With the permission already granted, the sound is set
     * immediately.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult knows which sound was asked for.
                                ActivityCompat.requestPermissions(Radio123615.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        else {
            // Maps the request type to the RingtoneManager constant; the pending values are
            // cleared afterwards because the request is complete.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing system settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First step of setting a sound on API 23 and later. The dialog explains the need and, on OK,
     * opens the system screen where the user lets this package write settings. That screen returns
     * with request code 50 to onActivityResult, which continues with the stored type and index.
     * Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on the button; dismissing with back or
        // outside the dialog goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise the device must report a phone
        // type other than PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid row, a non-live track and, for phone
     * ringtones, a phone device, with a toast for each failed check. The actual work is done by
     * SetRingtoneService, which receives the item, the playlist folder and the ringtone type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs a phone.
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            // A device without telephony can't have a phone ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio123615.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void showToast(String message) {
        // A single Toast is created on first use and then reused, so a new message replaces the
        // text of the toast instead of queueing another. Null or empty messages are ignored.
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
     * A named preference file, so the shuffle and repeat settings live under a fixed name, unlike
     * getPreferences, which keys on this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the current playlist, else from the service, else SEQUENTIAL. The local
     * starts null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode onto the local playlist and the service's playlist, which may be the same
     * object, stores its name under PLAYLIST_MODE, and shows the message when one is given. commit
     * writes synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences pm = getPrefs();
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts a full rebuild from resources in the playlist manager. The manager's static current
     * playlist is set to a fresh one with name, source, modes and owner before the intent is sent,
     * and the intent carries the four resource array ids and the JSON file name with
     * save-after-expanding on. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123615_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123615/radio_playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio123615_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123615_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123615_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123615_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123615_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123615_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than maxAgeMs.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.action.LOAD", null, this, Radio123615_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123615_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.action.SAVE", null, this, Radio123615_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123615_playlist.json");
        // The playlist goes into the manager's static slot before the service starts, because the
        // SAVE intent names only the file.
        Radio123615_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping the
     * playlist afterwards. It then restores the saved scroll position and runs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio123615));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        // If we need to auto-start playback, start it
        if (currentPlaylist != null && audioService != null) {
            // We have an explicit auto-play track request, so play that.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. The track plays if the service is idle, or if it is
                // paused on a different playlist.
                if (!audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit request is used up whether or not it played.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to auto-play there is nothing to clear. When no service is bound
                // yet, both flags are left for onServiceConnected.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pm = getPreferences(MODE_PRIVATE);
        if (pm != null) {
            int index = pm.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            if (layoutManager != null) {
                index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (index == RecyclerView.NO_POSITION) {
                    index = 0;
                }
            }
            SharedPreferences pm = getPreferences(MODE_PRIVATE);
            if (pm != null) {
                SharedPreferences.Editor editor = pm.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the refresh spinner on the menu item when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Removes the spinner and forgets any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    // Hands the playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // A service without a playlist simply receives the new one. When the service's playlist
        // neither matches the current one nor equals the new one, the service is left alone.
        // Otherwise the new playlist is positioned on the service's current track, the playback
        // state is copied, and the service adopts the new playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only if its item is still the one the
                    // service plays. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. For example, index 3 holding a different
                    // item than the one playing is discarded for the playing item's position, and
                    // a result of -1 leaves the current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks for a
     * file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Inflates the menu, then keeps or removes share and refresh according to the flags.
     * refreshMenuItem is kept so the spinner can be placed on it later, and a spinner requested
     * before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
     * Handles the repeat, stop, refresh, shuffle, go-to-current and share items; anything not
     * marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeat = null;
        Playlist.ShuffleMode shuffle = null;

        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.repeat_mode_off) {
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            if (currentPlaylist != null) {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopAction = new Intent(audioService.getStopAction(), null, Radio123615.this, audioService.getClass());
                startService(stopAction);
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before the rebuild, so restoreListPosition can return
            // to it when the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio123615");
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, null);
            // handled stays false, so these items are also passed to the base class.
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            handled = false;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.share) {
            String playingText = "";
            // Share text uses the service's now-playing text unless it is the no_track
            // placeholder, and adds the URI of a remote item. Without a service track, the
            // playlist's current item is used, and when both give nothing the app name is used.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                }
            }
            else if (currentPlaylist != null) {
                if (currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    playingText = buildNowPlayingText(currentItem);
                }
            }
            if (playingText.length() == 0) {
                String appName = AppInfo.getAppName(this, appId);
                playingText = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(sendIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE. The message shows only when given, so menu choices change the mode without a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences pm = getPrefs();
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The request code is the sound type stored earlier, so a grant for code 1, 2 or 3 sets a
     * ringtone, notification or alarm sound for pendingItemIndex. An empty result array means the
     * request was interrupted, and nothing is set. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to its manager
     * status: EXPANDED triggers a new expansion, SAVED reloads the file within the expiry age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio123615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                loadPlaylist(PLAYLIST_EXPIRY_TIME);
            }
        }
    }

    /**
     * Pairs with onStop. It binds the audio service with a START intent and auto-create unless a
     * bind is already under way, binds the cache service, and registers three receivers on the
     * local broadcast manager. Each receiver is registered only when its field is null, and onStop
     * nulls them, so each start registers exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio123615.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio123615.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio123615.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the footer if the service is already connected; otherwise onServiceConnected
        // does it.
        updateFromService();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition has a current value
        // next time.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds both services, unregisters the three
     * receivers, stops the progress loop on both views it may run on, and stops the refresh
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio123615_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Dropping the title view reference makes the next updateFromService set the title from
        // the service again.
        if (trackTitleView != null) {
            trackTitleView = null;
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
            seekBar = null;
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch and drops the service reference; the blink timer is stopped so
     * it stops toggling the time view.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Reacts to the audio service's broadcasts only while the service holds this screen's
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new status
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to hold an exact PlaybackState name; null or any
                // other text throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seekbar and time to zero, shows the play button and ends
                    // blinking with the time visible. It blanks the title unless the title already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button right away, with the time
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes from the service, which also restarts the progress loop,
                    // and stops blinking.
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the whole list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the list display
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped becomes an empty title, unless the placeholder is already
                // showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; neither outcome changes the screen.
     */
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

    /**
     * Takes results from the playlist manager. Loaded and expanded playlists replace the current
     * one and are pushed to the service, a failed load falls back to expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchesCurrentPlaylist = true;
                // && binds tighter than ||, so the service counts as matching when it is bound and
                // holds either no playlist or one equal to the current playlist. This is checked
                // before the current playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    matchesCurrentPlaylist = false;
                }
                // Repeat is reset to OFF. Shuffle is read here, before the swap, so the new
                // playlist keeps the old playlist's shuffle mode.
                Playlist.RepeatMode curMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio123615_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = curMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new playlist already
                    // carries the service's current index and state when the rows are drawn.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // Save the new playlist
                    savePlaylist();
                    // If the service was using this playlist, hand it the newly loaded one
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    // As in onServiceConnected, a service paused on this playlist makes the time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving here, since the expansion request
                // already asked the manager to save. The spinner stops even when no playlist is
                // available.
                boolean matchesCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    matchesCurrentPlaylist = false;
                }
                Playlist.RepeatMode curMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio123615_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = curMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.Radio123615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds each managed dialog once per id, while onPrepareDialog fills it on every show. The
     * info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Closing either way clears showingTrackInfo, which also keeps
                                // onPrepareDialog from refilling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case SPINNER_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // SPINNER_DIALOG is built afresh. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(SPINNER_DIALOG);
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
     * Background pass that brings the cache service's records into line with the files on storage
     * and with the audio service's playback, then redraws the list if anything changed. owner must
     * be set before execute, and the task reads owner's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio123615 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.currentPlaylist;
            boolean changed = false;

            if (playlist != null && owner.audioCacheService != null) {
                // Storage and network state are read once per pass and used for every track.
                boolean storageAvailable = isExternalStorageMounted();
                boolean isDownloadAllowed = NetworkState.isOnline();

                if (owner.audioService != null) {
                    // Also keep the playing state of the current track in step with the audio service.
                    boolean isCurrent = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is not on this playlist, so no
                    // item counts as current.
                    AudioItem currentAudioItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.currentPlaylist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            // Only tracks the cache reports as downloaded are reconciled. A track
                            // flagged as cached whose file is missing, or whose storage is
                            // unmounted, loses the flag. A DOWNLOADED track without the flag gains
                            // it when the file exists, and is reset to NONE when it does not.
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (!(storageAvailable && owner.cachedFileExists(ci.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = ci.state;
                                // When online, a QUEUED downloadable track starts downloading. A
                                // track still marked PLAYING or STREAMING that is not the
                                // service's current item becomes STOPPED.
                                if (isDownloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentAudioItem)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while
                            // playing, or PAUSED while paused; when neither holds, its status is
                            // left as it is.
                            if (isCurrent && isCurrentAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and downloaded flags are updated.
                    int count = owner.currentPlaylist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = owner.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        // continue skips tracks whose record already agrees with
                                        // storage, so changed is not set for them.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(ci.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status was changed above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.currentPlaylist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task leaves the list
            // untouched.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fills the managed dialogs each time they are shown: the info dialog from the trackInfo
     * fields, and the spinner by starting the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is set. Each section has a heading, a divider
            // line and a text; all three are shown when the value is non-empty and set to GONE
            // otherwise. The title is always shown, falling back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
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
                            // The scroll is posted so it runs after the new description text has
                            // been laid out; applied directly, the scroll view could not yet reach
                            // the saved offset.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        else if (id == SPINNER_DIALOG) {
            final AudioItem item = pendingTrackItem;
            // With no pending track, the spinner is removed through the handler, so the removal
            // runs after this show call finishes.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(SPINNER_DIALOG);
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream info only for a URL other than lastBadHtml; for that URL
            // the dialog opens at once with empty info. Other tracks read their details from the
            // bundled asset or from the remote file.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 ti) {
                            showTrackInfo(item, ti);
                        }
                    };
                    // The running task is kept in trackInfoTask so onDestroy and the spinner's
                    // cancel listener can cancel it.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
                else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            }
            else {
                pendingTrackItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 ti) {
                        showTrackInfo(item, ti);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3". An empty or absent folder uses the uri as it
                        // is.
                        String path = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + item.uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e){
                        // An unreadable asset still ends in the info dialog, showing only the
                        // item's own fields.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then replaces the spinner with the info dialog through the
     * handler. The handler was created with the activity, so that work runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SPINNER_DIALOG);
                    // Null, or the TrackInfo2.empty() instance compared by reference, means there
                    // is no stream info: only the title is shown, and the stream section is
                    // hidden.
                    if (ti == null || ti == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        // Add the stream description after the title, if there is one.
                        trackInfoTitle = item.title;
                        // A song title from the stream goes after the track title, separated by a
                        // blank line: for title "Station" and song "Tune", the title reads
                        // Station, an empty line, then Tune.
                        if (ti.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + ti.getSongTitle();
                        }
                        // A non-zero status reads as online. The stream section then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String status = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newLine
                                + getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, ti.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, ti.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, ti.bitrate);

                        trackInfoShoutcast = status;
                    }
                    // showTrackInfo blanks artist, album and year, so those sections stay hidden.
                    // The description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is not null and differs from lastBadHtml. A null URL gives false, and
     * while lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }
}
