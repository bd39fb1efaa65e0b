/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound audio service, with
 * help from an audio cache service, a playlist-manager service and local broadcasts. onCreate
 * either asks the manager to load or expand the playlist or builds it directly from resource
 * arrays. onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them in the reverse direction. Service broadcasts and a once-a-second polling
 * runnable keep the title, time text, seek bar and play/pause buttons current. Menu choices lead
 * to sharing, ringtone setting behind two permission steps, cache downloads and deletions,
 * track-info dialogs, and shuffle and repeat modes saved to preferences.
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

public class Radio170300 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Set to -1 until onCreate fills it from AppInfo.getAppNameId. It is then passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected or refreshAdapter first runs with both a playlist and a
     * service present. That method plays track 0 when the service is free and then clears the
     * flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, and only when there is
     * no saved state, so a rotation does not replay it. -1 means none. When it is set, it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting for a
     * permission. The group value is also used as the permission request code. -1 means nothing is
     * pending.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist row that the pending ringtone-style action applies to. It is cleared to -1 together
     * with the group whenever the flow ends, is refused or is cancelled.
     */
    private int pendingPermissionItem = -1;

    /**
     * Static, so every instance of this activity shares one checker when isParentReachable is
     * evaluated.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors with the secondary color derived from the active color.
     */
    private int secondaryColor = -536870913;

    /**
     * Mirrors the last text passed to setTitleText, even when the title view is missing. It is
     * saved in the instance state, and the receivers compare it against the no_track string to
     * decide whether a stopped title should be blanked.
     */
    private String statusText;
    /**
     * serviceConnected and serviceBinding together stop onStart from binding the audio service
     * twice. onStop resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * As initialized, only sharing is offered in the item context menu. Ringtone, notification and
     * alarm entries appear only if these flags are true, and the selection handler checks them
     * again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon.
     * Otherwise the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Whether the track arrays describe a playlist the manager can expand. It decides whether
     * onStop saves, whether onRestart reloads, and whether a refresh action is needed. It is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available, and the flag is saved
     * as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable, and
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Phase of the time-text blink. The blink runnable applies it as the time view's visibility
     * and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted dialog work runs on the thread that
     * built the activity.
     */
    private final Handler uiHandler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True while the track-info dialog (id 2) is meant to be shown. The OK button and cancel clear
     * it. It is saved so the dialog state survives recreation and so onCreate reloads without an
     * age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents, filled by showTrackInfo. Each one is saved
     * and restored under its own bundle key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose and start the fetch task. It is also saved as a
     * parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a live stream's uri against this value and skips the network fetch on a
     * match. It is volatile because it is read across threads, and it is kept across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Last toolbar color received from onToolbarSwatchReady, also used as the controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Receives the audio service's local broadcasts. Each one is ignored unless the service's
     * playlist is the same as this activity's, so another screen's playback never changes this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return immediately if this isn't the playlist we are playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Turns the state name into an enum with valueOf. An unknown name throws
            // IllegalArgumentException, and a missing extra throws NullPointerException.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // updatePlaybackUi also restarts the once-a-second progress loop. Starting the
                    // blinker lets its runnable toggle the time view, and forcing VISIBLE here
                    // makes each blink cycle begin with the time shown.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (Radio170300.this.titleBlinker != null && Radio170300.this.timeCurrentView != null) {
                            Radio170300.this.titleBlinker.start();
                            Radio170300.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopping the blinker on pause leaves the time view at whatever visibility
                    // the last blink set.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Radio170300.this.titleBlinker != null) {
                            Radio170300.this.titleBlinker.stop();
                        }
                        break;

                    // The seek bar is looked up again because onStop nulls it. The progress reset
                    // and the "0:00" text make a stopped track read as the start of the track.
                    case Stopped:
                        if (Radio170300.this.seekBar == null) {
                            Radio170300.this.seekBar = (SeekBar) Radio170300.this.findViewById(R.id.seekbar);
                        }
                        if (Radio170300.this.seekBar != null) {
                            Radio170300.this.seekBar.setProgress(0);
                        }

                        Radio170300.this.setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Radio170300.this.titleBlinker != null && Radio170300.this.timeCurrentView != null) {
                            Radio170300.this.titleBlinker.start();
                            Radio170300.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it is showing the no_track message,
                        // so that message stays visible.
                        if (Radio170300.this.statusText != null &&
                                !Radio170300.this.statusText.equals(getString(R.string.no_track))) {
                            Radio170300.this.setTitleText("");
                        }
                        break;

                    // Preparing shows the service's now-playing text right away, displays the
                    // pause button, and resets progress before any position broadcast arrives.
                    case Preparing:
                        if (Radio170300.this.audioService != null) {
                            String currentTitle = Radio170300.this.audioService.getNowPlayingText();
                            Radio170300.this.setTitleText(currentTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (Radio170300.this.titleBlinker != null && Radio170300.this.timeCurrentView != null) {
                            Radio170300.this.titleBlinker.start();
                            Radio170300.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio170300.this.seekBar != null) {
                            Radio170300.this.seekBar.setProgress(0);
                        }
                        Radio170300.this.setTimeText("0:00");
                }

                // The adapter is redrawn after every state change so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio170300.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio170300.this.seekBar.setProgress(position);
                    Radio170300.this.setTimeText(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Radio170300.this.setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text falls back to no_track. A non-empty text is still blanked
                // while stopped. For example, "Song" arrives while stopped with statusText "Old"
                // and becomes "". If statusText is the no_track message instead, "Song" is shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                String text;
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;

                    // While stopped, clear the title unless it shows the "no track" message
                    if (Radio170300.this.audioService != null &&
                            Radio170300.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio170300.this.statusText != null && !Radio170300.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio170300.this.getString(R.string.no_track);
                }
                Radio170300.this.setTitleText(text);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change

            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio170300.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist-manager service's broadcasts. The resulting playlist is handed over
     * through the static Radio170300_PlaylistManager.getCurrentPlaylist(), not through the intent,
     * so that static must be read here, after the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so isSameAs compares against the old
                // list. It is true only when the service has no playlist or the same one. A
                // different playlist that the service is playing is therefore left alone.
                boolean playAfterLoading = Radio170300.this.audioService != null &&
                        (Radio170300.this.audioService.getPlaylist() == null || Radio170300.this.audioService.getPlaylist().isSameAs(Radio170300.this.playlist));

                // Repeat is reset to OFF on every load. Shuffle is carried over through
                // getPlaylistMode, which still sees the previous playlist because that field has
                // not been replaced yet.
                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getPlaylistMode();

                Playlist playlist = Radio170300_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio170300.this.playlist = playlist;
                    Radio170300.this.playlist.repeatMode = rMode;
                    Radio170300.this.playlist.shuffleMode = sMode;
                    // The order matters: syncPlaylist copies the service's current index and state
                    // into the new list, refreshAdapter then shows it and may trigger auto play,
                    // and savePlaylist finally writes it back through the manager.
                    syncPlaylist();
                    refreshAdapter();
                    savePlaylist();

                    if (playAfterLoading) {
                        Radio170300.this.audioService.setPlaylist(Radio170300.this.playlist);
                        Radio170300.this.audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this playlist, the blinker stops so the paused
                    // time does not flash.
                    if (Radio170300.this.audioService != null && isPlayingThisPlaylist() && Radio170300.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio170300.this.titleBlinker != null) {
                            Radio170300.this.titleBlinker.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt by expansion, which also
                // starts the refresh animation.
                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, with no savePlaylist here because
                // expandPlaylist asked the manager to save after expanding. The animation stops
                // even when no playlist came back.
                boolean playAfterLoading = Radio170300.this.audioService != null &&
                        (Radio170300.this.audioService.getPlaylist() == null || Radio170300.this.audioService.getPlaylist().isSameAs(Radio170300.this.playlist));

                Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sMode = getPlaylistMode();

                Playlist playlist = Radio170300_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio170300.this.playlist = playlist;
                    Radio170300.this.playlist.repeatMode = rMode;
                    Radio170300.this.playlist.shuffleMode = sMode;
                    syncPlaylist();
                    refreshAdapter();

                    if (playAfterLoading) {
                        Radio170300.this.audioService.setPlaylist(Radio170300.this.playlist);
                        Radio170300.this.audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                // refresh animation, and every other status is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service. The binder is a ServiceBinder whose serviceRef
     * yields the service instance. After connecting, the activity reconciles playlists and may
     * auto play.
     */
    final private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            Radio170300.this.audioService = (AudioService) audioServiceBinder.serviceRef.get();
            Radio170300.this.serviceConnected = true;

            updatePlaybackUi();

            if (Radio170300.this.audioService != null && isPlayingThisPlaylist() && Radio170300.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio170300.this.titleBlinker != null) {
                    Radio170300.this.titleBlinker.stop();
                }
            }

            // Reconciles the playlists. If the service has none or an empty one, it gets ours. If
            // it holds the same playlist, we adopt the service's instance so both sides share one
            // current index and state, and the adapter is repointed. A different non-empty
            // playlist is left playing.
            if ((Radio170300.this.playlist != null) && (Radio170300.this.audioService != null)) {
                Playlist servicePlaylist = Radio170300.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Radio170300.this.audioService.setPlaylist(Radio170300.this.playlist);
                    Radio170300.this.audioService.playerType = 3;
                    Radio170300.this.audioService.setAutoPlay(false);
                } else if (Radio170300.this.playlist.isSameAs(servicePlaylist)) {
                    Radio170300.this.playlist = servicePlaylist;
                    Radio170300.this.audioService.playerType = 3;
                    Radio170300.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play happens only when the service is stopped, or paused on another
                // playlist. It never interrupts playback and never restarts a paused track of this
                // list. Both flags are cleared even when nothing plays, so auto play is tried
                // once. If the playlist is still null here, the flags wait for refreshAdapter.
                boolean mayAutoPlay = Radio170300.this.audioService.isStopped() ||
                        (Radio170300.this.audioService.isPaused() && !isPlayingThisPlaylist());
                if (Radio170300.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(Radio170300.this.autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (Radio170300.this.autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference.
            Radio170300.this.serviceConnected = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect, the service is switched to its shared
     * data file and then asked to load and delete this activity's own cache file. The switch is
     * issued first.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            Radio170300.this.audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            Radio170300.this.cacheServiceBound = true;

            Radio170300.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio170300.this.audioCacheService.requestLoadAndDelete("Radio170300_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio170300.this.cacheServiceBound = false;
            // connectedItem is cleared along with the bound flag when the cache service goes away.
            Radio170300.this.connectedItem = null;
        }
    };

    /**
     * Blink step: the flag starts false, so the first run hides the time view and sets the flag
     * true, and the next run shows it and sets it false. BlinkController decides when the runs
     * happen.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Radio170300.this.timeCurrentView != null) {
                Radio170300.this.timeCurrentView.setVisibility(Radio170300.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio170300.this.titleBlinkVisible = !Radio170300.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service is
     * playing, so the loop ends on pause or stop. A position of -1 means none and shows "0:00". It
     * posts on the seek bar or the time view, whichever exists, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio170300.this.audioService != null) {
                if (Radio170300.this.seekBar != null) {
                    int position = Radio170300.this.audioService.getPosition();
                    if (position != -1) {
                        Radio170300.this.seekBar.setProgress(position);
                        Radio170300.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio170300.this.seekBar.setProgress(position);
                        Radio170300.this.setTimeText("0:00");
                    }
                    if (Radio170300.this.audioService.isPlaying()) {
                        Radio170300.this.seekBar.postDelayed(Radio170300.this.progressRunnable, 1000);
                    }
                } else {
                    int position = Radio170300.this.audioService.getPosition();
                    if (position != -1) {
                        Radio170300.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio170300.this.setTimeText("0:00");
                    }
                    if (Radio170300.this.audioService.isPlaying()) {
                        Radio170300.this.timeCurrentView.postDelayed(Radio170300.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
            return;
        }
        AudioItem selectedItem = this.playlist.getItem(position);
        if (selectedItem != null) {
            String title = selectedItem.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, as reported by hasTelephony.
        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The offline cache's items, for a file that can be downloaded
        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // When the cache service is not bound, isCached cannot be asked, so the row offers
            // Download even if the file is already cached.
            if ((this.audioCacheService != null) && this.audioCacheService.isCached(selectedItem.uri)) {
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item then gets " " plus its uri. A blank title falls
     * back to the uri alone. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String sep = " (";
                    title = title + sep;

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    // Add terminal ")" whether haveYear or not
                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;

            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The ringtone, notification and alarm groups first need the system write-settings
            // permission. setRingtoneWithPermission then handles the storage permission and the
            // actual work.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the chosen row rather than the playing track. A missing item or playlist
            // shows an error toast, and no chooser starts.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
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
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the info fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download then play. The play PendingIntent targets the audio service with the
                // row index, the player type, the playlist id, the manager key prefix, the title,
                // and a nested PendingIntent that reloads the saved playlist file. Each
                // PendingIntent gets a new request code from RequestCodes.next(), and with flags 0
                // a matching earlier PendingIntent would otherwise be reused with its old extras.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio170300_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio170300_PlaylistManager.createLoadIntent(this, "Radio170300_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent carrying AUTOPLAY and the
                            // play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio170300");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only, with no play request. This path is skipped for live streams and
                // for items the item reports as not downloadable.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling requires a bound cache service. There is no intent fallback here.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio170300");
                break;

            case 16:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. Any other row is ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 18:
                // Resets the saved progress to 0. If the row is the current track, playback is
                // stopped first. Otherwise only the cache entry changes, and only when the cache
                // service is bound. The adapter redraws only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Removes the row's file from the cache, either directly or through a DELETE
                // intent when the cache service is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the storage permission. The group doubles as the request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. If a
     * rationale is needed, a confirm dialog asks first, and declining clears the pending pair. If
     * the permission is already granted, the action runs and the pair is cleared.
     */
    private void setRingtoneWithPermission(int group, int position) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = position;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes button clicked
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored group as the request code. It equals the group
                                // argument captured when the dialog was shown.
                                ActivityCompat.requestPermissions(Radio170300.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio170300.this.pendingPermissionGroup);
                                break;

                            // No button clicked
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button clicked
                            default:
                                Radio170300.this.pendingPermissionGroup = -1;
                                Radio170300.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio170300.this.pendingPermissionGroup = -1;
                        Radio170300.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            switch (group) {
                case 1: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionGroup = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the type is ringtone. Each failure has its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver's actions.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned with an icon or removed, depending on showShareAction.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so startRefreshAnimation can attach its action view.
        // An animation requested earlier is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String tempTitle = this.audioService.getNowPlayingText();
                    if ((tempTitle != null) && (tempTitle.length() > 0) && !tempTitle.equals(getString(R.string.no_track))) {
                        tempTitle = getString(R.string.listening_to, tempTitle);
                        shareText = tempTitle;
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so restoreListPosition can return to
                // it when the new adapter data arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio170300");
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle on sets SHUFFLE and falls through, and the null check in the next case keeps
            // it. handled stays false for both shuffle entries, so super.onOptionsItemSelected
            // also runs.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Fall through!

            case R.id.shuffle_mode_off:
                if (shuffleMode == null) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Each repeat case sets its mode only if an earlier case did not, so the first
                // case entered wins. For example, repeat_mode_all yields ALL_TRACKS. The mode is
                // applied only when a playlist exists.
                repeatMode = Playlist.RepeatMode.OFF;
                // Fall through!

            case R.id.repeat_mode_all:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                // Fall through!

            case R.id.repeat_mode_single:
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                if (this.playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The intent carries only the file name. The playlist travels through the static
     * setCurrentPlaylist, which must be set before the service starts. A PLAYLIST_SAVED broadcast
     * follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.SAVE", null, this, Radio170300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio170300_playlist.json");
        Radio170300_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis tells the manager how old the saved file may be. onCreate passes 0 while track
     * info is involved and a day otherwise. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.LOAD", null, this, Radio170300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio170300_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist's shuffle mode, else the audio service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode sMode = null;
        if (sMode == null) {
            if (this.playlist != null) {
                sMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sMode = this.audioService.getShuffleMode();
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sMode;
    }

    /**
     * Publishes an empty playlist shell, with name, source, shuffle, repeat OFF and owner class,
     * through setCurrentPlaylist. The manager fills it from the four resource arrays and saves it
     * afterwards. The result returns as PLAYLIST_EXPANDED or an ERROR status, and both stop the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio170300_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio170300/radio_playlist_59";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = this.getClass().getName();
        Radio170300_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio170300_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio170300_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio170300_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio170300_track_types);

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio170300_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play pushes this playlist to the service each time and starts it at the
                // playlist's current index, or 0 when there is no playlist. Nothing happens before
                // the service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio170300");
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, with a
                // toast when there is no playlist.
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle based on the current effective mode from getPlaylistMode and
                // shows a confirming toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each step. Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode rMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rMode) {
                    case OFF:
                        rMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        rMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        rMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(rMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This fixed-name preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate
        // from getPreferences, which stores the list position.
        return this.getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the string value of Environment.MEDIA_MOUNTED, so read-only or missing
        // storage counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio170300_activity_title);

        // The controls layout is chosen at runtime; setInflatedId(View.NO_ID) keeps the stub's own id from
        // being given to the inflated view.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            // If the stub produced nothing, it is hidden so no empty controls area remains.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to this activity's onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean loadingTrackInfo = false;
        boolean launchedFromNotification = false;
        boolean modePreloaded;

        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including "LastBad7Html"
            // exactly. A restored pendingItem means a fetch was under way and counts as loading
            // track info.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                loadingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is armed only for a fresh launch. Recreation or a notification launch leaves
        // playback as it is.
        if ((savedInstanceState == null) && (!launchedFromNotification)) {
            modePreloaded = true;
        } else {
            modePreloaded = false;
        }

        this.autoPlayPending = modePreloaded;

        // If the manager is idle, an expandable playlist is loaded asynchronously, and one that is
        // not expandable is built from the resource arrays and shown at once. If the manager is
        // busy, no new request is made, and only the refresh state and animation are restored.
        if (!Radio170300_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio170300_track_types, R.array.Radio170300_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Always load if track info is being shown, otherwise only if older than 24 hours
                long intervalMillis = 0;
                if (!this.showingTrackInfo && !loadingTrackInfo) {
                    intervalMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(intervalMillis);

                // We'll build the playlist in the broadcast receiver once the load completes

            } else {
                // can't load the playlist, have to build it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio170300.this);
                expander.name = "Radio170300/radio_playlist_59";
                expander = expander.fromResources(Radio170300.this, R.array.Radio170300_track_files,
                        R.array.Radio170300_track_titles, R.array.Radio170300_track_descriptions,
                        R.array.Radio170300_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio170300.this.getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio170300_track_types, R.array.Radio170300_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio170300_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Initialize displayRotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to use the toolbar theme's primary color until a real swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout when a delayed load is signalled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist, as judged by isSameAs.
        return (this.audioService != null) &&
                (this.playlist != null) &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListState();
        this.retainingInstance = false;
    }

    private void saveListState() {
        // Saves the first fully visible row, with NO_POSITION stored as 0. When a playlist exists,
        // its playback state name and current index are saved too. commit writes synchronously.
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", first);

                    if (this.playlist != null) {
                        prefsEdit.putString("playerState", this.playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved row, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Null never counts as new. Any other string counts as new unless it equals lastBadHtml.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user before opening the system write-settings screen for this package. It is
     * started for result with code 50, and onActivityResult picks the stored group and row back
     * up. Any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int group, final int position) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionItem = position;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Yes button clicked
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;

                    // No button clicked
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel button clicked

                    default:
                        Radio170300.this.pendingPermissionGroup = -1;
                        Radio170300.this.pendingPermissionItem = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio170300.this.pendingPermissionGroup = -1;
                Radio170300.this.pendingPermissionItem = -1;
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view at save time, so the restored
        // dialog reopens at the same spot.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Every start rebinds the services and re-registers the receivers that onStop removed.
        super.onStart();

        this.preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only if it is neither bound nor already binding.
        // BIND_AUTO_CREATE creates the service if it is not running. The intent carries the START
        // action and the player type.
        if ((!this.serviceConnected) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registrations always come in pairs with unregistrations.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio170300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // audioService keeps its value through onStop. On a restart, this refresh therefore uses
        // the previously bound instance before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Reconciles cache entries with the current playlist off the main thread. Pinned entries lose
     * their pin unless the file is present. Downloaded entries are pinned or reset to NONE. Queued
     * items start downloading when online. Stale PLAYING/STREAMING marks become STOPPED. The
     * current track is marked PLAYING, STREAMING or PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this without a null check, so it must be assigned before
         * execute.
         */
        Radio170300 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean online = NetworkState.isOnline();

                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Without the same playlist there is no current track, and AudioItem.empty()
                    // stands in for comparisons.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel in onStop ends it
                    // early.
                    for (int p = 0; p < size && !this.isCancelled(); ++p) {
                        AudioItem item = this.activity.playlist.getItem(p);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrackItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Being cached requires a non-empty file name and an existing
                                // file.
                                if (cacheItem.cached) {
                                    // A pinned entry keeps its pin only if its file name is
                                    // non-empty and the file exists at the service's path.
                                    boolean cached = this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched before any
                                // setItemStatus call, so a DOWNLOADED-to-NONE change made in this
                                // pass is not seen by the QUEUED or PLAYING checks.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (online && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }

                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrackItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the service. It is marked
                            // STREAMING or PLAYING while playing and PAUSED while paused. A
                            // stopped service leaves it unchanged.
                            if (samePlaylist && isCurrentTrackItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no current track, so only the pin and file
                    // checks run.
                    int size = this.activity.playlist.size();
                    for (int p = 0; p < size && !this.isCancelled(); ++p) {
                        AudioItem item = this.activity.playlist.getItem(p);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio170300_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceConnected) {
            unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Tint applied to the play, pause and stop icons and to the title and time text.
     */
    private int activeColor = -536870913;

    // A color of -1 means the toolbar theme's color is used
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                color = ThemeUtils.getPrimaryColor(themedContext);
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.secondaryColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            this.secondaryColor = ThemeUtils.getSecondaryColor(themedContext, this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        // Lowercases the constant and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio170300_activity_title);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTimeText(String time) {
        // The time view is looked up lazily because it may not exist until the controls stub is
        // inflated.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when no title view exists, so saved state and the receivers
        // still see the latest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service holds this playlist.
        // Otherwise play is shown. The two buttons swap through GONE, so only one takes space at a
        // time.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is rewritten only when
        // trackTitleView is null, which happens after onStop or playTrack cleared it. setTitleText
        // looks the view up again, so later calls keep the existing title.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the progress loop. A pending run is removed first, so calls do not stack.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private static boolean allowPlaybackRestore = true;

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeText) {
        // The local and service playlists may be the same object. Both are set so the mode holds
        // either way, and the mode name is saved as PLAYLIST_MODE.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        // Show shuffle mode toast
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        // The service gets the mode through its own setter, the local playlist through its field.
        // The mode is saved as REPEAT_MODE.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Show repeat mode toast
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so quick toggles replace the shown text instead of queuing
        // several toasts.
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

    private void refreshAdapter() {
        // Creates the adapter the first time, and later only swaps the playlist in. It then
        // restores the saved scroll and applies the same one-shot auto-play rule as
        // onServiceConnected, consuming the flags only when both playlist and service exist.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio170300));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameList = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;

            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameList = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    private void syncPlaylist() {
        // Reconciles the playlist with the service. Lists that match only copy the playback state.
        // A different list returns early, so the service keeps its own. The same list with changed
        // content is re-indexed: if the service's item at its current index is not its current
        // item, our list is searched by item and then by uri. For example, current item found at 2
        // gives setCurrentIndex(2).
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(this.playlist)) {
                        if (!servicePlaylist.isSameAs(this.playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = this.playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = this.playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (this.playlist.isValidIndex(index)) {
                            this.playlist.setCurrentIndex(index);
                        }
                    }
                    this.playlist.playbackState = this.audioService.getState();
                }

                // Reached when the lists match, are the same, or the service has none. Our list
                // then replaces the service's.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
            }

        }
    }

    private void playTrack(int position) {
        // Sets the index first, so the service receives a list whose current item is the one being
        // played.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        // Playing requires the row to exist in the adapter and the service reference to be set.
        // Otherwise only the index changes.
        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(svcIntent);

            // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title for the
            // new track. When not yet connected, the play intent is also used to bind, and the
            // connection callback refreshes the UI.
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(svcIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio170300");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ads are reset, then the manager's last status decides: EXPANDED expands again, SAVED
        // reloads a file up to a day old, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio170300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu item exists, its action view becomes the spinner and the pending flag is
        // cleared. Otherwise the flag records the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // The action view is removed when the item exists, and the pending flag is always cleared.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshAnimating = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Radio170300.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio170300.this.showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(DialogInterface dialog) {
                                               if (Radio170300.this.pendingTask != null) {
                                                   Radio170300.this.pendingTask.cancel(true);
                                                   Radio170300.this.pendingTask = null;
                                                   Radio170300.this.pendingItem = null;
                                                   removeDialog(3);
                                               }
                                           }
                                       }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle;
                    boolean blank = (title == null) || (title.length() == 0);
                    if (blank) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                String value = this.trackInfoArtist;
                boolean hasValue = (value != null) && (value.length() > 0);
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                value = this.trackInfoAlbum;
                hasValue = (value != null) && (value.length() > 0);
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                value = this.trackInfoYear;
                hasValue = (value != null) && (value.length() > 0);
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                value = this.trackInfoShoutcast;
                hasValue = (value != null) && (value.length() > 0);
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                value = this.trackInfoDescription;
                hasValue = (value != null) && (value.length() > 0);
                if (hasValue) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio170300.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == 3) {
            // A live stream runs StreamInfoTask only when its uri is new per isNewHtml, and
            // otherwise shows empty info at once. An asset runs AssetInfoTask on a descriptor
            // opened from the assets. Anything else runs RemoteInfoTask. Every task reports
            // through showTrackInfo.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "radio" and uri "a.mp3" give "radio/a.mp3". A null
                        // or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;

                    } catch (IOException e) {
                        // If the asset cannot be opened, pending state is cleared and empty info
                        // is shown on a later message. The dialog still closes and shows the title
                        // and description.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, removal is posted so the dialog is not removed while it is
            // still being prepared.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons, and its switch on which tells OK from Cancel.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Pending state is cleared immediately, and the UI work is posted so it runs on the
        // handler's thread whichever thread delivered the result.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Uses a reference check against TrackInfo2.empty(). Real metadata appends the
                    // song title after a blank line, for example "Station", blank line, "Tune",
                    // and builds the listener and bitrate lines. Empty info leaves only the item
                    // title.
                    if ((metadata != null) && (metadata != TrackInfo2.empty())) {
                        String NEW_LINE = System.getProperty("line.separator");
                        String desc = metadata.getSongTitle();
                        if (desc.length() > 0) {
                            Radio170300.this.trackInfoTitle = item.title + NEW_LINE + NEW_LINE + desc;
                        } else {
                            Radio170300.this.trackInfoTitle = item.title;
                        }
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast = status + NEW_LINE + current + NEW_LINE + peak + NEW_LINE + max + NEW_LINE + bitrate;
                    } else {
                        Radio170300.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Radio170300.this.trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll resets to the top for a new item.
                    Radio170300.this.trackInfoArtist = "";
                    Radio170300.this.trackInfoAlbum = "";
                    Radio170300.this.trackInfoYear = "";

                    Radio170300.this.trackInfoDescription = item.description;
                    Radio170300.this.trackInfoScrollY = 0;

                    Radio170300.this.showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioHolder connectedItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            // The result code says nothing about the grant, so canWriteSettings is checked again.
            // If the permission was granted and a request is pending, the flow goes on to the
            // storage permission step.
            case 50:    // Write settings permission request
                if (canWriteSettings()) {
                    if ((this.pendingPermissionGroup != -1) && (this.pendingPermissionItem != -1)) {
                        setRingtoneWithPermission(this.pendingPermissionGroup, this.pendingPermissionItem);
                    }
                } else {
                    this.pendingPermissionGroup = -1;
                    this.pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings grant exists, so this always returns true
        // there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts
        // as no phone radio.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names for the toasts. Any other value
        // throws IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:     // Ringtone
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:     // Notification sound
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:     // Alarm sound
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(resId);
    }

}
