/*
 * Runs the radio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onStart binds both services
 * and registers local broadcast receivers, which update the title, time, seek bar and play/pause
 * buttons and swap in playlists that the playlist manager service loads or expands. onCreate
 * either asks that manager to load a saved playlist or builds one from resource arrays, and
 * refreshList installs it in the adapter and may auto-play a track. Menu actions send intents for
 * play, pause, stop, download, delete, share and set-as-sound, and the sound path goes through
 * write-settings and storage permission steps that carry pendingType and pendingIndex between
 * callbacks. onStop saves playlist state, cancels the cache sync, unbinds, unregisters and drops
 * cached view references.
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
 * The activity is its own click listener for the player buttons and the listener for the adapter's
 * track clicks and per-row context menus, so those callbacks all land in the methods below.
 */
public class Radio100629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Handles the audio service's local broadcasts. Each one is dropped unless the service's
     * playlist is this screen's playlist, so playback started from another list does not move this
     * screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The state name is turned into an enum with valueOf, which throws if the extra is
            // missing or holds a name PlaybackState does not define.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before the
                        // position is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        // Blinking is stopped and the time forced visible so a stop that arrives
                        // mid-blink does not leave the time hidden.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If we recently went into stopped playback and the status
                        // text is different than No track then reset it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // On pause the play button returns and the current time starts blinking until
                    // the next Playing, Preparing or Stopped state.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets the seek bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // After any state change the whole list is redrawn so each row can show the new
                // playback state of its item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing and is shown through
                // TimeFormatter; the seek bar is moved only when it has been found.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string; a non-empty text is
                // blanked only while the service is stopped and the shown status is something
                // other than no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, keep the title cleared.
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and because setTitleText also stores
                // statusText, it is saved with the instance state.
                String error = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error results of SetRingtoneService; both
     * branches take no action.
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
     * Declares an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we are loading and the audio service is playing this
                // playlist, we need to make sure the correct item stays active
                // after the load.
                boolean saveCurrentPlaylist = false;
                // This check compares the service's list with the old playlist, so it must run
                // before the playlist field is replaced below. A service with no list also counts
                // as a match.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        saveCurrentPlaylist = true;
                    }
                }

                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist when no preference is stored; the loaded list then
                // takes on the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from a static on the manager class; when it is null
                // nothing on this screen changes.
                Playlist loadedPlaylist = Radio100629_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Selectively override playlist and player state if different
                    setPlaylistStateFromTrackInfo(playlist);
                    refreshList();
                    // The merged list, with modes and current track applied, is written back
                    // through the manager right away.
                    savePlaylistState();
                    // This is where we set the current playlist for the audioService
                    if (saveCurrentPlaylist) {
                        // saveCurrentPlaylist is only set when audioService was non-null, so this
                        // dereference follows from the check above. Player type 3 is the value
                        // every call in this class passes.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // When the service is paused on this list, the time blink is resumed for the
                    // newly applied list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built again from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same logic for loading
                boolean saveCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        saveCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio100629_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Selectively override playlist and player state if different
                    setPlaylistStateFromTrackInfo(playlist);
                    refreshList();
                    // This is where we set the current playlist for the audioService
                    if (saveCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Save is done.
            } else if ("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf, so an unknown name throws. Only
                // ERROR_EXPANDING is acted on, by stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background task that brings the cache service's per-item flags and states in line with the
     * files on disk and with the player. doInBackground returns a Boolean saying whether anything
     * changed, and onPostExecute redraws the list only then. The activity field must be set before
     * execute, because every step reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio100629 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            // With no playlist or cache service there is nothing to reconcile, so the task returns
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }

            // Queued downloads are started below only when NetworkState reports the device online.
            boolean autoDownload = NetworkState.isOnline();

            if (activity.audioService != null) {
                // When the player is on another list, the comparison target becomes
                // AudioItem.empty() instead of the service's current item.
                boolean playerIsUsingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioItem = playerIsUsingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();

                for (int i = 0; i < n; i++) {
                    // Cancellation is checked once per item, so the cancel(true) in onStop ends
                    // the loop early and returns whatever changed so far.
                    if (isCancelled()) {
                        return changed;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean audioItemIsCurrent = item.isSameAs(audioItem);

                    // Only items the cache service reports as downloaded have their flags or
                    // states checked here.
                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // A cached item keeps its flag only while it has a non-empty file name
                        // whose file exists under the cache service's path; otherwise the flag is
                        // cleared and the change recorded.
                        if (cacheItem.cached) {
                            // If the file is missing, clear the flag
                            boolean wasChanged = false;
                            // The mark is only kept while the cached file exists.
                            if (activity.cacheService == null
                                    || cacheItem.fileName == null
                                    || cacheItem.fileName.length() <= 0
                                    || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                activity.cacheService.setItemFlag(uri, false);
                                wasChanged = true;
                            }
                            if (wasChanged) {
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Downloaded items are flagged when the file still exists,
                            // otherwise their status is reset.
                            if (activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Queued items are downloaded when auto download is allowed.
                        CacheItem.CacheState cacheStatus = cacheItem.state;
                        if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                            // Live streams and items that are not downloadable are never queued
                            // for download here, even when online.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        }

						/* If the item thinks it is playing or streaming but
						 * either the player is off or pointed elsewhere, update
						 * the item's status.  It will be set to stopped.
						 */
                        if (cacheStatus == CacheItem.CacheState.PLAYING
                                || cacheStatus == CacheItem.CacheState.STREAMING) {
                            // Example: the player is on this list at item 3 while item 5 still
                            // says PLAYING; item 5 is not current, so it is set to STOPPED. If the
                            // player is on another list, every PLAYING or STREAMING item here is
                            // stopped.
                            if (!playerIsUsingThisList || !audioItemIsCurrent) {
                                activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

					/* If the player is playing in this list and this is the
					 * current item, make our status match the player status.
					 */
                    if (playerIsUsingThisList && audioItemIsCurrent) {
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.cacheService.setItemStatus(uri, cacheState);
                        changed = true;
                    }
                }
            } else {
				/* We're not playing anything.  Make sure all the deleteable
				 * items can actually be deleted.
				 */
                int n = activity.playlist.size();

                for (int i = 0; i < n; i++) {
                    if (isCancelled()) {
                        return changed;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;

                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            // If the file is missing, clear the flag
                            boolean wasChanged = false;
                            if (activity.cacheService == null
                                    || cacheItem.fileName == null
                                    || cacheItem.fileName.length() <= 0
                                    || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                activity.cacheService.setItemFlag(uri, false);
                                wasChanged = true;
                            }
                            if (wasChanged) {
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Downloaded items are flagged when the file still exists,
                            // otherwise their status is reset.
                            if (activity.cacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean returned by doInBackground and is unboxed in the check
            // below.
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, even if it changed some items before
            // stopping.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * One shared checker answers isParentReachable for every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id. Other actions use the literal groups 11 to 19 directly.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Background color of the player controls.
     */
    private int swatchColor;
    /**
     * The last text passed to setTitleText. It is saved and restored with the instance state and
     * compared with the no-track string when playback stops.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. It is not cleared on
     * disconnect, so most callers null-check it before each use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioHolder audioHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share fallbacks use it to name the
     * app.
     */
    int appNameId = -1;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm) and track position, carried
     * across the permission dialogs and their results. Both return to -1 when a request finishes
     * or is refused.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh start that did not come from the notification. Cleared once
     * a start-up play has been tried.
     */
    private boolean playOnStart;
    private Toast toast = null;

    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound is set only inside onServiceConnected, so bindRequested stops onStart from
     * binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * True when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * starts it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean showShareAction = true;
    private MenuItem refreshItem;
    /**
     * Flipped on each blink tick to alternate the time between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * A track index passed in the starting intent under AutoPlayTrack, or -1. It is played at most
     * once, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * The inflated body of the track info dialog; onPrepareDialog and onSaveInstanceState look up
     * child views through it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in differsFromLastBad. When they are equal, a live stream skips
     * the fetch and shows empty info. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers and saved across rotation.
     */
    boolean showingTrackInfo;

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // The seek bar is still given -1 here, while the text shows "0:00".
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio100629.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio100629.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Connects to the cache service by casting the binder to ServiceBinder and reading its
     * serviceRef. switchToFile runs before requestLoadAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio100629_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Disconnect only marks the cache unbound; the cacheService reference stays set.
            audioHolder = null;
        }
    };

    /**
     * Builds the share text for one item. With title "Song", no album, artist "Band" and year
     * "1999", the result is listening_to applied to "Song (Band, 1999)"; a remote item also gets a
     * space and its uri appended. With no title the uri alone is used, and with neither the format
     * receives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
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
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request code 50 is the write-settings screen opened from requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, it moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Request the delayed request
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pendingType values passed to requestPermissions, and each is
     * mapped to its RingtoneManager type for the track at pendingIndex. An empty result array
     * means the request was cancelled. The pending values are cleared after every result,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the request as pending, then asks for storage permission. If the system wants a
     * rationale, a dialog explains it first; if the permission is already held, setSound runs at
     * once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio100629.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }

                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the context-menu type to the RingtoneManager constant. Any type other than 1 to
            // 3 does nothing.
            switch (type) {
                default:
                    break;

                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * maxAgeMillis is passed to the playlist manager as the largest age of saved playlist data to
     * use. 0 is passed to force a fresh load, and DateUtils.DAY_IN_MILLIS allows one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.LOAD", null,
                this, Radio100629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100629_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service; previous
     * and next go to the service only when it is playing this list, otherwise they move the local
     * cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, so TRACK_INDEX refers
                    // to this playlist; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100629");
                }
            } else if (id == R.id.pause) {
                // Pause currently playing -- we'll send intents back
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop currently playing -- we'll send intents back
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If this list is not the one playing, previous only moves the local cursor and
                // redraws the rows, so the next Play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Next without the player on this list advances the cursor in MANUAL mode and
                    // redraws the rows.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with the stored or
                // fallback mode from getShuffleMode as the starting point.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Applies the mode to this list and to whatever list the service holds, then stores its name
     * under PLAYLIST_MODE with a synchronous commit. Options-menu callers pass a null text, so no
     * toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                String modeString = shuffleMode.name();
                ed.putString("PLAYLIST_MODE", modeString);
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than a field write. The name is
     * stored under REPEAT_MODE and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                String modeString = repeatMode.name();
                ed.putString("REPEAT_MODE", modeString);
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The menu item id carries the track position and the group id carries the action, as set up
     * in onCreateItemContextMenu. A position of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // The write-settings permission is checked first; once it is held, the storage
                    // permission step follows through requestStoragePermission.
                    if (showRingtoneMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, position);
                        } else {
                            requestStoragePermission(1, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, position);
                        } else {
                            requestStoragePermission(2, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_ALARM:
                    if (showAlarmMenu) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, position);
                        } else {
                            requestStoragePermission(3, position);
                        }
                    }
                    break;

                // Share sends a plain-text ACTION_SEND with the item's now-playing text, falling
                // back to the app name when the text is empty.
                case CONTEXT_MENU_SHARE: {
                    Intent intent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String titleText = AppInfo.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, titleText);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                }
                break;

                // The play intent is wrapped in a PendingIntent and handed to the download, so
                // playback of this track starts when the download ends. It carries the playlist
                // id, the manager prefix and a second PendingIntent that loads the playlist file.
                // Each PendingIntent gets its own RequestCodes.next() code.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Must launch an intent for the AudioCacheService,
                                // set an intent for the AudioService and
                                // send it as the PendingIntent to
                                // autoplay the item when the download is done
                                int requestCode = RequestCodes.next();
                                Playlist usedPlaylist = playlist;
                                String trackName = audioItem.title;
                                Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                                // This item is our selected track
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                // This is the playlist that we are playing so if the
                                // Audio Service needs to reload it, it can
                                if (usedPlaylist != null) {
                                    audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", usedPlaylist.id);
                                }
                                // This is my assigned playlist manager's prefix so it can
                                // reload my list if necessary.
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio100629_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackName);
                                }
                                // This is the intent to load the playlist if needed.
                                Intent loadIntent = Radio100629_PlaylistManager.createLoadIntent(this, "Radio100629_playlist.json");
                                audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));

                                PendingIntent returnIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                if (returnIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise a DOWNLOAD intent carries the uri, the
                                    // autoplay flag and the return PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                audioItem.uri, false, true, returnIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", returnIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio100629");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // A plain download has no autoplay; the unbound path sends
                                    // AUTOPLAY false.
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling a download works only while the cache service is bound;
                            // there is no intent fallback.
                            if (cacheService != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 19: // Delete downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleting from the cache falls back to a DELETE intent when the
                                // cache service is not bound.
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 14: // Play
                case 15: // Open
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio100629");
                    break;

                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track. Autoplay is turned off first.
                case 16: // Pause the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The item is stored and the progress dialog shown; the fetch itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // On the current track, playback stops and the saved progress resets to 0. On any
                // other track only the progress resets, and only when the cache service is bound.
                // The rows are redrawn when either happened.
                case 18: // Cancel
                    if (audioService != null && playlist != null) {
                        boolean paused = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            paused = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                paused = true;
                            }
                        }
                        if (paused) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * On connect the service reference is stored, the UI refreshed, and the two playlists
     * reconciled. A non-empty service list that is the same as this one replaces the local
     * instance, so both share one cursor. If the service list is missing or empty, the service is
     * handed this list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update ui for audioService state changes
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // The service playlist is used if it matches ours
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over play-on-start, and both are cleared
                // so the play runs only once. As in refreshList, a player busy with this list is
                // left alone.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    playOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the service.
            serviceBound = false;
        }
    };

    /**
     * Sets up the controls and list, restores saved fields, decides on auto-play, and then either
     * asks the manager for a playlist or builds one directly. The controls must be inflated before
     * their buttons are looked up below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio100629_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(View.NO_ID) leaves the inflated layout with its own id, so the controls keep
            // whatever id the layout gives them.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If the stub yields no view, it is hidden so no empty space is left for the controls.
            if (inflated == null) {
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

        // The list view comes from the content layout set in setContentView; the calls below use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // fromCompleted is true when the saved state shows the info dialog open or an info fetch
        // pending. It forces a load that ignores saved data, with a maximum age of 0.
        boolean fromCompleted = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromCompleted = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fromCompleted = true;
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
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean handleNotificationTap = false;
        if (intent != null) {
            // The intent's track is honoured only on a fresh start, so a rotation does not play it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            handleNotificationTap = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start only on a fresh start that did not come from the notification
        playOnStart = savedInstanceState == null && !handleNotificationTap;

        // Start a load unless the playlist manager is already loading or expanding
        if (!Radio100629_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list goes through the playlist manager and gets a refresh action.
            // Otherwise it is built here from the title, file, description and type arrays and
            // installed at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100629_track_types, R.array.Radio100629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Use a fresh load when track info is being shown
                long maxAgeMillis = ((showingTrackInfo || fromCompleted) ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMillis);
            } else {
                // The directly built list takes shuffle from preferences but starts with repeat
                // OFF, and records this class name as its owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio100629/radio_playlist_46";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio100629_track_files,
                        R.array.Radio100629_track_titles,
                        R.array.Radio100629_track_descriptions,
                        R.array.Radio100629_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                trackBuilder.shuffleMode = shuffleMode;
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start because a
            // saved state already restored them. The spinner starts if an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100629_track_types, R.array.Radio100629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio100629_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize our display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColor take the toolbar theme's primary colour for the controls.
        applyColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100629_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending info fetch and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds text from the active service when there is one: listening_to with the service
     * title, unless it is empty or no-track, plus the uri for a remote item. Otherwise it uses the
     * current playlist item. If either yields nothing, it falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                final String NO_TRACK = getString(R.string.no_track);
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(NO_TRACK)) {
                        text = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String titleText = AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, titleText);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The scroll position is saved first so restoreScrollPosition can return to it when
            // the expanded list is installed.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio100629");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save our scroll position whenever we pause
        saveScrollPosition();
        // Any pause ends the retained window opened by onRetainCustomNonConfigurationInstance.
        retained = false;
    }

    /**
     * Fills the track info dialog from the stored fields. Each section's heading, divider and text
     * are shown when its value is non-empty and set to GONE otherwise. The title falls back to the
     * no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out, returning to the offset saved across rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that fills the dialog. A live stream uses StreamInfoTask unless its
            // uri equals lastBadHtml, in which case empty info is shown at once. An asset uses
            // AssetInfoTask on a descriptor opened under the playlist folder. Anything else uses
            // RemoteInfoTask. Each result goes to showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String name = item.uri;
                                String parentFolder = playlist != null ? playlist.folder : null;
                                if (parentFolder != null && !"".equals(parentFolder)) {
                                    // Example: folder "radio" and uri "a.mp3" open the asset
                                    // "radio/a.mp3"; an empty or missing folder leaves the uri as
                                    // it is.
                                    name = parentFolder + "/" + name;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(name);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removal is posted to run after this callback
                                // returns.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in the same posted
                    // way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two dialogs of this screen by id, and passes other ids to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context = this;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflate the dialog content
                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // but only while a task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows Share as an action when enabled, and keeps Refresh only
     * when a refresh action is needed. A spinner that was deferred before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * When coming back to an expandable list, the manager status decides the next step: EXPANDED
     * expands again, and SAVED loads saved data up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio100629_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The info dialog's scroll offset is read from its live view only while the dialog is open;
     * otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service with the START action, binds the cache service, and registers the
     * three receivers. Each receiver is created only when its field is null, and onStop sets them
     * back to null, so each start registers one set.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind player service to receive status broadcasts
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once, since a service bound from an earlier start may already
        // be playing.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in order: saves playlist state unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * removes the progress updater from both views it may be posted on. The title and seek bar
     * references are then cleared so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Request playlist manager to save new playlist state
        if (playlistExpandable) {
            if (!Radio100629_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Make sure the cache sync task is stopped
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Clear all of our UI
        titleView = null;
        seekBar = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshing();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a row's context menu with the position as every item's id. Track info needs a
     * non-null item, the ringtone entry also needs telephony, and a downloadable non-live item
     * offers delete when cached or download otherwise.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio100629");
    }

    /**
     * Checks mounted external storage, a valid index, a non-live item and telephony for ringtones
     * before starting SetRingtoneService with the item, playlist folder and type. getSoundName
     * throws for types other than the three RingtoneManager constants used here.
     */
    private void setSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when valid is true and the service holds this list. Example:
     * valid true but the service is on another list shows the play button.
     */
    private void updatePlayButtons(boolean valid) {
        boolean playing = valid && isPlayingThisPlaylist();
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
     * The time view is looked up once and then reused.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String title) {
        // statusText is stored even when the title view cannot be found, so the text survives in
        // the saved state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves this list's cursor to track index and, when the adapter has an item there, tells the
     * service to play it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            // The item comes from the adapter at that index; without an adapter or item nothing is
            // sent to the service.
            trackItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);

				/* Clear the cached title view so the title is looked up again
				 * on the next update.
				 */
                titleView = null;

                // Now connect to the service if necessary
                if (!serviceBound) {
                    // If not yet bound, the same play intent is used to bind, and
                    // onServiceConnected refreshes the UI when the bind completes.
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Refreshes the title, time and buttons only while the service holds this list. The updater
     * callback is removed before being posted again, so only one copy runs on the time view.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme; if that theme attribute resolves to 0,
     * textColor keeps its previous value, which starts as 0xdfffffff. The resulting colour tints
     * the play, pause and stop icons and the title and time text.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int accentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, accentTheme);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, textColor);
        }
        // NOTE: Do not update the swatch color, just set the button's color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColor(toolbarTextColor);
    }

    /**
     * Gives the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /*
    * Asks the playlist manager to expand the playlist from the track resources.
    */
    private void expandPlaylist() {
        // Puts a playlist built only from name, source, shuffle, repeat and owner into the
        // manager's static slot. The EXPAND intent then carries the resource array ids and file
        // name, with a request to save after expanding. The spinner stays on until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio100629_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio100629/radio_playlist_46";

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode mode = getShuffleMode();
        playlistBuilder.shuffleMode = mode;
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.ownerClassName = getClass().getName();
        Radio100629_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100629_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100629_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100629_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100629_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100629_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the fields, resets the scroll offset and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title is the item title, two line separators and the song title when
     * there is one. The stream block lists online or offline status (status non-zero means
     * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * set to empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is recognised by reference, so only that instance counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean differsFromLastBad(String uri) {
        // A null uri never differs.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Keeps the current track and player state of the service's playlist
    // when it is the same list as the newly loaded one
    private void setPlaylistStateFromTrackInfo(Playlist newPlaylist) {
        // When the service list does not match the current playlist but is the same as the new
        // one, the new list's cursor is moved to the service's track: the service index is kept if
        // it still points at the current item, else the item is found by identity and then by uri.
        // The playback state is copied over. Even with no service list, the service is handed the
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list belonging to some other playlist stops the method here,
                        // before the service's playlist is replaced.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is kept and its text replaced, so quick mode changes update one toast instead
     * of creating a new one for each.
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
     * Holds the PLAYLIST_MODE and REPEAT_MODE strings read by getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins, and valueOf throws if the stored name is not a ShuffleMode. Without one,
     * the mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeString = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeString != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored mode wins; otherwise the playlist's mode is used, or OFF when there is no playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeString = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (modeString != null) {
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio100629.PlaylistManager.action.SAVE", null,
                this, Radio100629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio100629_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static slot before the service starts.
        Radio100629_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the spinner is only flagged;
     * onCreateOptionsMenu starts it and the flag is saved across rotation.
     */
    private void startRefreshing() {
        boolean defer = false;
        if (refreshItem == null) {
            defer = true;
        } else {
            refreshItem.setActionView(R.layout.refresh_action_view);
        }
        startProgressWhenReady = defer;
    }

    /**
     * Clears both the spinner and the deferred flag, so a later menu creation does not start it
     * again.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the
     * scroll position. With a bound service, a pending track from the intent or play-on-start runs
     * unless the service is playing or is paused on this same list. Without a service, both stay
     * pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio100629));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playOnStart) {
                    boolean match = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so the method returns without touching playOnStart.
                    return;
                }
                playOnStart = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index, into this activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission to check, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings. OK opens
     * the app's settings page with request code 50, which onActivityResult handles; Cancel or
     * dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                // Handle the return code in onActivityResult
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
