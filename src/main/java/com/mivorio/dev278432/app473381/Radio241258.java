/*
 * Shows one radio playlist as a list and drives playback of it through a bound AudioService, with
 * a bound AudioCacheService tracking downloaded copies of tracks. The playlist is built here from
 * resource arrays when it is fixed. When it is expandable, it comes from
 * Radio241258_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents and hands
 * results back through its static current playlist plus local broadcasts. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them, so service
 * callbacks and broadcasts only reach the screen between those two calls. Commands go to the
 * player as startService intents, and the player reports state, position, title and errors back by
 * broadcast; these are applied only while the service holds the same playlist as this screen.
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
 * refreshList passes this instance three times to the PlaylistAdapter constructor, so row taps
 * arrive in onItemClick and row long-presses arrive in onCreateItemContextMenu. The play, pause
 * and stop buttons reach onClick through listeners set in onCreate.
 */
public class Radio241258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Turns the player's local broadcasts into updates of the title, time, seek bar and controls.
     * onStart registers it for five actions and onStop unregisters it, so it runs only while the
     * screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped whenever the service holds another playlist or none, or
            // either side is not yet set. Without this guard, another screen's playback would
            // overwrite this screen's title and controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is starting, so the title is taken from the service and the time
                    // and seek bar go back to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        // The pause blink may have left the time view invisible, so after stopping
                        // the blink the view is forced visible again.
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi reads the service position and reschedules
                        // progressUpdater, so the clock keeps ticking between position broadcasts.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared to an empty string unless it already reads the
                        // no_track text. A null statusText, as before any title was set, leaves
                        // the title untouched.
                        if (statusText != null) {
                            String noTrackString = getString(R.string.no_track);
                            if (!statusText.equals(noTrackString)) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Pausing keeps the last time and seek position and only makes the clock
                    // blink, so the paused point stays readable.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's playing marker follows the
                // service. This relies on recyclerView, which is assigned in onCreate before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0, which shows as the start
                    // of the track.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A real text that arrives while
                // the service is Stopped is blanked, unless the title already reads no_track or
                // statusText is null; in those cases the text is shown as received.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title until the next state or text
                // broadcast; a broadcast without the message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService. Its
     * onReceive only compares the action and changes no screen state for either result.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load falls back to expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist;
            Playlist newPlaylist;
            if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it asks whether the service was
                // following the old playlist. It is also true when the service holds no playlist
                // at all, so a fresh service adopts the loaded one.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load, while shuffle keeps the stored preference
                // through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist hands over the playlist the manager loaded; null means there
                // is nothing new to apply.
                newPlaylist = Radio241258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Both receiver branches assign playlist before this call, so
                    // syncPlaylistWithService compares the service's list with the new one and can
                    // carry its current index over.
                    syncPlaylistWithService(playlist);

                    // The adapter is updated before the save, and the save writes the new playlist
                    // back under the same Radio241258_playlist.json file name that loadPlaylist
                    // reads.
                    refreshList();
                    savePlaylist();

                    // The service is switched to the new instance only when it was following this
                    // playlist, so playback of another playlist is never redirected here.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blink, so a paused service on this
                    // playlist needs it restarted after the swap.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the list is rebuilt from the resource arrays
                // instead; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio241258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when the manager handed back no playlist, so a null
                // result cannot leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, and it stops the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Receives the player service when the bind from onStart or playTrack completes. On connection
     * it exchanges playlists with the service and runs any autoplay the launch intent asked for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks that follow allow for a serviceRef that yields no service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The time and controls are brought up to date at once, because broadcasts sent before
            // the connection were not applied.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    // A service holding no tracks is handed this playlist with autoplay off; this
                    // screen decides below whether anything plays.
                    if (playerPlaylist == null || playerPlaylist.size() == 0) {
                        // Nothing loaded in the service yet, so hand it the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(playerPlaylist)) {
                        // The service is already playing this playlist, so use its instance
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the launching intent wins over the plain autoplay of
                    // track 0; both are cleared so they run once per connection. As in refreshList,
                    // they play only when stopped, or when paused on another playlist.
                    boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist()));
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
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset, so the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connection it calls switchToFile and then
     * requestLoadAndDelete on it, in that order, with this screen's two cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio241258_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // trackInfoLoader is cleared together with the binding, so it is not used after the
            // connection drops.
            trackInfoLoader = null;
        }
    };

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's current track, off the main thread. The activity field must be assigned before
     * execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio241258 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever a record is changed; onPostExecute redraws the list only when it is
            // true.
            boolean hasChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while NetworkState reports the device online;
                // without a network they stay queued.
                boolean allowQueue = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancelled check runs once per item, so onStop's cancel ends the loop
                    // after the current item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached whose file name is empty or whose
                                // file is no longer on disk has its flag cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // A file that is gone leaves exists false, and the
                                    // prefetched flag is cleared.
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(fileName);
                                        exists = audioFile.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(fileName);
                                        exists = audioFile.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only downloadable items that are not live streams are sent to
                                // download; a queued live stream stays queued.
                                if (allowQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if ((!isPlayingThisPlaylist) || (!isCurrent)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // This runs for every current item, downloaded or not. A playing item
                            // becomes STREAMING or PLAYING according to isStreaming and a paused
                            // one becomes PAUSED; a stopped current item keeps its status.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.audioCacheService.setItemStatus(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run, and no download or
                    // playback status is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(fileName);
                                        exists = audioFile.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File audioFile = new File(fileName);
                                        exists = audioFile.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Boolean hasChanged) {
            // A cancelled task leaves the list alone, since onStop may already have torn the
            // screen down.
            if (isCancelled()) return;
            if (hasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fills a row's long-press menu. Every entry gets the row position as its item id and the
     * action as its group id, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position produces a menu with no items and no header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(FILE_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // With their initial values, ringtoneEnabled, notificationEnabled and alarmEnabled are
            // false, so only share and the info and cache entries appear.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    contextMenu.add(DELETE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    contextMenu.add(PREFETCH_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService for one track. The checks run in order: storage is mounted, a
     * playlist exists, the index holds an item, the item is not a live stream, and a ringtone
     * needs telephony. Each failure shows its own toast and starts nothing.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundName throws for any type other than ringtone, notification or
                        // alarm, so type must be one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(Radio241258.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent with the item, so the service can locate
                        // asset tracks stored under a folder.
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
     * Asks the user to allow changing system settings. The type and index are stored first,
     * because onActivityResult for WRITE_SETTINGS_REQUEST resumes from these fields.
     */
    private void requestWriteSettings(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // itself rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal clears the pending request, so a later settings result
                                // does not set a sound.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the sound directly when storage permission is already held, or asks for it first. The
     * permission request uses permissionType as its request code, so onRequestPermissionsResult
     * maps it back to the sound type.
     */
    private void requestStorageAndSet(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android reports that the user refused before;
            // otherwise the system prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request popup for the permission
                                        ActivityCompat.requestPermissions(Radio241258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Show permission request popup for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // An unknown permissionType sets nothing, but the pending fields are still cleared
            // below.
            switch (permissionType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, because the
     * manager saves whatever that slot holds when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.SAVE", null,
                Radio241258.this, Radio241258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241258_playlist.json");
        Radio241258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes index the current track and asks the service to play it. An index with no adapter
     * item, or a service that is not yet connected, leaves only the playlist index changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // This relies on recyclerView, which onCreate assigns; the adapter exists once refreshList
        // has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nextItem = null;
        if (adapter != null) {
            nextItem = (AudioItem) adapter.getItem(index);
        }
        if (nextItem != null) {
            if (audioService != null) {
                // The service is given this playlist first, so the TRACK_INDEX in the play intent
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio241258.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                startService(intent);
                // Force the title view to be looked up again on the next update
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and the connection
                // callback then refreshes the screen; otherwise the screen refreshes at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Routes button taps. Play takes the service over for this playlist even if it was playing
     * another. Previous and next go to the service only when it follows this playlist; otherwise
     * they just move the highlighted track.
     */
    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int id = sender.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio241258.this, audioService.getClass());
                    // Play resumes from the playlist's current index, or from index 0 when there
                    // is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    // Logs a play event under fixed category, action and label strings.
                    Analytics.logEvent("Radio", "Play", "Radio241258");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio241258.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio241258.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio241258.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist, so only move the current track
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio241258.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this playlist, so only move the current track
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a tap always leads to a definite
                // SHUFFLE or SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the service is still set to ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION for a row being removed, is
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio241258");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The same content ad container that onCreate fills is reloaded when the base class
        // triggers a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Request codes 1 to 3 are used both as permission request codes and as the switch labels in
     * onRequestPermissionsResult and requestStorageAndSet, so each sound type keeps its own value.
     * WRITE_SETTINGS_REQUEST is used only for the settings activity result.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on them, so every value must be
     * distinct; the item id carries the row position instead.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int FILE_INFO_GROUP = 6;
    private static final int DOWNLOAD_GROUP = 11;
    private static final int PREFETCH_GROUP = 12;
    private static final int CANCEL_PREFETCH_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_PREFETCHED_GROUP = 15;
    private static final int PLAYER_PAUSE_GROUP = 16;
    private static final int PLAYER_STOP_GROUP = 17;
    private static final int PLAYER_REPLAY_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position is
     * kept in the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
    /**
     * Both sentinels are -1: onToolbarSwatchReady skips the controls background for a swatch of
     * -1, and applyToolbarColor falls back to the theme's primary color for a title color of -1.
     */
    private static final int SWATCH_NOT_READY = -1;
    private static final int TOOLBAR_COLOR_NOT_CALCULATED = -1;

    /**
     * One checker is shared by all instances of this activity because the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The playlist on screen. It is replaced by manager results and, on service connection, by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it through AppInfo; it is used to name the app in share text.
     */
    int appNameId = -1;

    private boolean cacheBound;

    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
     * removed; startRefreshAnimation defers through mStartProgressWhenReady in that case.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist is loaded and expanded through the manager; it gates the save in onStop
     * and the reload in onRestart, and is kept across restarts.
     */
    private boolean playlistExpandable;
    private boolean mStartProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * The menu permissionType to be handled on permission callback.
     */
    private int pendingPermissionType = -1;

    /**
     * The track index to be handled on permission callback.
     */
    private int pendingTrackIndex = -1;

    /**
     * If true, then on the next service connection, autoplay the first track.
     */
    private boolean autoPlayPending;

    /**
     * If non-negative, then on the next service connection, autoplay the selected track.
     */
    private int autoPlayTrack = -1;

    /**
     * The Toast reused for status messages.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Reference to the service
     */
    private AudioService audioService;

    /**
     * Reference to the audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Track whether we've bound to the service
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is asked for, so onStart does not bind twice before onServiceConnected
     * sets serviceBound; onStop clears both.
     */
    private boolean bindRequested = false;

    /**
     * Cached view lookup; onStop and playTrack clear it so the next use looks it up again.
     */
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is absent; it is saved as
     * StatusText and shown again in onCreate.
     */
    private String statusText;
    /**
     * Assigned only by the Stopped broadcast branch and cleared in onStop; every other user checks
     * it for null.
     */
    private SeekBar seekBar;

    private LocalBroadcastManager mLocalBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * Whether the refresh action is shown in the options menu.
     */
    private boolean needRefreshAction;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Share starts enabled, unlike the ringtone, notification and alarm menu flags above.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set only when onToolbarSwatchReady receives a real swatch; it is the background of the music
     * controls.
     */
    private int toolbarSwatch;

    private static String eventName() {
        // Yields the fixed string radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio241258_activity_title);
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
        // Checks reachability with the shared static checker and the fixed key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The currently shown track info
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, captured on save and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a fetch in progress can
     * be restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Volatile so a write from a background thread is seen by the main thread; differsFromLastBad
     * compares request URIs against it, and it is saved across restarts.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Alternates on every blink step, so the time view switches between visible and invisible.
     */
    private boolean mCurrentTimeToggle = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread, even when a fetch result arrives elsewhere.
     */
    private final Handler mHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Each run flips the time view's visibility once; start and stop are driven by the paused and
     * unpaused states.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(mCurrentTimeToggle ? View.VISIBLE : View.INVISIBLE);
                mCurrentTimeToggle = !mCurrentTimeToggle;
            }
        }
    });

    /**
     * Reads the service position and reposts itself one second later while the service is playing;
     * once playback stops it simply does not repost. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Progress -1 is passed on unchanged; ProgressBar.setProgress clamps it to
                        // the bar's minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Without a seek bar the time view carries the repost; updatePlaybackUi
                        // only calls this runnable after checking currentTimeView for null.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the spinner shown while
     * that info is fetched. The info layout is inflated once and kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner cancels the fetch and clears the pending
                                // item, and removeDialog drops the managed dialog. Without the
                                // task there is nothing to stop, and the dialog is left as it is.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    Radio241258.this.removeDialog(3);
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

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the stored trackInfo fields
     * into the layout; for id 3 it starts the fetch that will later open id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set, as showTrackInfo and a restored state
                // do.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, underline and text together when
                    // its value is null or empty, so no empty headings remain. The album, year,
                    // trackInfoShoutcast and description sections below repeat this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description is laid
                            // out; the offset is the one restored or saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copied into a final local so the listeners below can pass the same item to
                // showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not requested again; empty
                        // info is shown at once. A null URI also takes that path, because
                        // differsFromLastBad returns false for null.
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onResult(TrackInfo2 trackInfo) {
                                            showTrackInfo(item, trackInfo);
                                        }
                                    }
                            );
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Same as the last badly formatted response, so don't request it again
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        // Asset tracks are opened from the APK. The path is folder/uri when the
                        // playlist folder is non-empty, for example folder radio and uri a.mp3
                        // give radio/a.mp3, and the bare uri otherwise.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String trackUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                // Send a message to the UI and make sure it's run there
                                if (mHandler != null) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showTrackInfo(item, TrackInfo2.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Any other non-live track is fetched from its URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Send a message to the UI and make sure it's run there
                    if (mHandler != null) {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio241258.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows share as an always-visible action, or removes it, and keeps the refresh item only for
     * expandable playlists. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, stop, refresh, repeat and shuffle actions. Anything not marked handled also reaches
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String trackText = "";
                // While the service holds a track, the text is the listening_to string with the
                // now-playing title, followed by the item URI when the current item is remote. A
                // title equal to no_track is left out, leaving just the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackText = buildTrackText(currentItem);
                }
                // An empty text falls back to naming the app in the listening_to string.
                if (trackText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    trackText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio241258.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before reloading, so refreshList's
                // restoreListPosition returns to the same rows after expansion.
                saveListPosition();
                expandPlaylist();
                handled = true;

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio241258");
                break;

            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio241258.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not marked handled and go to the base
                // class.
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
                // Shuffle items never set handled, so the base class also sees them; the null
                // message keeps setShuffleMode from showing a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Colors the music controls background with the swatch unless it is SWATCH_NOT_READY, then
     * retints icons and text for the title color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbarSwatch, int titleColor) {
        if (defaultToolbarSwatch != SWATCH_NOT_READY) {
            toolbarSwatch = defaultToolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * A title color of TOOLBAR_COLOR_NOT_CALCULATED takes the primary color of the toolbar_theme
     * attribute; when that attribute resolves to 0, the previous toolbarColor is kept. Any other
     * value is used directly.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == TOOLBAR_COLOR_NOT_CALCULATED) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = titleColor;
        }
        // toolbarTextColor starts equal to toolbarColor and becomes the theme's secondary color
        // for it when a toolbar theme resolves.
        toolbarTextColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // The play, pause and stop icons and the title and time texts are all tinted with
        // toolbarColor, looked up fresh each call.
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
     * Builds the screen: controls stub, list, restored state, the launch intent's autoplay
     * request, then the playlist, either loaded through the manager or built from resources.
     * Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio241258_activity_title);

        // The stub must be inflated before the buttons are looked up, because they live in the
        // radio_controls layout it brings in.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id written in radio_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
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

        // recyclerView must exist in audio_main; later code such as the receivers and playTrack
        // calls getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when track info was shown or being fetched before the restart
        boolean hasTrackInfoState;
        if (savedInstanceState != null) {
            // hasTrackInfoState is also set when an info fetch was in progress, so either case
            // reloads the playlist below with a max age of 0.
            hasTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoState;
            // These keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfoState = true;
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
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoState = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation, so rotating the screen
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is autoplayed only on a fresh launch that did not come from a notification; the
        // request is carried out by refreshList or the service connection, whichever first finds
        // the service.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // While the manager is not loading or expanding, an expandable playlist is loaded from
        // storage and a fixed one is built from resources here.
        if (!Radio241258_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio241258_track_types, R.array.Radio241258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload without a cached copy while track info is shown or being fetched
                long maxAgeMillis = showingTrackInfo || hasTrackInfoState ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with
                // stored shuffle and repeat OFF, so it never passes through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio241258/radio_playlist_52";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio241258_track_files,
                        R.array.Radio241258_track_titles, R.array.Radio241258_track_descriptions,
                        R.array.Radio241258_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh launch; after recreation they come from
                // the saved state above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio241258_track_types, R.array.Radio241258_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio241258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's colors until onToolbarSwatchReady supplies others.
        applyToolbarColor(TOOLBAR_COLOR_NOT_CALCULATED);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable list re-runs what the manager last did: EXPANDED expands again
     * and SAVED reloads with a one-day max age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio241258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step. Each
     * receiver field is null only after onStop, so a receiver is registered at most once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap until onServiceConnected, so a second onStart does not bind
        // again.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, Radio241258.this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache bind is guarded only by cacheBound, which is set in the connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Does nothing until the player service is connected.
        updatePlaybackUi();
    }

    /**
     * Builds share text for one item inside the listening_to string. For example, title Song with
     * artist A and year 1999 gives Song (A, 1999); album alone gives Song (album). A remote item
     * then gets a space and its URI appended.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackText = trackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", ";
                            trackText += album;
                        }
                        if (hasYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackText += album;
                            if (hasYear) {
                                trackText += ", ";
                                trackText += year;
                            }
                        } else {
                            if (hasYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                // An untitled item is described by its URI alone, and a null item by an empty
                // string inside listening_to.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a stored copy older than
     * maxAgeMilliseconds is not used, and 0 means always reload.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.LOAD", null,
                Radio241258.this, Radio241258_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241258_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager. A new playlist
     * carrying name, source, modes and owner is placed in the manager's static slot before the
     * intent is sent, and the manager saves the result because SAVE_AFTER_EXPANDING is true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio241258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio241258_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio241258/radio_playlist_52";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio241258_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241258_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241258_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241258_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241258_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241258_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position, then carries out any pending autoplay once the service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio241258
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // An explicit track from the launch intent takes precedence over autoplaying track
                // 0. Both play only while the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Play when stopped, or when paused on another playlist
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Play when stopped, or when paused on another playlist
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Reached only when the service is connected; without it both autoplay fields stay
                // set for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the service follow newPlaylist while keeping its current track. A service playing an
     * unrelated playlist is left untouched; a service with no playlist simply receives the new
     * one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one. A match needs no index transfer.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // When the service list's own index no longer points at the service's current
                    // item, the item is looked up in the new list, first as an item and then by
                    // URI. For example, an item now at index 5 makes 5 the new current index.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look the current track up again in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves the new playlist's index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show the right playing
                // marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the current playlist's mode, then the service's
     * mode, then SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the screen's playlist, the service's playlist and the stored preference, so the mode
     * survives reloads, which read it back through getShuffleMode. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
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
     * Sets the mode on the service and the screen's playlist and stores it under REPEAT_MODE; a
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * A missing listIndex scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        final LinearLayoutManager llm = layoutManager;
        if (llm != null) {
            int firstVisiblePosition = llm.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as none, as on a device without a phone radio.
     */
    private boolean hasTelephony() {
        final String PHONE = "phone";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(PHONE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One Toast is reused, so quick toggles replace the shown message instead of queueing new
     * ones.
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

    private String getSoundName(int soundType) {
        int titleRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;

            default:
                // Callers pass only RingtoneManager's ringtone, notification or alarm types; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(titleRes);
    }

    /**
     * Before the menu exists, the request is remembered in mStartProgressWhenReady and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Also drops a request remembered for a menu not yet created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * False when the service or playlist is missing; otherwise it compares the playlist with
     * whatever the service currently holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text can be saved and
     * shown again later.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only acts when the service is on this playlist. The title is pulled from the service only
     * while trackTitleView is unset, as after playTrack or onStop.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    setCurrentTime(time);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        if (currentTimeView != null) {
                            // Any pending updater is removed before reposting, so at most one
                            // per-second update chain runs from this view.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * The play and pause buttons swap visibility; a service playing another playlist always shows
     * play here. The stop button is left unchanged.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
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
     * True only for a non-null URL that is not the last badly formatted one, so a null URL is
     * never fetched.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before Android M, apps need no user grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio241258.this);
        }
        return true;
    }

    /**
     * May be called from a fetch's result callback, so the dialog work is posted to the main
     * thread. The task and pending item are cleared first, so onSaveInstanceState stops recording
     * the fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Info equal to the TrackInfo2.empty() instance counts as no data.
                            // Otherwise the title becomes the item title, two line separators and
                            // the song title, and the status lines list online state, listeners,
                            // peak, maximum and bitrate.
                            if (info != null && info != TrackInfo2.empty()) {
                                String newLine = System.getProperty("line.separator");
                                trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                String statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                statusText += newLine;
                                statusText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                                statusText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                                statusText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                                statusText += getString(R.string.metadata_bitrate, info.bitrate);
                                trackInfoShoutcast = statusText;
                                trackInfoDescription = item.description;
                            } else {
                                // Set just basic info from the playlist
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                            }
                            // The scroll offset is reset so a new info dialog opens at the top;
                            // showDialog(2) then fills the layout in onPrepareDialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            differsFromLastBad(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the which argument;
     * cancelListener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio241258.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A first result of PERMISSION_GRANTED carries on with the pending index. The pending fields
     * are cleared for every request code, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen continues to the storage check only when the grant
     * was given and both pending fields are still set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id selects the
     * action. Handled groups return true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings first, then storage; each
                        // step resumes from the pending fields.
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    // Share text is built for the long-pressed item, not the playing one, with the
                    // app-name fallback used only for an empty text.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String shareText = buildTrackText(selectedItem);
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    break;

                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Download the track and start playing it once it is available
                                int pendingIntentRequestCode = RequestCodes.next();
                                Playlist downloadPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (downloadPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", downloadPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio241258_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                                }
                                Intent playlistIntent = Radio241258_PlaylistManager.createLoadIntent(this, "Radio241258_playlist.json");
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio241258");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case PREFETCH_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // Prefetch downloads without playing; the unbound fallback sends
                                // AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CANCEL_PREFETCH_GROUP:
                    // Cancelling needs the bound cache service; otherwise the group is still
                    // reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case FILE_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case PLAY_GROUP:
                case PLAY_PREFETCHED_GROUP:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio241258");
                    break;

                case PLAYER_PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the track the service is currently playing
                        // from this playlist; other rows are ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, Radio241258.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case PLAYER_STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, Radio241258.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case PLAYER_REPLAY_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Replaying the current track stops playback and zeroes its stored
                        // progress; any other track only has its progress zeroed. Either change
                        // redraws the list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Not currently being played, just clear the progress
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retaining = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the per-second updater.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio241258_PlaylistManager.isBusySaving(this))) {
            savePlaylist();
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

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Views are looked up again on the next start
        trackTitleView = null;
        seekBar = null;

        // Also clears mStartProgressWhenReady, so the spinner is not restarted by a later menu
        // creation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, any pending fetch and the list flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a fetch still running so its callback does not post dialogs for a finished screen,
     * stops the blink and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

}
