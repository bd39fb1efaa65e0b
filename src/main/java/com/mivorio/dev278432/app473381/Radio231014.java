/*
 * Shows a list of audio and radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with offline copies handled by a bound AudioCacheService. onCreate either builds
 * the playlist straight from resource arrays or, when the arrays are expandable, asks
 * Radio231014_PlaylistManager to load a saved copy. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into a new playlist, a hand-over to the service and an
 * adapter refresh. onStart binds both services and registers three local receivers, and onStop
 * unbinds and unregisters them again. Playback commands go out as startService intents built from
 * the service's action strings, while the controls follow state and position broadcasts and a
 * once-a-second progress runnable. A per-track context menu offers track info dialogs, setting
 * ringtone, notification or alarm sounds behind permission prompts, sharing, and cache download or
 * removal.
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

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's track click
 * and context-menu listener, so taps on rows land in onItemClick and long presses build their menu
 * in onCreateItemContextMenu.
 */
public class Radio231014 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * The list and its linear layout manager; the manager is also what the scroll position save
     * and restore helpers read and move.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the app name resource as not yet resolved; onCreate fills it from AppInfo once, and
     * the share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it selects
     * loading over direct building in onCreate and enables the reload in onRestart and the save in
     * onStop. It is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * The pending request code and track index carry a ringtone request across the asynchronous
     * permission prompt or settings screen; -1 in either means nothing is pending, and each
     * outcome path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * refreshMenuItem is the toolbar refresh item, null while the menu is unbuilt or has no
     * refresh entry. refreshAnimating remembers a progress request made before the item existed,
     * and needRefresh decides whether onCreateOptionsMenu keeps the item at all; both survive
     * recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * each onPause.
     */
    private boolean retainedConfig;

    /**
     * Last toolbar swatch color other than -1, used as the background of the music controls bar.
     */
    private int swatchColor;

    private Playlist playlist;
    private AudioHolder cachedInfo;
    /**
     * audioService and cacheService come from the binders in the two ServiceConnections below;
     * audioService is dropped in onDestroy, and its uses check it for null because the connection
     * arrives some time after bindService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The three local receivers are created and registered in onStart and unregistered and nulled
     * in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text handed to setTrackTitle. It is saved with the instance state, put back into the
     * title view on recreation, and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    private static boolean firstLaunch = true;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Single reused Toast, so showToast replaces the message on screen rather than queueing a new
     * toast per call.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme, which takes the theme's primary color or a swatch body
     * color; controlsColor is then derived from toolbarColor through the theme's secondary color.
     */
    private int toolbarColor = -536870913;
    private int controlsColor = -536870913;

    /**
     * serviceBound is set when the player connection arrives; bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by the cache connection callback and cleared when unbinding or on disconnect; onStart
     * binds the cache service whenever it is false.
     */
    private boolean cacheBound;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected; the ringtone entry additionally needs a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry; shareActionEnabled decides whether the toolbar
     * share action is shown or removed from the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;

    /**
     * URI compared by isNewHtml: a live stream whose URI equals it is not queried with
     * StreamInfoTask and gets an empty info dialog instead. It is kept across recreation in the
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * Toggles the current-time label between visible and invisible on each run, giving a blinking
     * time display; blinkVisible holds the state for the next run, and BlinkController decides
     * when run fires.
     */
    private boolean blinkVisible = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler bound to the looper of the thread that constructs the activity; info task results
     * and failures post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();


    /**
     * Polls the service position once per second while it plays and mirrors it on the seek bar and
     * time label. It reposts itself through whichever view it drew on, seek bar first, which is
     * why onStop removes it from both views. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Ends the chain once the service is no longer playing; updatePlaybackUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as startService intents built from its action strings; previous and next do
     * so only while this playlist is the one in the service, otherwise they move the local
     * playlist cursor and repaint the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands this screen's playlist to the service before starting, so the TRACK_INDEX
                // extra indexes into it; a null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio231014");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays some other playlist, or none, the step happens on the local
            // playlist only and no playback starts.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the current mode counts
            // as OFF, so a tap sets ONE_TRACK, which still reaches the service and the preferences
            // through setRepeatMode.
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
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; other positions go
     * straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio231014");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id and
     * one MENU_GROUP constant as its group id, so onContextItemSelected recovers the track from
     * getItemId and the action from getGroupId. An invalid position or a missing playlist leaves
     * the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // A null item still gets the remaining entries under a generic header, but no track info
        // entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The offline cache's items for a file that can be downloaded
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // A cached file offers removal and anything else offers download; live streams and
            // items that cannot be downloaded get neither.
            if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(MENU_GROUP_REMOVE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches the entries built in onCreateItemContextMenu. The item id carries the track
     * index, and -1 means the entry did not come from that builder, so the base class handles it;
     * unknown groups also fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The three sound entries take the same route: with system settings writable they go
            // on to the storage permission step, otherwise they first send the user to the
            // write-settings screen and resume in onActivityResult. The event is consumed even
            // when the flag is off.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String sharedText = buildNowPlayingText(audioItem);
                            // An empty result falls back to the listening_to text with the app
                            // name.
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Both groups play the chosen index through playTrack, the same path as a row tap.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio231014");
                return true;
            // Stop and pause act only when the service holds this very playlist and the chosen row
            // is its current track; any other row is consumed without effect. Auto play is
            // switched off before the intent goes out.
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Rewinds a track to the start. For the service's current track it stops playback and
            // zeroes the cached progress when the cache service is bound; for any other row it
            // only zeroes the cached progress, which needs the cache service. Example: with no
            // cache service bound and another row chosen, nothing changes and the list is not
            // repainted.
            case MENU_GROUP_RESTART: {
                boolean restart = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setItemProgress(url, 0);
                        }

                        restart = true;
                    } else if (cacheService != null) {
                        String url = playlist.getUri(index);
                        cacheService.setItemProgress(url, 0);

                        restart = true;
                    }

                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Only stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_ID_GETTING_TRACK_INFO, which reads pendingItem.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Uses the bound cache service directly when available; otherwise the same request
            // goes out as a DOWNLOAD intent with AUTOPLAY false, which starts the cache service if
            // needed.
            case MENU_GROUP_DOWNLOAD:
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
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Downloads a track and plays it afterwards. A PendingIntent for the player PLAY
            // action carries the index, player type 3, playlist id, the manager's action prefix
            // and the title, plus a nested PendingIntent that loads the saved playlist file; the
            // cache service gets it as the autoplay intent, by direct call or inside a DOWNLOAD
            // intent with AUTOPLAY true.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each of the two PendingIntents takes its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        // Intent that starts playback once the download is done
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio231014_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio231014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // A null PendingIntent ends with a toast and nothing is downloaded.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // This is the intent to be sent to the AudioCacheService
                                serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio231014");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly through the bound service or through a DELETE
            // intent to the cache service.
            case MENU_GROUP_REMOVE_FROM_CACHE:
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
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231014_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. The result code is ignored and
     * canWriteSettings is checked again: if writing is now allowed and a ringtone request is
     * pending, it continues to the storage permission step; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen and starts getting the playlist. Restored state is read before the
     * playlist decision, since the track info flags pick the load age and the restored expandable
     * flags are kept when the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231014_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; with NO_ID as inflated
        // id the inflated root keeps the id from its own layout. If inflation yields no view, the
        // stub is hidden.
        ViewStub controlsStub =  (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once and cached; updateControlButtons repeats the lookup if they are
        // still null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info dialog data and status. gettingTrackInfo becomes true if the
        // info dialog was open or a fetch was still pending when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_KEY_REFRESH_ANIMATING);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // An autoplay track from the launching intent is honored only on a fresh start; after
            // recreation it is -1, so the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // A fresh start that did not come from the notification plays track 0 once playlist and
        // service are both ready, unless an explicit autoplay track takes precedence.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager is not already loading, the playlist is either requested from
        // the manager for expandable arrays or built synchronously from the resource arrays and
        // shown at once. If it is loading, this screen waits for its broadcast instead.
        if (!Radio231014_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231014_track_types, R.array.Radio231014_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load from cache
                long maxPlaylistAgeMillis = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAgeMillis = 0;
                }
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // Non-expandable arrays: files, titles, descriptions and types are read straight
                // from resources, with repeat OFF, the resolved shuffle mode and the class name as
                // playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio231014/radio_playlist_68";
                expander = expander.fromResources(this, R.array.Radio231014_track_files, R.array.Radio231014_track_titles, R.array.Radio231014_track_descriptions, R.array.Radio231014_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources; after recreation the
            // restored values stay. An expansion already under way shows the refresh progress,
            // deferred until the menu exists if needed.
            if (savedInstanceState == null) {
                boolean hasFiles = Playlist.isExpandable(this, R.array.Radio231014_track_types, R.array.Radio231014_track_files);
                playlistExpandable = hasFiles;
                needRefresh = hasFiles;
            }

            if (Radio231014_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme rather than from a
        // swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an outstanding track info task and stops the blinker before the base class tears
     * down; the service reference is dropped here, while unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Persists the list scroll position together with the playlist's playback state and current
     * index each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs each time a managed dialog is shown. For the track info dialog it copies the info
     * fields into the view kept by onCreateDialog; for the progress dialog it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and onCreateDialog has built
                // the view.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows track_has_no_title; the rows below are hidden
                    // entirely, heading and divider included, when their value is null or empty.
                    text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted to the scroll view's queue so it runs after the new
                        // text has been laid out, restoring infoScrollY from before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                break;
            // Chooses a fetch by item kind. Live streams use StreamInfoTask unless their URI
            // equals lastBadHtml, which shows empty info at once; assets use AssetInfoTask on a
            // descriptor from the asset manager; all other items use RemoteInfoTask. Each listener
            // ends in showTrackInfo.
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "music" and URI "a.mp3" open "music/a.mp3", while a null
                                // or empty folder opens the URI as given.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the pending state and
                                // shows an empty info dialog; the swap is posted so it runs after
                                // the current showDialog call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds each managed dialog once; removeDialog forces a fresh build on the next showDialog.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not mark the dialog as open.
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
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task, clears the pending
                // item and discards the dialog so the next showDialog builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the radio options menu, forces the share action into the toolbar when enabled or
     * removes it, and keeps the refresh item only while needRefresh is set. A progress request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * result true marks an item as fully handled; false lets the base class see it as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This screen reports that it has no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Share text depends on state. With the service active it is listening_to around the
            // now-playing text, plus a space and the URI of a remote item. Without service
            // playback the playlist's current item is described by buildNowPlayingText, and if the
            // text is still empty the app name is used.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            }
            // Saves the scroll position before expanding, and refreshAdapter scrolls back to it
            // once the expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio231014");
                result = true;
                break;
            }
            // Shuffle choices set the mode without a toast and leave result false, so the base
            // class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are consumed only when a playlist exists; without one they fall
            // through to the base class.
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
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request from setRingtoneWithPermission. Only the first grant
     * result is checked; a grant sets the sound type matching the request code for
     * pendingTrackIndex. Whatever the outcome, including unknown codes passed to the base class,
     * the pending pair is reset afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, expandable playlists are refreshed according to the manager's
     * stored status: EXPANDED starts a new expansion, SAVED reloads the file with the one-day age
     * limit, and other statuses do nothing. Ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio231014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state and UI flags for recreation. The scroll offset is read from the
     * dialog only while it is shown; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLLY, infoScrollY);
            }
        }

        outState.putString(STATE_KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(STATE_KEY_REFRESH_ANIMATING, refreshAnimating);
        outState.putBoolean(STATE_KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers. Each receiver
     * is registered only if its field is null, which holds before the first start and after each
     * onStop. updatePlaybackUi does nothing until the player connection has supplied the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action with player type 3 binds and, through BIND_AUTO_CREATE, creates the
            // service if needed; playback itself is started by separate play intents.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (serviceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache sync, unbinds both services and unregisters the receivers. The progress updater is
     * removed from both views because it may be posted on either; the title and seek bar
     * references are dropped so later code looks them up again, and the refresh progress is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio231014_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the body color goes to
     * applyToolbarTheme in both cases, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a share line for one item. With a title, artist, album and year follow in
     * parentheses, comma-separated and skipping empty parts; remote items add a space and their
     * URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title only the URI is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;

            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Clears the pending fetch and posts the swap from progress dialog to info dialog through
     * uiHandler, so it runs on the handler's thread whichever thread delivered the result.
     * infoScrollY is reset so a new dialog starts at the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Copies info into the dialog fields. Real info puts the stream's song title after a blank
     * line under the item title and builds a five-line block of status, current and unique
     * listeners, peak, max and bitrate; null or the empty instance, compared by identity, leaves
     * only the item title and an empty block. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle()
                    : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            infoTitle = audioItem.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it; true only when the cache
     * service is bound, the name is non-empty and the file the service maps it to exists.
     */
    private static boolean hasCachedFile(Radio231014 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Ignores null or empty text; otherwise reuses the one Toast.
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
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its name under PLAYLIST_MODE in the audio preferences; commit
     * writes synchronously. A null message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local playlist
     * directly, and the preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has a playlist that
        // matches neither the current one nor the new one, it keeps its own and this returns
        // early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the track the service is on: its own current index if that slot still
                    // holds the service's current item, else the new playlist's index of that
                    // item, then of its URI. Example: the service reports -1 but is playing an
                    // item found at slot 5 of the new playlist, so the new cursor becomes 5; a
                    // result of -1 leaves the cursor alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, then becomes the
                // service's playlist with player type 3.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * PLAYLIST_FILENAME. The manager's current playlist is set first to an instance carrying name,
     * source, modes and id, while the arrays travel as resource ids; PlaylistManagerReceiver
     * handles the PLAYLIST_EXPANDED and ERROR broadcasts that end the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231014_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio231014/radio_playlist_68";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio231014_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231014_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231014_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231014_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231014_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches a PlaylistAdapter on first use, later swaps the playlist into it, then restores the
     * saved scroll position. With playlist and service both present, a pending autoplay runs: an
     * explicit track wins over track 0, and it plays only if the service is stopped, or paused on
     * another playlist. The flags are cleared even when nothing plays, so autoplay is tried at
     * most once; onServiceConnected applies the same rule if the service arrives later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from this playlist's shuffle mode to the service's, then to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREFS_KEY_RADIO_LIST_POSITION_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
     * private preferences; with a playlist, its playback state name and current index are saved
     * alongside.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;

        int listIndex;

        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(PREFS_KEY_RADIO_LIST_POSITION_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * These codes serve as runtime permission request codes and as the pendingPermissionRequest
     * markers that pick the sound type; 50 is the request code for the write-settings screen
     * result.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSION_MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * File the playlist manager is asked to load, save and expand into.
     */
    private static final String PLAYLIST_FILENAME = "Radio231014_playlist.json";

    /**
     * Launch extras: a track index to play at once, and a flag that suppresses autoplay of track
     * 0.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in this activity's private preferences.
     */
    private static final String PREFS_KEY_RADIO_LIST_POSITION_INDEX = "listIndex";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Context menu group ids encode the action; the item id of each entry carries the track index.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate.
     */
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_KEY_REFRESH_ANIMATING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Track index from the launch intent, -1 when none; cleared once autoplay has been tried.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Info task currently running for the progress dialog, null when none; cancelled on destroy or
     * when the dialog is cancelled.
     */
    TrackInfoTask pendingTask;

    /**
     * showingTrackInfo marks the info dialog as open for saved state; pendingItem is the item
     * whose info is being fetched, also saved and restored in onCreate.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;

    private View trackInfoView;

    /**
     * Values shown in the info dialog, kept outside the view so they survive recreation through
     * the saved state.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private int displayRotation = -1;

    /**
     * On connect, takes the service from the binder's reference and refreshes the controls. A
     * service without tracks receives this playlist; a service already holding the same playlist
     * has its instance adopted here and in the adapter, so both share one cursor and state.
     * Pending autoplay then runs under the same rule as in refreshAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is allowed when the service is stopped, or paused while not on this
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and the paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackActive());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at "audio_cache.dat" and passes this screen's
     * "Radio231014_cache.dat" to requestLoadAndDelete. Disconnect clears the bound flag and
     * cachedInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio231014_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedInfo = null;
        }
    };

    /**
     * Reconciles the cache service's records for every track with the files on disk and with the
     * player, off the main thread. It returns whether any record changed, and onPostExecute then
     * repaints the list; cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio231014 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean syncRequest = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // false is returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued entries are started only while the device is online.
                boolean autoDownloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentlyPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean equal = audioItem.isSameAs(currentlyPlaying);
                            // Only entries the cache service reports as downloaded are checked
                            // against the disk.
                            if (activity.cacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A pinned entry stays pinned only if the file is still on disk.
                                // Otherwise the pin is cleared.
                                if (cacheItem.cached) {
                                    // This is a pinned item.  Clear it if missing.
                                    if (!hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        syncRequest = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // not pinned.  If file exists, restore pin, otherwise clear item from cache
                                    if (hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    syncRequest = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Example: offline, a QUEUED entry stays queued; online, it starts
                                // downloading if the item is downloadable and not a live stream.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !equal)) {
                                    // This item was marked playing/streaming but not playing/streaming anymore
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    syncRequest = true;
                                }
                            }
                            // The track the service is on is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped service leaves its record
                            // as it is.
                            if (samePlaylist && equal) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    syncRequest = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    syncRequest = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the disk reconciliation runs; continue skips entries
                    // that need no change, so syncRequest is set only after a record was altered.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (activity.cacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (hasCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                syncRequest = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return syncRequest;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground gates the repaint, and a cancelled task does not
            // repaint.
            Boolean syncRequest = (Boolean) result;
            if (!isCancelled() && syncRequest && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Follows the player's local broadcasts. Every broadcast is ignored unless this screen's
     * playlist is the service's, so a player busy with another playlist leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other value.
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                String timeText;
                switch (state) {
                    // Preparing shows the pause button, starts blinking the time, resets it to
                    // 0:00 and shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.start();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                        break;
                    // Playing runs the full UI refresh, which restarts the once-per-second
                    // progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.start();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets position and time, shows the play button and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                        updateControlButtons(false);
                        if (blinker != null && currentTimeText != null) {
                            blinker.start();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused swaps back to the play button and stops the blinker.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.stop();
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
                // A missing SEEK_POSITION extra counts as 0.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked, unless the current title is null or already no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reset repeat to OFF, keep the shuffle mode, sync it with the service and refresh
     * the list; NOT_LOADED falls back to expanding the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both values are computed before the playlist field is replaced, so they describe
                // the old playlist: the service gets the new one if it had none or held the old
                // one, and shuffle comes from the old playlist, then the service, then SEQUENTIAL.
                boolean audioPlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist loaded = Radio231014_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point the field and the argument are the same object, since the
                    // field was just replaced.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    // A loaded playlist is written back to PLAYLIST_FILENAME; the expanded branch
                    // has no save because expandPlaylist asked the manager to save after
                    // expanding.
                    savePlaylistToDisk();
                    if (audioPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist expanded = Radio231014_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    if (audioPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by ending the refresh progress.
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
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
     * Second step of setting a sound. The code and index are stored first, since a runtime
     * permission answer arrives later in onRequestPermissionsResult. Without storage permission, a
     * rationale dialog is shown when the platform suggests one and requests on OK; otherwise the
     * request goes out directly. With permission already granted, the code maps to a
     * RingtoneManager type, the sound is set at once and the pending pair is reset.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int index) {
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which onRequestPermissionsResult
                                        // maps back to the sound type.
                                        ActivityCompat.requestPermissions(Radio231014.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Cancel
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The pause button shows only when playing is requested and this playlist is the service's;
     * otherwise the play button shows. The stop button is left as it is.
     */
    private void updateControlButtons(boolean playing) {
        playing = playing && isPlaybackActive();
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
     * Brings the controls in line with the service when it holds this playlist. The title is
     * re-read only when trackTitleText is null, as after onStop or playTrack. The updater is
     * removed before reposting so repeated calls keep a single chain.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        if (audioService.isActive()) {
            if (trackTitleText == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }

            int seekPosition = audioService.getPosition();
            String currentText;
            if (seekPosition != -1) {
                currentText = TimeFormatter.format(seekPosition);
            } else {
                currentText = "0:00";
            }
            setCurrentTimeText(currentText);

            if (audioService.isPlaying() && currentTimeText != null) {
                currentTimeText.removeCallbacks(progressUpdater);
                currentTimeText.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with maxAge in milliseconds;
     * PlaylistManagerReceiver expands the arrays instead when PLAYLIST_NOT_LOADED comes back.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.LOAD", null, this, Radio231014_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only with a service whose playlist isSameAs this screen's playlist; the playback UI
     * updates and the service receiver are gated on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Picks the control tint: the toolbar theme's primary color when -1 is passed and the theme
     * attribute resolves, else the given color. The play, pause and stop icons and the title and
     * time text get toolbarColor, and controlsColor takes the theme's secondary color based on it.
     */
    private void applyToolbarTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyle));
            }
        } else {
            toolbarColor = backgroundColor;
        }

        controlsColor = toolbarColor;
        int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            controlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyle), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(toolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First step when system settings are not writable: stores the request, then on OK opens the
     * system write-settings screen for this package, and onActivityResult resumes with request
     * code 50. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, PERMISSION_MANAGE_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Settings.System.canWrite is consulted only from Build.VERSION_CODES.M on; on earlier
     * releases the check reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and for the ringtone type a phone radio; each failure shows a toast and
     * stops. Then SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String settingType = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, settingType), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException, and each caller here passes one of the three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int settingType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                settingType = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                settingType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                settingType = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(settingType);
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager at all it also returns true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Looks the time label up on first use and drops the text if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Moves the local cursor to index, then, if the adapter has an item there and a service
     * exists, hands the playlist to the service and sends a play intent with the index.
     * trackTitleText is dropped so updatePlaybackUi reads the new title; if the service is not
     * bound yet, the play intent is also used for binding, otherwise the UI updates at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text for saved state before showing it, so statusText holds it even when the view
     * is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    // Without a menu item yet, remembers to show the refresh progress once the menu is created
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh_action_view layout replaces the item's icon while the refresh runs;
            // hideRefreshAction brings the icon back by clearing the action view.
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * Sets the manager's current playlist to this screen's before sending SAVE for
     * PLAYLIST_FILENAME, the same hand-over that expandPlaylist makes before EXPAND.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio231014.PlaylistManager.action.SAVE", null, this, Radio231014_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio231014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
