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
 * Listens for the transport buttons' clicks, and for the playlist adapter's row taps and row
 * context menus; refreshPlaylistView passes this activity to PlaylistAdapter for those roles.
 */
public class Shoutcastradio_1584011012_f2c84833cb extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean autoStartEnabled = true;

    /**
     * Holds -1 until onCreate resolves the app-name resource id through AppInfo.getAppNameId; the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Holds the sound type of a ringtone request in progress: 1 ringtone, 2 notification, 3 alarm,
     * -1 none. The same number is also the request code given to requestPermissions, so
     * onRequestPermissionsResult maps its case back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Holds the playlist row of a ringtone request in progress, or -1; it is set and cleared
     * together with pendingPermissionType.
     */
    private int pendingItemIndex = -1;

    /**
     * Binds the activity to the playback service. On connect it takes the service object from the
     * binder, refreshes the now-playing UI, restarts the paused-time blink, reconciles the two
     * playlists, and then runs any auto-play requested for this launch.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks that follow cover the case where the binder's reference yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if ((audioService != null) && isPlayingOurPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty playlist equal to ours, the activity adopts
            // the service's instance so both share one current index and state, and the adapter is
            // pointed at it. A service with no playlist, or an empty one, is given ours instead. A
            // different non-empty playlist in the service is left in place.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 3 is written here each time this class hands a playlist to the
                        // service, and it is also sent as the PLAYER_TYPE extra in the start
                        // intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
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
                // A track index passed in the launch intent takes priority over auto-playing the
                // first track, and both flags are cleared so playback starts only once per launch. As
                // in refreshList, it starts only when the service is stopped, or paused on another
                // playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStart reads it, together with bindPending, to
            // decide whether to bind again.
            serviceBound = false;
        }
    };
    /**
     * Null until onServiceConnected runs; onDestroy clears it again.
     */
    private AudioService audioService = null;
    /**
     * Replaced in onStart by the value read through PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both toolbar colors get their real values in applyToolbarColor, which onCreate calls with -1
     * and onToolbarSwatchReady calls with the swatch's toolbar color.
     */
    private int toolbarColor = -0x20000001;
    private int toolbarAccentColor = -0x20000001;
    /**
     * Background color for the music controls, set from onToolbarSwatchReady when the swatch is
     * not -1.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. bindPending is set when
     * bindService is called, so onStart does not issue a second bind while one is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; with the values given here only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Looked up on demand by setCurrentTime and used as the target of the blink and of the
     * progress updater's reposts.
     */
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Flipped on each blink step so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Handler created on the activity's main thread; track-info results and dialog removals are
     * posted through it so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * When the cache service connects, it calls switchToFile with the shared cache file name first
     * and then requestLoadAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Shoutcastradio_1584011012_f2c84833cb_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioHolder playlistLoader;

    // Toggles the elapsed time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the view when the flag is set and hides it otherwise, then flips
                // the flag, so successive runs alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every second while the service is playing; onStop removes pending posts from
     * both views it may have been posted on.
     */
    private Runnable progressUpdater = new ProgressUpdater();

    /**
     * True while track-info dialog 2 is open. It is cleared by the dialog's OK button and by
     * cancel, and saved so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Track-info texts that onPrepareDialog shows; showTrackInfo fills them and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched while progress dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable, so a recreated activity treats the fetch as still in
     * progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream URI with this value; when they are equal, the stream
     * query is skipped and empty info is shown. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is cleared once
     * auto-play has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resources need the playlist manager to load or expand them, rather than
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; the first track plays once
     * the playlist and the service are both available.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh menu entry, kept only when needRefreshAction is set; null before the options menu
     * exists, in which case startRefreshAnimation records progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A refresh spinner was requested before the menu item existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean progressPending;

    private static String getEventName() {
        // Returns "radio_event": the literal lowercased with the suffix appended.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as -1 are dropped before any playback or analytics logging.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584011012_f2c84833cb");
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back through getItemId. Nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row's item exists; otherwise the
                // header uses the generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasPhoneService, which returns true when the telephony
            // service is unavailable or reports a phone type other than none.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Shoutcastradio_1584011012_f2c84833cb_activity_title));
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
        // Reachability of the parent is decided by the shared static checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the write-settings screen. If writing is now allowed and a request is
     * pending, the flow continues to the storage permission step; if not, the pending request is
     * dropped. If writing is allowed but nothing is pending, nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    applyRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, including the write-settings one, is passed on to the superclass
        // afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop send action intents to the
     * service; previous and next go to the service only when it is playing our playlist and
     * otherwise just move the local current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given our playlist before the play intent is sent, so the
                // TRACK_INDEX extra refers to this playlist's rows. The current index is used, or
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Commands go through startService with the service's own action strings, which
                // puts the service in the started state instead of depending only on this
                // activity's binding.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584011012_f2c84833cb");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // Only when the service holds our playlist does previous go to the service. Otherwise
            // the local index moves back and the list is redrawn so the highlighted row follows
            // it, without starting playback.
            if (isPlayingOurPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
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
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            // mode is read as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices: the item id is the row index and the group id picks the
     * action. Items with id -1 and unknown groups go to the superclass; every handled group
     * returns true, even when its conditions stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission. If it is missing, the prompt
            // opens the system screen and onActivityResult resumes with the stored type and row;
            // otherwise the flow goes straight to the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, trackIndex);
                    } else {
                        promptWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, trackIndex);
                    } else {
                        promptWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, trackIndex);
                    } else {
                        promptWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: {
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // formatNowPlaying builds the share text from the row's title, artist,
                            // album, year and remote URI; if the result is empty, the text falls
                            // back to the app name.
                            String nowPlaying = formatNowPlaying(item);
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            // Group 6 stores the row and shows progress dialog 3; onPrepareDialog then starts the
            // matching background fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads a file and plays it when finished. A PendingIntent for the player
            // carries the row index, player type, playlist id, manager prefix and title, plus a
            // second PendingIntent that loads the saved playlist JSON through the manager. Live
            // streams and non-downloadable rows are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps it from matching
                            // an earlier one. With flags 0, a match would return the existing
                            // PendingIntent with its old extras, such as another row's
                            // TRACK_INDEX.
                            int requestCode = RequestCodes.next();
                            Playlist localPlaylist = this.playlist;
                            // The row's title is sent as the TITLE extra, and only when it is
                            // non-empty.
                            String artist = item.title;
                            Intent playerStartIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                            playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (localPlaylist != null) {
                                playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID",
                                        localPlaylist.playlistId);
                            }
                            playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.getActionPrefix());
                            if (artist != null && !artist.isEmpty()) {
                                playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", artist);
                            }

                            Intent managerLoadIntent = Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584011012_f2c84833cb_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0);
                            playerStartIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            int flags = 0;
                            PendingIntent playerStartPendingIntent = PendingIntent.getService(this, requestCode, playerStartIntent, flags);
                            if (playerStartPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the service
                                // is started with a DOWNLOAD intent whose AUTOPLAY extra is true
                                // and which carries the same player PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, playerStartPendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                            playerStartPendingIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584011012_f2c84833cb");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playing. A bound cache service gets a direct download
            // call and the inner break skips startService; unbound, the service is started with a
            // DOWNLOAD intent whose AUTOPLAY extra is false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent startIntent;
                            if (audioCacheService == null) {
                                startIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(item.uri);
                                break;
                            }
                            startService(startIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; when it is not connected the choice does
            // nothing.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584011012_f2c84833cb");
                break;
            }

            // Group 16 pauses only if the service holds our playlist and the chosen row is its
            // current track; any other row leaves playback alone.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean actionTaken = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            actionTaken = true;
                        }
                    }
                    if (actionTaken) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            // Group 17 applies the same current-row check as group 16 before sending the stop
            // action.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean actionTaken = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            actionTaken = true;
                        }
                    }
                    if (actionTaken) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            // Group 18 resets the saved position of a row to 0. If the row is the one playing,
            // playback is stopped first so the service does not keep advancing the position it is
            // resetting. The list is redrawn only when a reset was actually recorded.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean progressChanged = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        progressChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            progressChanged = true;
                        }
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Group 19 removes the row's cached file. It calls the bound service directly and
            // breaks before startService, or, when unbound, starts the service with a DELETE
            // intent for the URI.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        Intent startIntent;
                        if (audioCacheService == null) {
                            startIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                        } else {
                            audioCacheService.deleteFromCache(item.uri);
                            break;
                        }
                        startService(startIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the activity in order: the controls stub, the button listeners and the list,
     * restored state, auto-play flags from the intent, then the playlist source. If the manager
     * service is idle, an expandable playlist is loaded from the manager's JSON file and any other
     * is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1584011012_f2c84833cb_activity_title);

        // The stub is replaced by the radio controls layout. With NO_ID, inflate leaves the
        // inflated root's own id in place instead of overwriting it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here; updatePlayPauseButtons repeats the lookup if a
        // reference is still null.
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
        // setHasFixedSize is set because the rows do not change the RecyclerView's own size, so
        // adapter changes need not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        boolean wasShowing = false;
        // On recreation, wasShowing becomes true when the info dialog was open or a fetch was in
        // progress (a saved pendingTrackItem); that forces a fresh playlist load below.
        if (savedInstanceState != null) {
            wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                wasShowing = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read only on a fresh creation, so recreating after rotation
            // does not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch from the notification leaves autoPlayFirstTrack false, so returning to a
        // running player does not restart it at row 0.
        if ((savedInstanceState == null) && !fromNotification) {
            autoPlayFirstTrack = true;
        }
        // If the manager is not already loading or expanding, the track-type and file arrays
        // decide whether the playlist is expandable. If they do, a LOAD request goes to the
        // manager and the list fills when PLAYLIST_LOADED arrives; if they do not, the playlist is
        // built here and shown at once.
        if (!Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypeResources = R.array.Shoutcastradio_1584011012_f2c84833cb_track_types;
            int trackFileResources = R.array.Shoutcastradio_1584011012_f2c84833cb_track_files;
            this.playlistExpandable = Playlist.isExpandable(this, trackTypeResources, trackFileResources);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A cached playlist less than one day old is reused, while a
                // max age of 0 forces a fresh load when the track-info dialog was open.
                long maxAgeMillisecs = (!showingTrackInfo && !wasShowing) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1584011012_f2c84833cb/radio_playlist_67";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Shoutcastradio_1584011012_f2c84833cb_track_files, R.array.Shoutcastradio_1584011012_f2c84833cb_track_titles, R.array.Shoutcastradio_1584011012_f2c84833cb_track_descriptions, R.array.Shoutcastradio_1584011012_f2c84833cb_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                int trackTypeResources = R.array.Shoutcastradio_1584011012_f2c84833cb_track_types;
                int trackFileResources = R.array.Shoutcastradio_1584011012_f2c84833cb_track_files;
                this.playlistExpandable = Playlist.isExpandable(this, trackTypeResources, trackFileResources);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor read the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds dialog 2 (track details) and dialog 3 (indeterminate progress while fetching them);
     * other ids go to the superclass. Dialog 3 is removed with removeDialog when finished, so each
     * later showDialog(3) builds a fresh instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogInterface = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogInterface = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Shoutcastradio_1584011012_f2c84833cb.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1584011012_f2c84833cb.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialogInterface = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the task and clears pendingTrackItem, so a later state
                // save does not record a fetch as still in progress.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Shoutcastradio_1584011012_f2c84833cb.this.trackInfoTask != null) {
                            Shoutcastradio_1584011012_f2c84833cb.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1584011012_f2c84833cb.this.trackInfoTask = null;
                            Shoutcastradio_1584011012_f2c84833cb.this.pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialogInterface = super.onCreateDialog(id);
                break;
            }
        }
        return dialogInterface;
    }

    /**
     * Share is pinned to the toolbar with its icon when shareActionEnabled is set and removed
     * otherwise. The refresh entry stays only when needRefreshAction is set; then its reference is
     * kept and a spinner deferred through progressPending is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            if (progressPending) {
                startRefreshAnimation();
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
     * Cancels the track-info task, drops the pending row and service reference, and stops the
     * blinker before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles options items. The repeat choices need a playlist. The shuffle choices leave handled
     * false, so after the mode is set those items also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the service while it is active, using its now-playing text
            // unless it is the no_track placeholder, followed by the URI of a remote item.
            // Otherwise it comes from the playlist's current row through formatNowPlaying, and
            // finally from the app name when both are empty.
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && (title.length() > 0) && !title.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;

            // The scroll position is saved before the expansion replaces the list;
            // refreshPlaylistView restores it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584011012_f2c84833cb");
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Stores the list position, playback state and current row in this activity's preferences each
     * time it leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored track-info fields: the title falls back to
     * track_has_no_title, and each other section's heading, rule and text are hidden when its
     * value is empty. Dialog 3 starts the fetch that suits the row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo the fields are left as they were. That is why showTrackInfo
            // sets the flag before calling showDialog(2).
            if (!showingTrackInfo || (this.trackInfoView == null)) {
                return;
            }

            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView detailText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailText != null) {
                    detailText.setText(this.trackInfoArtist);
                    detailText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            detailText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailText != null) {
                    detailText.setText(this.trackInfoAlbum);
                    detailText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            detailText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailText != null) {
                    detailText.setText(this.trackInfoYear);
                    detailText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            detailText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailText != null) {
                    detailText.setText(this.trackInfoShoutcast);
                    detailText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            detailText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (detailText != null) {
                    detailText.setText(this.trackInfoDescription);
                    detailText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling before that would not reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
            }
            return;
        }

        if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            // With no pending row there is nothing to fetch. The dialog is removed through a
            // posted call so it happens after the current prepare step finishes.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams are queried with StreamInfoTask unless their URI equals lastBadHtml, in
            // which case empty info is shown at once without a request.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    TrackInfo2 newTrackInfo = TrackInfo2.empty();
                    showTrackInfo(item, newTrackInfo);
                }
            } else {
                this.pendingTrackItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                // Assets are opened from the APK with the playlist folder as prefix; for example
                // folder "music" and URI "a.mp3" give "music/a.mp3". An IOException clears the
                // task and pending row and removes the progress dialog.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !("".equals(folder))) {
                            assetName = folder + '/' + assetName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Any other non-stream row is fetched by RemoteInfoTask using its URI.
                    RemoteInfoTask urlTask = new RemoteInfoTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type 1, 2 or 3 used in requestPermissions, and the row comes
     * from pendingItemIndex. After any result, including other codes passed to the superclass, the
     * pending pair is reset to -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step: EXPANDED
     * expands again and SAVED reloads the saved file if it is under one day old. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maxAgeMillisecs);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the title text and the menu flags so onCreate can rebuild them.
     * The dialog's scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to both services and registers the broadcast receivers. Each receiver is created only
     * when its field is null, and onStop nulls them, so repeated starts never register the same
     * receiver twice. updateNowPlayingUi runs even before the service connects and does nothing
     * while audioService is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE extra travel in the binding intent.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters the receivers and removes pending progress
     * updates from both views the updater may have been posted on.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes updateNowPlayingUi fetch the service's now-playing
        // text again on the next start, because it sets the title only when this field is null.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the toolbar color is passed on,
     * where -1 again means the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbar) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Second step of the ringtone flow: checks WRITE_EXTERNAL_STORAGE. If a rationale is due, a
     * confirm dialog asks first; otherwise the permission is requested with the sound type as
     * request code and onRequestPermissionsResult continues. If the permission is already granted,
     * the sound is set at once.
     */
    private void applyRingtoneWithPermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingItemIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is read when the user confirms,
                                        // and still holds the type stored at the start of this
                                        // method.
                                        ActivityCompat.requestPermissions(
                                                Shoutcastradio_1584011012_f2c84833cb.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the context-menu type to the RingtoneManager constant: 1 ringtone, 2
                // notification, 3 alarm. Other values set nothing but still clear the pending
                // pair.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. Every broadcast is ignored unless
     * the service is playing our playlist, so another station's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button and stops the blink with the time visible.
                    // It also resets the bar and the time to 0:00 so the previous track's position
                    // is not shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blink, so the frozen time
                    // flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the progress to 0 and shows play. The title is blanked unless
                    // it is the no_track placeholder, which stays.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        String noTrack = getString(R.string.no_track);
                        if ((statusText != null) && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // SEEK_POSITION is in milliseconds; it moves the seek bar and the
                        // formatted time, or only the time when the bar is not found.
                        int posMillisecs = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(posMillisecs);
                        setCurrentTime(TimeFormatter.format(posMillisecs));
                    } else {
                        int posMillisecs = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(posMillisecs));
                    }
                } else {
                    if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // A null or empty text becomes the no_track placeholder. A non-empty text
                        // arriving while the service is stopped blanks the title, unless the title
                        // currently shows the placeholder or is null, in which case the new text
                        // is shown.
                        String newText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                        if ((newText != null) && (newText.length() != 0)) {
                            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                                String noTrack = getString(R.string.no_track);
                                if ((statusText != null) && !statusText.equals(noTrack)) {
                                    newText = "";
                                }
                            }
                        } else {
                            newText = getString(R.string.no_track);
                        }
                        setTrackTitle(newText);
                    } else {
                        if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // An error message from the service replaces the title text; a missing
                            // message leaves the title unchanged.
                            if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                                if (error != null) {
                                    setTrackTitle(error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state for each playlist row, and returns whether any record changed. The activity
     * field must be set before execute, since doInBackground reads through it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Shoutcastradio_1584011012_f2c84833cb activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean dataChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Queued rows are downloaded only while NetworkState reports the device online.
                boolean canDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, playingItem is
                    // AudioItem.empty(), which the rows are compared against in place of the
                    // playing item.
                    AudioItem playingItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount)
                            && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsActive = item.isSameAs(playingItem);

                            // For a downloaded record flagged as cached, the flag is cleared when
                            // its file is missing. For a DOWNLOADED record not yet flagged, the
                            // flag is set when the file exists and the state reset to NONE when it
                            // does not.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if ((activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        fileFound = audioFile.exists();
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if ((activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        fileFound = audioFile.exists();
                                    }
                                    if (fileFound) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable, non-stream rows are handed to the
                                // downloader. Otherwise a row marked PLAYING or STREAMING that is
                                // not the current track of the active playlist is set back to
                                // STOPPED.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsActive || !trackIsActive) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. The continue leaves the record
                            // unchanged in any other state.
                            if (playlistIsActive) {
                                if (trackIsActive) {
                                    CacheItem.CacheState playbackState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            playbackState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            playbackState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            playbackState = CacheItem.CacheState.PAUSED;
                                        } else {
                                            continue;
                                        }
                                    }
                                    activity.audioCacheService.setItemStatus(uri, playbackState);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a bound audio service only the file checks run. The continue
                    // statements skip dataChanged for rows whose records were already right.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount)
                            && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    if ((activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        fileFound = audioFile.exists();
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileFound = false;
                                    if ((activity.audioCacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(filePath);
                                        fileFound = audioFile.exists();
                                    }
                                    if (fileFound) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dataChanged = true;
                            }
                        }
                    }

                }
            }
            return dataChanged;
        }

        /**
         * Redraws the list only when the task was not cancelled and a record changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager. A loaded or expanded playlist replaces ours with
     * repeat OFF and the current shuffle mode, is synced with the service and shown. A failed load
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held no playlist or the one being replaced.
                boolean playlistIsActive = (audioService != null)
                        && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back at once so the manager's file holds the
                    // repeat and shuffle settings just applied.
                    savePlaylist();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to expanding the playlist from the track resources.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean playlistIsActive = (audioService != null)
                                && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        Playlist newPlaylist = Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.getLoadedPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            if (playlistIsActive) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        stopRefreshAnimation();
                    } else {
                        if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // valueOf throws if the STATUS extra is not a PlaylistStatus name;
                                // only ERROR_EXPANDING has an effect.
                                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                                if (statusText != null) {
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
                    }
                }
            }
        }
    }

    /**
     * Each run copies the service's position into the seek bar and the time text; a position of -1
     * shows 0:00. It posts itself again after 1000 ms only while the service is playing, so the
     * chain ends by itself once playback stops.
     */
    private class ProgressUpdater implements Runnable {
        private ProgressUpdater() {
            super();
        }

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long millisecs = 1000L;
                        progressBar.postDelayed(progressUpdater, millisecs);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long millisecs = 1000L;
                        currentTimeView.postDelayed(progressUpdater, millisecs);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * An argument of -1 takes the primary color of the toolbar theme when one is set, and
     * otherwise keeps the previous toolbarColor. The accent is the theme's secondary color,
     * computed with toolbarColor as its fallback value. Play, pause and stop are tinted with
     * SRC_IN and the title and time text use the same color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = textColor;
            }
        } else {
            toolbarColor = textColor;
        }
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds share text: the title, then the non-empty artist, album and year in parentheses
     * joined by ", ", then the URI for remote items, all wrapped in listening_to. For example
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Without a title
     * only the URI is used, and a null item gives an empty value inside the wrapper.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String text = item.title;
            if (text != null && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                nowPlaying = text;
            } else {
                String trackName = item.uri;
                if ((trackName != null) && (trackName.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requests a fresh expansion from the playlist manager. A playlist built with this activity's
     * name, source and modes is stored as the manager's loaded playlist first, then the EXPAND
     * intent carries the four resource-array ids, the JSON file name and a save-after-expanding
     * flag. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1584011012_f2c84833cb/radio_playlist_67";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist updatedPlaylist = expander.build();
        Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.setLoadedPlaylist(updatedPlaylist);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584011012_f2c84833cb_track_files);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584011012_f2c84833cb_track_titles);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584011012_f2c84833cb_track_descriptions);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584011012_f2c84833cb_track_types);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584011012_f2c84833cb_playlist.json");
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Returns true when the telephony service is unavailable or reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameResId);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMillisecs; a
     * max age of 0 forces a fresh load. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent startIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.action.LOAD", null,
                this, Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584011012_f2c84833cb_playlist.json");
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(startIntent);
    }

    /**
     * Plays a row: sets it as current, gives the service our playlist and sends the play action
     * with the row index. The item is read from the adapter, so nothing is sent while the list has
     * no adapter or the row has no item. Binding starts here if the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Dropping the cached title view makes updateNowPlayingUi read the new now-playing
                // text instead of keeping the old title.
                this.trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps in the current playlist, then restores the
     * scroll position. Pending auto-play runs only when both the playlist and the service exist;
     * otherwise the flags stay set for onServiceConnected to handle.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int resId = R.layout.audio_list_row_shoutcastradio_1584011012_f2c84833cb;
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, resId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();
        if ((this.playlist == null) || (audioService == null)) {
            return;
        }
        // A launch-intent row is played only when the service is stopped, or paused on another
        // playlist, so an active session is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (autoPlayFirstTrack) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrack(0);
            }
        }
        // Reached only past the null check above, so the first-track request is dropped after one
        // chance once both the playlist and the service are present.
        this.autoPlayFirstTrack = false;
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over its place. If the service holds
     * an equal playlist that does not match ours, the current index is taken from the service when
     * that row still holds its current item; otherwise the current item is looked up by item and
     * then by URI. A service playlist unrelated to the new one is left unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's index is 3 but row 3 of its list no longer
                    // holds the playing item, and that item sits at row 5 of the new list, index 5
                    // is used. A lookup result of -1 fails isValidIndex and leaves the index
                    // unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when both the service and our playlist exist and the service's playlist equals
     * ours by isSameAs.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the refresh spinner. If the menu item does not exist yet, progressPending is set
     * instead, and onCreateOptionsMenu starts the spinner later; the flag is also saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * The play button shows unless playback has started on our playlist, and the pause button
     * shows in exactly the opposite case. For example, started but on another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playbackStarted) {
        boolean visible = (!playbackStarted || !isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to row 0 when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so the value is
     * saved and restored with the activity.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes the controls only while the service holds our playlist. The title is set only when
     * no title view is cached yet. While playing, earlier updater posts are removed before one is
     * queued for one second later, so only one update chain runs.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingOurPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int millisecs = audioService.getPosition();
                String time = (millisecs != -1) ? TimeFormatter.format(millisecs) : "0:00";
                setCurrentTime(time);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    long delayMillisecs = 1000L;
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, delayMillisecs);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is stored as the manager's loaded playlist before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584011012_f2c84833cb.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584011012_f2c84833cb_playlist.json");
        Shoutcastradio_1584011012_f2c84833cb_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current row. commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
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
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns our playlist's shuffle mode, else the service's, else SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Shuffle and repeat choices are kept in this named preferences file rather than in the
     * activity's own preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * First step of the ringtone flow when writing settings is not yet allowed. It stores the
     * pending pair and asks for confirmation; OK opens the system write-settings screen for this
     * package with REQUEST_CODE_WRITE_SETTINGS, and cancel or dismiss clears the pair.
     */
    private void promptWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row is
     * valid, that the row is not a live stream, and that a ringtone has phone service, toasting
     * the first failure. It then asks SetRingtoneService to install the item, passing the playlist
     * folder so an asset path can be resolved.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = ringtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String typeName = ringtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        startIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
        startService(startIntent);
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be the
     * same object, and saves its name under "PLAYLIST_MODE". A toast appears only for a non-empty
     * message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The service's own setRepeatMode is called as well as our playlist's field, and the mode name
     * is saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() <= 0)) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /**
     * A null URI counts as already seen, so its stream is not queried.
     */
    private boolean isNewBadHtml(String currentHtml) {
        return (currentHtml != null)
                && !(currentHtml.equals(this.lastBadHtml));
    }

    /**
     * Called from the fetch callbacks and from onPrepareDialog. It clears the task and pending
     * row, then does the dialog work through the handler. Stream info is turned into the title
     * (followed by a blank line and the song title when there is one) and a status block of online
     * state, listeners, peak, maximum and bitrate; artist, album and year are blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2) because onPrepareDialog fills the
                    // fields only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
