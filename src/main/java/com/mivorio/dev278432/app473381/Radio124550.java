/*
 * Activity that lists a radio playlist in a RecyclerView and controls playback by sending intents
 * to a bound AudioService, while a bound AudioCacheService keeps offline copies of tracks.
 * onCreate either builds the playlist from resource arrays or asks Radio124550_PlaylistManager to
 * load or expand a saved JSON playlist; that manager's broadcasts then replace `playlist`, sync it
 * with the service and redraw the list. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Ringtone actions pass through a
 * write-settings step and then a storage-permission step, and pendingRequestCode and
 * pendingTrackIndex carry the request between those callbacks.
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
 * Shows a radio playlist and controls its playback through the AudioService.
 */
public class Radio124550 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so the value belongs to the process and is shared by every instance of this activity
     * rather than reset on recreation.
     */
    private static boolean firstRun = true;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once from
     * AppInfo.getAppNameId, and both share paths use it for the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Set only in onToolbarSwatchReady and only when a real swatch (not -1) arrives, and then
     * painted as the background of the playback controls bar.
     */
    private int swatchColor;
    /**
     * These values are context-menu group ids, not item ids: each menu entry carries the playlist
     * index as its item id. The first three also serve as permission request codes, which lets
     * onRequestPermissionsResult map a grant back to a ringtone type.
     */
    private static final int CONTEXT_ITEM_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ITEM_ID_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_ITEM_ID_SHARE = 4;
    private static final int CONTEXT_ITEM_ID_TRACK_INFO = 6;

    /**
     * Handled in onContextItemSelected; onCreateItemContextMenu itself adds only TRACK_INFO, the
     * three sound groups, SHARE, CACHE and DELETE_PLAYING_CACHED_ITEM.
     */
    private static final int CONTEXT_ITEM_ID_PLAY = 15;
    private static final int CONTEXT_ITEM_ID_CACHE = 12;
    private static final int CONTEXT_ITEM_ID_REMOVE_CACHE = 13;

    private static final int CONTEXT_ITEM_ID_PAUSE_PLAYING_CACHED_ITEM = 16;
    private static final int CONTEXT_ITEM_ID_STOP_PLAYING_CACHED_ITEM = 17;
    private static final int CONTEXT_ITEM_ID_REMOVE_PLAYING_CACHED_ITEM = 18;

    private static final int CONTEXT_ITEM_ID_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_ITEM_ID_DELETE_PLAYING_CACHED_ITEM = 19;

    /**
     * -1 in both fields means no ringtone request is in flight. They carry the sound type (as a
     * group id) and the list index across the system settings screen and the permission dialog,
     * and each path that finishes or abandons a request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate id space from the context-menu group ids, even though 2 appears in both.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    private Playlist playlist;
    private TrackInfoLoader cacheRequest;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Initial colours only; applyToolbarTheme overwrites both, first from onCreate with -1 (theme
     * colour) and again when onToolbarSwatchReady supplies a text colour.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * bindPending stops onStart from calling bindService a second time while an earlier bind has
     * not yet connected; onStop resets both flags after unbinding, so the next onStart binds
     * again.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;

    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Each tick flips the time label between visible and invisible and then inverts blinkState, so
     * successive ticks alternate. Nothing happens until currentTimeView has been looked up by
     * setCurrentTimeText.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Created with the looper of the thread that builds the activity, so work posted here from
     * task callbacks runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect: take the service instance out of the ServiceBinder, refresh the controls, resume
     * blinking if the service is paused on this playlist, then either adopt the service's matching
     * playlist or hand ours over, and finally consume any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Every later step null-checks audioService before use, and updatePlaybackUi returns
            // at once when it is null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            updatePlaybackUi();

            // start blinking now if we're in a paused state
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        // When the service already holds an equivalent playlist, the activity
                        // switches to the service's instance, so both sides share one object and
                        // the list shows the service's current index and playback state.
                        if (playlist.isSameAs(currentPlaylist)) {
                            playlist = currentPlaylist;
                            // Auto-play is switched off on the service each time this activity
                            // hands it a playlist or adopts one; playback starts only from
                            // explicit play intents.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else {
                        // initialize the service with the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent takes priority over plain
                    // auto-play. Both flags are cleared so a later reconnect does not start
                    // playback again. As in refreshList, it starts only when the service is stopped,
                    // or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                    // Example: service paused on this same playlist gives canAutoPlay false, so a
                    // reconnect does not restart the paused track; service paused on some other
                    // playlist gives true, and the requested track starts.
                    if (autoPlayTrack >= 0) {
                        // auto-play the item we have a position for
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            playerBound = false;
        }
    };

    /**
     * On connect it keeps the cache service instance, selects "audio_cache.dat" with switchToFile,
     * then passes this activity's own file name to requestLoadAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124550_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRequest is cleared with the connection, so nothing keeps a loader from a
            // service that is gone.
            cacheRequest = null;
        }
    };

    /**
     * Checked only by onStart and onStop to pair each bindService with one unbindService.
     */
    private boolean cacheBound;
    /**
     * Mirrors the text last put in the title view; saved under "StatusText" so it survives
     * recreation, and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * -1 means no explicit track. It is read from the "AutoPlayTrack" extra only on a fresh
     * create, and whichever of refreshList or onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh create that did not come from a notification; cleared once the
     * auto-play decision has been made.
     */
    private boolean autoPlayOnStart;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio124550.CacheSyncTask loadTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Decides whether the options menu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshSpinner falls back to progressActive while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later; saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    private View trackInfoView;
    /**
     * Track-info dialog state: these fields are written by showTrackInfo, read by onPrepareDialog
     * and round-tripped through the saved-instance bundle so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the "getting track info" dialog is
     * meant to be up, and restored from the bundle key "GettingTrackInfo".
     */
    AudioItem pendingItem;

    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewBadHtml and saved under "LastBad7Html"; volatile because
     * it may be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays describe a playlist that the manager must expand; decides
     * between loading a saved file and building the list directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reads the service position, updates the seek bar and time text, and reposts itself one
     * second later only while the service is playing, so the loop ends by itself on pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // call this Runnable again a second from now
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // call this Runnable again a second from now
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This is called by the refresh button to expand the playlist.
     */
    private void expandPlaylist() {
        // Also reached from onRestart and when the manager reports PLAYLIST_NOT_LOADED. A playlist
        // template (name, automatic source, current shuffle mode, repeat off, owner class) is
        // stored through setLastPlaylist before the service is started; the intent then names the
        // four track resource arrays and the JSON file and asks for a save after expanding.
        Context app = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.action.EXPAND",
                null, app, Radio124550_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124550/radio_playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = playlistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio124550_PlaylistManager.setLastPlaylist(expander.build());

        // expand it
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124550_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124550_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124550_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124550_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124550_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expanded playlist comes back as a PLAYLIST_EXPANDED broadcast handled by
        // PlaylistManagerReceiver, which also stops the spinner started here.
        startService(intent);
        // If the options menu has not been created yet this only sets progressActive, and the
        // spinner appears when the menu is built.
        startRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124550_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager to read the saved JSON playlist, accepting it only if it is no older than
     * maxAgeMillis. onCreate passes 0 or one day and onRestart passes DateUtils.DAY_IN_MILLIS. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.action.LOAD", null, this, Radio124550_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124550_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. Success is judged by re-checking canWriteSettings, not by
     * resultCode: if writing is now allowed and a request is pending, the flow continues to the
     * storage-permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // check our external storage permission and set the ringtone if granted
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound group ids passed as request codes by
     * requestRingtonePermission. Example: a grant for code 2 sets pendingTrackIndex as
     * TYPE_NOTIFICATION. Only the first result is checked, since a single permission is requested,
     * and the pending state is cleared after any result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_ITEM_ID_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the list index here, not a ringtone type; the type
                    // comes from the request code.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_ITEM_ID_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes are ignored. Otherwise the track plays through playTrack and a "Play"
     * analytics event is logged under "Radio".
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124550");
    }

    /**
     * Each entry carries its action as the group id and the playlist index as the item id, and
     * onContextItemSelected reads both back. Track info appears only when the item exists.
     * Ringtone also needs a phone-capable device, and the cache entry appears only for
     * downloadable, non-live items. It offers delete when the bound cache service reports the item
     * cached and download otherwise, so with the cache service unbound it always offers download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ITEM_ID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneCapable()) {
                menu.add(CONTEXT_ITEM_ID_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_ITEM_ID_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_ITEM_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // the offline cache for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(CONTEXT_ITEM_ID_DELETE_PLAYING_CACHED_ITEM, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(CONTEXT_ITEM_ID_CACHE, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Null views are ignored. Play, pause and stop each do nothing until the AudioService is
     * bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist. Because prev and next move that
                    // index when the service is on another list, Play starts from the track the
                    // user stepped to.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124550");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, the service changes track itself;
                // otherwise only the local index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    // if the audio service is not playing this playlist, just move the current track index
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    // if the audio service is not playing this playlist, just move the current track index
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle is a two-state toggle, and the toast confirms the new state.
                if (playlistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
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
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the playlist index set by onCreateItemContextMenu; -1 means the entry is not
     * one of ours and goes to super. The group id picks the action, and every handled group
     * returns true even when a null check stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // If system settings can already be written, go straight to the storage-permission
            // step; otherwise ask for write-settings access first, and onActivityResult resumes
            // the chain with the same group id and index.
            case CONTEXT_ITEM_ID_SET_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_ITEM_ID_SET_RINGTONE, index); // request permission
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_RINGTONE, index); // request permission
                    }
                }
                break;
            case CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND, index); // request permission
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND, index); // request permission
                    }
                }
                break;
            case CONTEXT_ITEM_ID_SET_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_ITEM_ID_SET_ALARM_SOUND, index); // request permission
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_ITEM_ID_SET_ALARM_SOUND, index); // request permission
                    }
                }
                break;
            // Shares the item's description as plain text, falling back to the app name; missing
            // playlist or item only shows a toast.
            case CONTEXT_ITEM_ID_SHARE:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String shareText = describeItem(selected);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case CONTEXT_ITEM_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a non-live item and plays it once the download completes. The play intent
            // names the track index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the saved JSON playlist, so playback can start after this activity is gone.
            case CONTEXT_ITEM_ID_DOWNLOAD_THEN_PLAY:
                if (playlist == null) {
                    break;
                }

                AudioItem selected = playlist.getItem(index);
                if (selected == null) {
                    break;
                }

                if (selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // create an intent to start playing when the download completes
                    int autoPlayId = RequestCodes.next();
                    Playlist pl = playlist;
                    String title = selected.title;

                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (pl != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124550_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio124550_PlaylistManager.createLoadIntent(this, "Radio124550_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);
                    if (playPendingIntent != null) {
                        // With the cache service bound, the download starts directly; otherwise
                        // the same request goes out as a DOWNLOAD intent that carries the
                        // auto-play PendingIntent.
                        if (cacheService != null) {
                            cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selected.uri);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(serviceIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio124550");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Cancels a running download of the item, and only when the cache service is bound.
            case CONTEXT_ITEM_ID_REMOVE_CACHE:
                if (playlist == null || cacheService == null) {
                    break;
                }
                selected = playlist.getItem(index);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                }
                break;
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case CONTEXT_ITEM_ID_DELETE_PLAYING_CACHED_ITEM:
                if (playlist == null) {
                    break;
                }

                selected = playlist.getItem(index);
                if (selected != null) {
                    Intent downloadIntent;
                    if (cacheService == null) {
                        downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selected.uri);
                        startService(downloadIntent);
                    } else {
                        cacheService.deleteFromCache(selected.uri);
                    }
                }
                break;
            // Downloads without auto-play: AUTOPLAY is false on the intent path, and download() is
            // used on the bound path.
            case CONTEXT_ITEM_ID_CACHE:
                if (playlist == null) {
                    break;
                }
                selected = playlist.getItem(index);
                if (selected == null) {
                    break;
                }

                if (selected.isDownloadable() && !(selected.type.isLiveStream())) {
                    Intent downloadIntent;
                    if (cacheService == null) {
                        // tell the cache service to download the item without playing it
                        downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.download(selected.uri);
                    }
                }
                break;
            // If the index is the service's current track on this playlist, playback stops first
            // and then the saved progress resets to 0; any other item only has its progress reset,
            // which needs the cache service. The list is redrawn only when one of these ran.
            case CONTEXT_ITEM_ID_REMOVE_PLAYING_CACHED_ITEM:
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean listChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // stop the item that is playing before resetting it
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.stopPlayback();

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    listChanged = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    listChanged = true;
                }
                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 14: // also plays the selected track
            case CONTEXT_ITEM_ID_PLAY:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124550");
                break;
            // Pause and stop act only when the index is the service's current track on this same
            // playlist; otherwise nothing is sent.
            case CONTEXT_ITEM_ID_PAUSE_PLAYING_CACHED_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_ITEM_ID_STOP_PLAYING_CACHED_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the radio controls and the list, restores saved state, decides auto-play and then
     * either asks the manager to load or expand the playlist or builds it straight from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124550_activity_title);

        // inflate the radio controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id written in its own layout.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();

            // hide the stub if nothing was inflated
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already set, and this activity handles their
        // clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up only while it still holds -1.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // hadTrackInfo becomes true when the track-info dialog was showing or a fetch was pending
        // before recreation; it only changes the maximum playlist age passed to loadPlaylist
        // below.
        boolean hadTrackInfo = false;
        if (bundle != null) {
            hadTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The restored title is put back into the view at once.
                setTrackTitle(statusText);
            }

            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh create (null bundle), so a rotation does not replay the launch
            // request.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: launcher start gives true, a start from a notification gives false, and any
        // recreation gives false.
        autoPlayOnStart = (bundle == null) && !fromNotification;

        // When the manager is idle: an expandable playlist is loaded from the saved file, and any
        // other is built from the resource arrays and shown at once. When it is busy, its result
        // arrives through PlaylistManagerReceiver instead.
        if (Radio124550_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124550_track_types, R.array.Radio124550_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // accept a saved playlist up to a day old unless track info is being restored
                loadPlaylist(hadTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124550/radio_playlist_66";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Radio124550_track_files,
                        R.array.Radio124550_track_titles,
                        R.array.Radio124550_track_descriptions,
                        R.array.Radio124550_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = playlistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                // The directly built playlist goes into the adapter at once through refreshList,
                // which also handles auto-play if the service is already bound.
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Chained assignment: both flags receive the same isExpandable result, and only on
                // a fresh create, since a recreation restores them from the bundle.
                playlistExpandable =
                        refreshNeeded = Playlist.isExpandable(this, R.array.Radio124550_track_types, R.array.Radio124550_track_files);
            }
            // If the manager is expanding the list, the refresh spinner is started (or deferred
            // until the menu exists).
            if (Radio124550_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take their colour from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it; OK and cancel clear showingTrackInfo so the dialog is not restored after recreation. The
     * progress dialog is indeterminate and its cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_ID_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance, so the next showDialog
                            // builds a fresh dialog. All of this runs only while a task is
                            // pending.
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when refreshNeeded is set, and a spinner requested before the menu
     * existed starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the superclass's three-argument overload, passing the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running fetch, stops blinking and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkController.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding. Share prefers the service's now-playing
     * text plus the URI of a remote item, then the playlist's current item, then the app name. The
     * shuffle entries leave result false, so super.onOptionsItemSelected still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                result = true;
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124550");
                break;
            case R.id.share:
                result = true;

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not shared. Example: text
                    // "Song A" on a remote item gives the listening_to string for "Song A", then a
                    // space and the item URI.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }

                    // include the item's location where it has one
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.goto_current_track:
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }

        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position and playback state to the activity's preferences, and marks that no
     * instance is being retained.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. The info dialog is filled only while showingTrackInfo is set and
     * its view exists. Each section (artist, album, year, stream status, description) shows
     * heading, divider and text only when its string is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo == false || trackInfoView == null) {
                    break;
                }
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or missing title is replaced with the track_has_no_title string.
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                trackInfoDividerView = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                trackInfoDividerView = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                trackInfoDividerView = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out; a
                            // scroll offset saved before recreation is then applied.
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
                    if (trackInfoHeadingView != null) {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDividerView != null) {
                        trackInfoDividerView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Picks a fetch by item kind: a live stream uses StreamInfoTask unless its URI
                // equals lastBadHtml, in which case empty info is shown directly; an asset uses
                // AssetInfoTask; anything else uses RemoteInfoTask. Each result goes to
                // showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem lastItem = pendingItem;

                    if (lastItem.type.isLiveStream()) {
                        if (isNewBadHtml(lastItem.uri)) {
                            pendingItem = lastItem;

                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(lastItem, trackInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{lastItem.uri});
                        } else {
                            showTrackInfo(lastItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = lastItem;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(lastItem, trackInfo);
                            }
                        };

                        if (lastItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            pendingTask = assetTask;

                            try {
                                String uri = lastItem.uri;
                                Playlist pl = playlist;
                                String folder = pl != null ? pl.folder : null;
                                String assetPath;
                                // Example: folder "radio" and uri "a.mp3" open the asset
                                // "radio/a.mp3"; a null or empty folder opens the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + uri;
                                } else {
                                    assetPath = uri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // empty info is posted, so the progress dialog still gives way to
                                // the info dialog.
                                ex.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(lastItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{lastItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is removed through a post, so the
                    // removal runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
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
     * For expandable playlists: reset ads, then expand again if the manager reports EXPANDED, or
     * reload the saved file if it reports SAVED; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124550_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained before delegating; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read from the
     * live view only while it is showing; otherwise the last stored offset is saved with the other
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent and AudioCacheService
     * (BIND_AUTO_CREATE creates each if needed), and registers the three receivers. Each receiver
     * is created only while its field is null and onStop nulls them, so repeated onStart calls
     * never register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // look up the player preference
        streamType = PodcastPreferences.getPlayerType(this);

        // connect to the audio playback service
        if (playerBound == false && bindPending == false) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register a broadcast receiver so we can be informed of any track changes and play/pause state changes
        // via Intents that come from the Audio service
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service has connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services and unregisters the receivers. Then it removes the progress
     * callbacks from both views so the position loop stops, drops the cached title view and seek
     * bar, and clears any spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && Radio124550_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister the Intent receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister the Intent receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch: only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int text) {
        if (swatch != -1) {
            swatchColor = swatch;

            // update the playback controls with the correct background color.
            LinearLayout playControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the toolbar theme's primary colour is used; any other value is taken as the colour
     * as it is. The accent colour comes from the same theme, with toolbarColor as the fallback
     * argument. Play, pause and stop icons are tinted and the title and time text recoloured.
     */
    private void applyToolbarTheme(int toolbarText) {
        if (toolbarText == -1) {
            // no color given, so take it from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = toolbarText;
        }

        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView controlButton = (ImageView)findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        controlButton = (ImageView)findViewById(R.id.stop);
        if (controlButton != null) {
            controlButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist in, then restores the
     * scroll position. Auto-play follows the same rule as onServiceConnected: an explicit track
     * wins over plain auto-play, and playback starts only when the service is stopped or paused on
     * another playlist. Without a bound service nothing is consumed, and onServiceConnected
     * decides later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124550));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last position here
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    if (!autoPlayOnStart) {
                        return;
                    }
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The index goes to the playlist first, but the item is taken from the adapter, so nothing
     * plays until refreshList has installed an adapter or when the adapter returns no item. With
     * the service bound, the playlist is handed over and a play intent with the index is started.
     * trackTitleView is cleared so the next UI update writes the new title; if the bind has
     * dropped, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selected != null) {
            // check if we have an audioService to play with
            if (audioService != null) {
                // copy over the current playlist to the service and start playing

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (playerBound == false) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A fixed preference file name, separate from the per-activity file used by getPreferences for
     * the scroll position.
     */
    private SharedPreferences audioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the playlist's own mode, then the service's mode, then SEQUENTIAL. mode
     * starts null, so the null check always passes.
     */
    private Playlist.ShuffleMode playlistMode() {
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
     * Scrolls to the "listIndex" stored by savePlaylistState; 0, the top row, when nothing has
     * been stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playback
     * state name and current track of the playlist. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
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
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as not
     * capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds an equivalent playlist, whether playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the time view on first use and keeps it; does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adding the URI for
     * remote items. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)". With no
     * title the URI is used alone, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;
            boolean gotYear = year != null && year.length() > 0;
            text = item.title;
            if (gotAlbum || gotArtist || gotYear) {
                text += " (";
                if (gotAlbum) {
                    text += album;
                    if (gotArtist) {
                        text += ", " + artist;
                    }
                    if (gotYear) {
                        text += ", " + year;
                    }
                }
                else if (gotArtist) {
                    text += artist;
                    if (gotYear) {
                        text += ", " + year;
                    }
                }
                else if (gotYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs only while the service holds this playlist. The title is written only when no title
     * view is cached, which playTrack forces by clearing it. Removing progressRunnable before
     * posting keeps repeated calls from starting more than one position loop.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingCurrentPlaylist() == false) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // update the current position; -1 means there is no position
            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // keep updating the position while playing
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        // show the right button based on being playing or not; stop is always visible
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The current playlist is handed over through setLastPlaylist before the SAVE intent is
     * started; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.action.SAVE", null, this, Radio124550_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124550_playlist.json");
        Radio124550_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the refresh item present, it shows the spinner view and clears progressActive;
     * otherwise progressActive remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names, and any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int messageRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(messageRes);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist (which may be the same
     * object), stores it under "PLAYLIST_MODE" and shows a toast only when a message is given; the
     * menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = audioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Goes through the service's setter, then updates the local playlist and stores the mode under
     * "REPEAT_MODE"; toast only with a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = audioPreferences();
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

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * for TYPE_RINGTONE a phone-capable device. Each failure shows its own toast. The work then
     * goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            // tell the user that they need a non-stream item for this to work
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // a ringtone can only be set on a device with phone capability
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
     * index is stored in pendingTrackIndex and read back as a list index.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        // The group id is stored and reused as the permission request code, so
        // onRequestPermissionsResult can turn the grant back into a ringtone type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Already granted: act at once and clear the pending state. Otherwise show a rationale
        // dialog first when the system asks for one, or request the permission directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (pendingRequestCode) {
                case CONTEXT_ITEM_ID_SET_RINGTONE:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_ITEM_ID_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ITEM_ID_SET_ALARM_SOUND:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio124550.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // clear the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings screen for this package with request code 50. Declining or cancelling clears
     * the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the result comes back in onActivityResult
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI gives true.
     */
    private boolean isNewBadHtml(String lastUrl) {
        return lastUrl != null && lastUrl.equals(lastBadHtml) == false;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * May be called from a task callback, so the pending fields are cleared at once and the dialog
     * work is posted to the handler. Example: a song title "X" makes the title the item title, two
     * line breaks, then "X"; a non-zero status selects the "online" text. Artist, album and year
     * are set empty, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // TrackInfo2.empty() is compared by identity, as the empty marker.
                    if (info != null && info != TrackInfo2.empty()) { // use the stream info unless it is the empty marker
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * One Toast is kept and its text replaced, so a new message replaces the one on screen rather
     * than queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // reuse a single toast so messages replace each other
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
     * Always clears progressActive, so a deferred spinner request is also dropped.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Pause shows only while playing this playlist, and play shows otherwise, so exactly one of
     * the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands the service's playback state over to a newly loaded playlist and gives it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Works only with both a service and a new playlist. If the service holds a playlist that
        // does not match, it must be the same as the new one or nothing is handed over. The
        // service's position is found again: its own index is kept if it still points at the
        // service's current item, otherwise the item is searched by identity and then by URI, and
        // only a valid index is applied. The service's playback state is then copied.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // find the item the service is on, first by item, then by URI
                    int currIndex = currentPlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currIndex = newPlaylist.indexOf(currentItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }

                    // move to the saved position
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            // initialize the service with the playlist but don't start playing
            audioService.setPlaylist(newPlaylist);
            // The service gets the playlist without being told to play, and auto-play is left as
            // it is.
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. On STATE_CHANGED the state
     * extra must name a PlaybackState constant, since valueOf throws otherwise. Preparing and
     * Playing show pause and stop blinking; Paused shows play and starts blinking; Stopped resets
     * position and time and clears the title unless it shows no_track. The list is redrawn after
     * each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // make the time blink
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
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
                // The position extra defaults to 0 and also drives the seek bar when one is
                // cached.
                if (seekBar != null) {
                    int posn = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    setCurrentTimeText(TimeFormatter.format(posn));
                } else {
                    int posn = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(posn));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track string. While the service is stopped,
                // real text is blanked unless the title currently shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // don't show the "Now Playing" text if the player is stopped
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the service's state. The activity field must be set before execute, the cancel flag
     * is checked once per item, and the Boolean result tells onPostExecute whether to redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio124550 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean viewNeedsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean haveWifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrentItem is only acted on together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(currentUrl)) {
                                // check the item's cache state against whether its file exists
                                CacheItem info = activity.cacheService.getCacheItem(currentUrl);
                                // A complete entry is marked incomplete when its file is missing.
                                if (info.cached) {
                                    // A record marked cached whose file is missing or unnamed is
                                    // marked not cached.
                                    boolean canAccessFile = activity.cacheService != null &&
                                            info.fileName != null &&
                                            info.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(info.fileName)).exists();
                                    if (!canAccessFile) {
                                        activity.cacheService.setItemFlag(currentUrl, false);
                                        viewNeedsUpdate = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record is marked cached when its file exists
                                    // and reset to NONE when it does not; either way the view
                                    // needs an update.
                                    boolean canAccessFile = activity.cacheService != null &&
                                            info.fileName != null &&
                                            info.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(info.fileName)).exists();

                                    if (canAccessFile) { // complete
                                        activity.cacheService.setItemFlag(currentUrl, true);
                                    } else { // data is gone or invalid
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsUpdate = true;
                                }

                                // start queued downloads when on wifi
                                CacheItem.CacheState state = info.state;
                                // Queued downloads start only on wifi, and only for downloadable,
                                // non-live items.
                                if (haveWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // only the service's current item can be playing
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.STOPPED);
                                        viewNeedsUpdate = true;
                                    }
                                }
                            }

                            // treat the current item differently
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item takes the service's live state: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and NONE otherwise,
                                // which is not written.
                                CacheItem.CacheState currentState = activity.audioService.isPlaying() ?
                                        (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                                        (activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.NONE);
                                if (currentState != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setItemStatus(currentUrl, currentState);
                                    viewNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String currentUrl = item.uri;

                            if (activity.cacheService.isDownloaded(currentUrl)) {
                                // check the item's cache state against whether its file exists
                                CacheItem info = activity.cacheService.getCacheItem(currentUrl);
                                if (info.cached) {
                                    boolean canAccessFile = activity.cacheService != null &&
                                            info.fileName != null &&
                                            info.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(info.fileName)).exists();
                                    if (!canAccessFile) {
                                        activity.cacheService.setItemFlag(currentUrl, false);
                                        viewNeedsUpdate = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canAccessFile = activity.cacheService != null &&
                                            info.fileName != null &&
                                            info.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(info.fileName)).exists();

                                    if (canAccessFile) { // complete
                                        activity.cacheService.setItemFlag(currentUrl, true);
                                    } else { // data is gone or invalid
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    viewNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return viewNeedsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass finished without cancellation and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean)result;
            if (isCancelled() == false && updateView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Matches both SetRingtoneService results, and neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's last playlist, keeping the
     * shuffle mode and resetting repeat to OFF, then sync it with the service and redraw.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reinit = true;
                // Decided before the playlist is replaced: false when the service is unbound or
                // holds a different list, true when it holds none or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    reinit = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode comes from the previous
                // playlist and carries over to the loaded one.
                Playlist.ShuffleMode shuffle = playlistMode();
                Playlist current = Radio124550_PlaylistManager.getLastPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // The loaded list is saved straight back through the manager after it is
                    // shown.
                    savePlaylist();

                    if (reinit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service already paused on this list makes the time blink at once, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // start blinking the time now because we're paused
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reinit = true;
                // Same handover as PLAYLIST_LOADED, without the save and the playback UI refresh;
                // the spinner stops even when no playlist was produced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    reinit = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = playlistMode();
                Playlist current = Radio124550_PlaylistManager.getLastPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (reinit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
}
