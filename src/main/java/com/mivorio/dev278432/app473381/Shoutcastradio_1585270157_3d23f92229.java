/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives an AudioService
 * through start intents for play, pause, stop, previous and next, and mirrors the service's state
 * back into the buttons, time label and seek bar through local broadcasts. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service that answers with broadcasts. onStart binds the audio and cache services and registers
 * three receivers, and onStop undoes all of it; audioService stays null until the connection
 * callback runs. Long-press entries set sounds through a settings-write and storage permission
 * chain, share, manage the offline cache, and open a track info dialog whose state survives
 * recreation through the instance bundle.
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
 * The activity is its own click listener for the transport buttons and serves as the adapter's
 * listener for row taps and long-press menus.
 */
public class Shoutcastradio_1585270157_3d23f92229 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's local broadcasts to the on-screen controls; it is registered in
     * onStart and unregistered in onStop, so it acts only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this screen's list, including
            // errors and position updates, because the shared service may be playing a list this
            // activity does not show.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the service must always send
                // a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the display for a new track: title from the service, pause
                    // button shown, blinking time stopped and forced visible, and position back to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlayerUi restarts the once-a-second progressUpdater and refills the
                        // title when the title view reference was dropped.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last position on screen but starts blinkTask, which flips
                    // the time label's visibility on each run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    case Stopped:
                        // Stopped can arrive after onStop has nulled seekBar, so the view is
                        // looked up again before it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no-track text; a null statusText or the placeholder itself is left
                        // untouched.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                }
                // Every state change redraws all rows so any row drawn from the playlist's state
                // picks up the change; recyclerView is read without a null check and is set in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // When the seek bar reference is gone, as after onStop, only the time label
                // follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nextText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; a real text is replaced by a
                // blank while the service is stopped and the title already shows something else,
                // matching the Stopped branch. Example: service Stopped, title showing an old song
                // name, new text "X" arrives, and the title becomes empty.
                if (nextText == null || nextText.length() == 0) {
                    nextText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nextText = "";
                }
                setTrackTitle(nextText);
                return;
            }

            // TRACK_CHANGED is part of the registered filter but changes nothing on this screen.
            if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error replaces the title text with its message; a null message leaves the title
            // as it was.
            if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the load, expand and save requests sent by
     * startPlaylistLoad, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playRestoredTrack = false;
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playRestoredTrack is decided before the playlist field is replaced, so it
                // compares the service's list with the old one: true when the service has no list
                // or already holds this screen's list, and then the fresh copy is pushed to the
                // service below.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playRestoredTrack = true;
                }
                // getShuffleMode runs before the swap, so the loaded list inherits the shuffle
                // mode of the list it replaces, while repeat always starts OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Shoutcastradio_1585270157_3d23f92229_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService carries the service's current index and playback
                    // state onto the new list before refreshList draws it; savePlaylist then
                    // writes the loaded list back to the playlist file.
                    applyPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if (playRestoredTrack) {
                        // audioService cannot be null here, because playRestoredTrack is only set
                        // when it was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load the controls are brought in line with the service, and a paused
                    // track resumes blinking as in onServiceConnected.
                    syncPlayerUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from its
                // resource arrays instead.
                expandPlaylist();
                return;
            }

            // Same swap as the loaded case, but without saving, since expandPlaylist already asks
            // the manager to save after expanding; the refresh spinner started by expandPlaylist
            // is cleared at the end even when no list came back.
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playRestoredTrack = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Shoutcastradio_1585270157_3d23f92229_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (playRestoredTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws on any other
                // string; only ERROR_EXPANDING changes the screen, by stopping the refresh
                // spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item records with files on disk and
     * with the audio service's current track, returning whether anything changed so onPostExecute
     * redraws the list once. activity must be set before execute, because doInBackground
     * dereferences it with no null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Shoutcastradio_1585270157_3d23f92229 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // skips the redraw.
            if (activity.playlist == null)
                return false;
            if (activity.audioCacheService == null)
                return false;
            boolean changed = false;
            // isStreaming holds NetworkState.isConnected(), read once per pass, and gates the
            // start of queued downloads below.
            boolean isStreaming = NetworkState.isConnected();
            if (activity.audioService != null) {
                // current is the service's track only when the service plays this list; otherwise
                // AudioItem.empty() so no row counts as the current track.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int len = activity.playlist.size();
                int i = 0;
                while (i < len) {
                    // Cancellation from onStop is checked once per item, so a cancelled pass stops
                    // between items rather than mid-item.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        boolean currentTrack = item.isSameAs(current);
                        if (activity.audioCacheService.isDownloaded(key)) {
                            CacheItem state = activity.audioCacheService.getCacheItem(key);
                            // A flagged entry whose file is gone loses its flag.
                            if (state.cached) {
                                boolean fileExists = activity.audioCacheService != null
                                        && state.fileName != null && state.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(state.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.audioCacheService != null
                                        && state.fileName != null && state.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(state.fileName)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cacheStatus = state.state;
                            // Queued items start downloading only while connected and only for
                            // downloadable files that are not live streams.
                            if (isStreaming && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if (cacheStatus == CacheItem.CacheState.PLAYING
                                    || cacheStatus == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing from this list is reset to STOPPED.
                                if (!samePlaylist || !currentTrack) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets its live mark: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped current track keeps
                        // whatever the steps above left.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            } else {
                // Without the audio service only the file checks run, and play marks are left as
                // they are.
                int len = activity.playlist.size();
                int i = 0;
                while (i < len) {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.audioCacheService.isDownloaded(key)) {
                            CacheItem state = activity.audioCacheService.getCacheItem(key);
                            if (state.cached) {
                                boolean fileExists = activity.audioCacheService != null
                                        && state.fileName != null && state.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(state.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.audioCacheService != null
                                        && state.fileName != null && state.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(state.fileName)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemFlag(key, true);
                                else
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                    ++i;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled())
                return;
            // Only a changed result redraws, and then all rows at once.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Second step of the set-sound chain, after the settings-write check: soundType 1, 2 or 3 is
     * both the ringtone, notification or alarm choice and the storage permission request code, and
     * index is the playlist position. Both are parked in pendingPermissionRequest and
     * pendingTrackIndex so onRequestPermissionsResult can finish the job after the system prompt.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the method returns and the work resumes in
        // onRequestPermissionsResult; on the rationale path the explanation's OK button issues the
        // request and every other outcome clears the pending values.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1585270157_3d23f92229.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        // With permission held, the request code maps to a RingtoneManager type; code 3 becomes
        // TYPE_ALARM, whose value is 4, so the codes cannot be passed through unchanged.
        switch (soundType) {
            case 1:
                setSoundFromStorage(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromStorage(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromStorage(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // -1 marks that no request is outstanding; onActivityResult checks for it before
        // re-entering this method.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMs as the
     * MAX_AGE_MILLISECS extra; the result returns to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.action.LOAD", null,
                Shoutcastradio_1585270157_3d23f92229.this, Shoutcastradio_1585270157_3d23f92229_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1585270157_3d23f92229_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * pendingItem is the item whose info dialog 3 is fetching; it is saved as GettingTrackInfo so
     * a recreated activity fetches again.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; showTrackInfo sets them and they travel
     * through the instance bundle, with trackInfoScrollY as the description's scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingInfoTask is the running fetch, cancelled by dialog 3's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * lastBadHtml is compared against stream uris by isNewHtml and carried across recreation under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Turns a fetch result into dialog 2. The pending fetch is cleared at once, and the dialog
     * work is posted through handler so it runs as a later main-thread message; removeDialog(3)
     * drops the progress dialog first so the two never show together.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // An empty info, either null or the TrackInfo2.empty() instance compared by
                    // identity, gives a title-only dialog; the listener block stays empty and
                    // onPrepareDialog hides it.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // Example: for item "Radio" with song title "S", the title becomes
                        // "Radio", two line separators, then "S"; an empty song title leaves just
                        // "Radio".
                        String lineSep = System.getProperty("line.separator");

                        // Set title
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Set Shoutcast info
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The block lists online or offline state, current and unique listeners,
                        // peak, maximum and bitrate, one per line, each formatted from a string
                        // resource.
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // The scroll offset resets so a new dialog starts at the top; onPrepareDialog
                    // applies it after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private static boolean firstLaunch = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * statusText mirrors the title text set by setTrackTitle, is compared against the no-track
     * string by the receivers, and is saved as StatusText.
     */
    private String statusText;
    private AudioHolder pendingCache;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * playlistExpandable marks a list that comes from the manager's saved file and expansion
     * rather than straight from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * autoPlayPending asks for track 0 once both playlist and service are ready, while
     * autoPlayTrack, when 0 or more, names a specific track instead; whichever of refreshList and
     * onServiceConnected runs with both present consumes them.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    /**
     * refreshNeeded keeps the refresh menu item, and progressWhenReady records that its spinner
     * should be shown once that item exists.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private int autoPlayTrack = -1;
    /**
     * -1 in these two fields means no set-sound request is waiting for a permission or settings
     * result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1585270157_3d23f92229_activity_title);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an always-visible toolbar action when shareActionVisible is
        // set, and removed otherwise.
        boolean isVisible = shareActionVisible;
        if (isVisible) {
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
        // The refresh item is kept only when refreshNeeded; if an expansion began before the menu
        // existed, progressWhenReady is set and the spinner is attached now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromStorage(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * OK and Cancel share one click listener, told apart by which; the cancel listener covers
     * dismissing by back press or an outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * First step of the set-sound chain when the app cannot write system settings: after the
     * rationale, OK opens the system's write-settings screen for this package with request code
     * 50, and onActivityResult continues from there.
     */
    private void requestSettingPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. Coming back with the permission re-enters
        // setSoundWithPermission with the parked values, which then checks storage permission;
        // coming back without it drops the request.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and for a remote item the uri follows after a space. With no title
     * the uri alone is used, and with neither, or a null entry, listening_to is formatted with an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem entry) {
        String fullText = "";
        if (entry != null) {
            String title = entry.title;
            if (title != null && title.length() > 0) {
                String artist = entry.artist;
                String album = entry.album;
                String year = entry.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String meta = title + " (";
                    if (hasArtist) {
                        meta = meta + artist;
                        if (hasAlbum) {
                            meta = meta + ", " + album;
                        }
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasAlbum) {
                        meta = meta + album;
                        if (hasYear) {
                            meta = meta + ", " + year;
                        }
                    } else if (hasYear) {
                        meta = meta + year;
                    }
                    meta += ")";
                    title = meta;
                }
                if (entry.isRemote()) {
                    String url = entry.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }
                fullText = title;
            } else {
                String url = entry.uri;
                if (url != null && url.length() > 0) {
                    fullText = entry.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullText);
    }

    /**
     * Looks the time view up on first use; when the layout has no such view the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the receivers'
     * no-track checks see the latest text; the view is looked up again after playTrack or onStop
     * clears trackTitleView.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Connection for the audio service: it stores the service taken from the app's ServiceBinder,
     * syncs the controls, reconciles this screen's list with the service's, and finally runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            audioServiceBound = true;
            syncPlayerUi();
            // If still paused, restart the blink timer
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            // If playlist has been set by the audio service, use that
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Check if the playlist matches
                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Start playing requests according to how we were switched on; as in the list
                // refresh, only when the service is stopped, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !isPlayingThisPlaylist();
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared whether
                // or not playback starts, so a later refreshList will not try again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; switchToFile with the shared cache file is called before
     * requestLoadAndDelete with this screen's own cache file name.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            audioCacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Shoutcastradio_1585270157_3d23f92229_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // pendingCache is dropped together with the connection.
            pendingCache = null;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * audioServiceBound is set by the connection callback while bindPending is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice before the callback
     * arrives.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    private boolean audioCacheBound;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; with the values set here, ringtone, notification and alarm
     * entries are not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * shareActionVisible pins the share action in the toolbar in onCreateOptionsMenu.
     */
    private boolean shareActionVisible = true;
    /**
     * timeBlinkVisible is the visibility blinkTask gives the time label on its next run.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Maps a RingtoneManager type to its display name for error toasts; 3 and any unknown value
     * throw IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    private static String analyticsEvent() {
        String analyticsEvent = "Radio".toLowerCase();
        return analyticsEvent + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        // Row taps start the tapped track; negative positions are ignored.
        if (index < 0)
            return;
        playTrack(index);
        String analyticsEvent = analyticsEvent();
        String analyticsActivity = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585270157_3d23f92229");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // Notification
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            // Alarm
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A downloadable file offers delete when the cache service reports it cached and
                // download otherwise; with the cache service unbound, download is offered.
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * New lists always start with repeat OFF.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the shuffle mode from this screen's playlist, then from the service, then SEQUENTIAL,
     * so a freshly built list inherits the mode of the one it replaces.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the playlist position, as set by onCreateItemContextMenu; the group id
        // selects the action.
        int position = item.getItemId();
        // An id of -1 is not a playlist position and goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 check the settings-write permission first: with it the storage step
            // runs at once, without it requestSettingPermission shows the settings screen and the
            // group number travels along as the pending request.
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestSettingPermission(1, position);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestSettingPermission(2, position);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestSettingPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // Sharing a row uses that row's buildNowPlayingText, falling back to the app
                    // name when that yields no text; a missing list or item shows a toast instead.
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem nowPlaying = playlist.getItem(position);
                        if (nowPlaying != null) {
                            String trackText = buildNowPlayingText(nowPlaying);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11: {
                // Cache download and play
                if (playlist == null)
                    break;
                AudioItem nowPlaying = playlist.getItem(position);
                if (nowPlaying == null)
                    break;
                boolean isDownloadable = nowPlaying.isDownloadable();
                if (isDownloadable && !nowPlaying.type.isLiveStream()) {
                    // Download-then-play: a play intent carrying the track index, player type 3,
                    // list id, manager prefix and title is wrapped in a PendingIntent for the
                    // cache service, together with a second PendingIntent that reloads the
                    // playlist file; each gets its own code from RequestCodes.next().
                    Intent startIntent;
                    int requestCode = RequestCodes.next();
                    Playlist listHolder = playlist;
                    String trackTitle = nowPlaying.title;
                    startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                            Shoutcastradio_1585270157_3d23f92229.this, AudioService.class);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (listHolder != null) {
                        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", listHolder.id);
                    }
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                            Shoutcastradio_1585270157_3d23f92229_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                    }
                    String playlistFilename = "Shoutcastradio_1585270157_3d23f92229_playlist.json";
                    Intent loadIntent = Shoutcastradio_1585270157_3d23f92229_PlaylistManager.createLoadIntent(this, playlistFilename);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                    if (playIntent != null) {
                        // A bound cache service takes the request by direct call; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to a
                        // started service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(nowPlaying.uri, false, true, playIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", nowPlaying.uri);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        String analyticsEvent = analyticsEvent();
                        String analyticsActivity = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585270157_3d23f92229");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Plain download without autoplay, either by direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist == null)
                    break;
                AudioItem nowPlaying = playlist.getItem(position);
                if (nowPlaying != null) {
                    boolean isDownloadable = nowPlaying.isDownloadable();
                    if (isDownloadable && !nowPlaying.type.isLiveStream()) {
                        Intent serviceIntent;
                        if (audioCacheService != null) {
                            audioCacheService.download(nowPlaying.uri);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", nowPlaying.uri);
                            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; with it unbound the choice
                // is ignored.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem nowPlaying = playlist.getItem(position);
                if (nowPlaying != null)
                    audioCacheService.cancelDownload(nowPlaying.uri);
                break;
            }
            case 14:
            case 15: {
                // Normal list play
                playTrack(position);
                String analyticsEvent = analyticsEvent();
                String analyticsActivity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585270157_3d23f92229");
                break;
            }
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameItem = playlist.isCurrentIndex(position);
                    if (samePlaylist && sameItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent;
                        serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameItem = playlist.isCurrentIndex(position);
                    if (samePlaylist && sameItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent;
                        serviceIntent = new Intent(audioService.getStopAction(), null,
                                Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18: {
                // Resets a row's stored progress to 0, stopping playback first when the row is the
                // service's current track; the list redraws only when something changed, which for
                // another row needs the cache service.
                if (audioService == null || playlist == null)
                    break;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean sameItem = playlist.isCurrentIndex(position);
                boolean listChanged = false;
                if (samePlaylist && sameItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    listChanged = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        listChanged = true;
                    }
                }
                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete from cache, directly or through a DELETE intent when the cache service is
                // unbound.
                if (playlist == null)
                    break;
                AudioItem nowPlaying = playlist.getItem(position);
                if (nowPlaying != null) {
                    Intent serviceIntent;
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(nowPlaying.uri);
                    } else {
                        serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", nowPlaying.uri);
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 6: {
                // Track info parks the item in pendingItem and shows dialog 3, whose
                // onPrepareDialog starts the fetch.
                if (playlist == null)
                    break;
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * position is the playlist position and soundType is 1 ringtone, 2 notification or 4 alarm.
     */
    private void setSoundFromStorage(final int position, final int soundType) {
        // Checks run in order, each failure ending in a toast: storage mounted, valid position,
        // not a live stream, and a phone radio for ringtones; only then is SetRingtoneService
        // started with the item, the playlist folder and the type.
        if (!Shoutcastradio_1585270157_3d23f92229.isStorageMounted()) {
            Toast.makeText(
                    Shoutcastradio_1585270157_3d23f92229.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position)
                    : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            Shoutcastradio_1585270157_3d23f92229.this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Without a phone radio a ringtone is refused, while notification and alarm sounds
                // still go ahead.
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            Shoutcastradio_1585270157_3d23f92229.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Shoutcastradio_1585270157_3d23f92229.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(
                        Shoutcastradio_1585270157_3d23f92229.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(Shoutcastradio_1585270157_3d23f92229.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage counts
     * as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * True for a non-null string that differs from lastBadHtml, false for null; onPrepareDialog
     * uses it to choose between fetching a live stream's info and showing an empty dialog.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    private Toast toast = null;
    private int themeColor = -536870913;
    private int textColor = -536870913;
    /**
     * -1 until onCreate resolves the app name id used by the share fallbacks.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Starts the manager's EXPAND action over the four resource arrays. A list built by the
     * expander with this screen's name, modes and owner is first set as the manager's current
     * playlist, and the intent asks for the result to be saved to the playlist file; the spinner
     * runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1585270157_3d23f92229_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1585270157_3d23f92229/radio_playlist_118";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatModeDefault();
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1585270157_3d23f92229_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1585270157_3d23f92229_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1585270157_3d23f92229_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1585270157_3d23f92229_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1585270157_3d23f92229_track_types);
        String filename = "Shoutcastradio_1585270157_3d23f92229_playlist.json";
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * True only when both the service and a playlist exist and the service's list is the same as
     * this screen's by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            return playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, restores the saved
     * scroll row, then runs any pending autoplay if the service is already present.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1585270157_3d23f92229));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean registeredPlaylist;
            if (autoPlayTrack >= 0) {
                registeredPlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                // Java binds && before ||, so playback starts when the service is stopped, or
                // paused on another list, and never over a list that is playing.
                if (audioService.isStopped() || audioService.isPaused()
                        && !registeredPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no specific track and no pending autoplay there is nothing to start.
                if (!autoPlayPending)
                    return;
                registeredPlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !registeredPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file for repeat and shuffle choices, kept apart from getPreferences, which holds
     * this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by savePosition under listIndex, or row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, which is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are stored beside the scroll row,
                    // and commit writes them before returning.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(mutedColor);
    }

    /**
     * Exactly one of play and pause shows: pause only while playing this screen's list, play
     * otherwise, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each run flips the time label between visible and invisible; the Preparing, Playing and
     * Stopped branches stop it and force the label visible so it is not left hidden.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Marks the position current on the playlist, then asks the service to play it; a position the
     * adapter cannot resolve, or a null service, returns after only moving the playlist index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter
                .getItem(position) : null;
        if (track == null || audioService == null)
            return;
        // The list is handed to the service before the play intent so the TRACK_INDEX extra
        // indexes into this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        final Intent startIntent = new Intent(
                audioService.getPlayAction(), null,
                Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
        startService(startIntent);
        // Dropping the title view reference makes syncPlayerUi rewrite the title, since it only
        // does so while the reference is null.
        trackTitleView = null;
        // An unbound service is bound with the same intent, and bindPending stops onStart from
        // binding again before the callback.
        if (!audioServiceBound) {
            bindPending = true;
            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerUi();
        }
    }

    /**
     * Once-a-second tick that copies the service position into the seek bar and time label,
     * rescheduling itself only while the service plays; a position of -1 shows 0:00. syncPlayerUi
     * starts it and onStop removes it from both views it can be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * -1 means no palette colour, so the toolbar theme's primary colour is used when the theme
     * attribute resolves, otherwise themeColor keeps its previous value. The play, pause and stop
     * icons are tinted with SRC_IN, which keeps their shapes and replaces their colour.
     */
    private void applyThemeColor(int designColor) {
        if (designColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            themeColor = designColor;
        }
        textColor = themeColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        // Transport buttons: play hands this list to the service and plays the playlist's current
        // index, or 0 without a playlist, while pause and stop go to whatever the service is
        // playing.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                String analyticsEvent = analyticsEvent();
                String analyticsActivity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585270157_3d23f92229");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getStopAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next drive the service only when it plays this list; otherwise they
            // only move the playlist's current index and redraw, so the next play starts from
            // there.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Shoutcastradio_1585270157_3d23f92229.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getNextAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Shoutcastradio_1585270157_3d23f92229.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores dialog and title state from the bundle, works out autoplay
        // from the launch intent, then obtains the playlist: through the manager when expandable,
        // or built at once from resources.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1585270157_3d23f92229_activity_title);

        // The controls stub is inflated with radio_controls; NO_ID keeps the inflated layout's own
        // id, and if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // Keys match onSaveInstanceState; a pending fetch or an open info dialog sets
        // restoringTrackInfo, which changes the load age passed below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                restoringTrackInfo = true;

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, never after recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // If state was restored, don't autoplay
        autoPlayPending = savedInstanceState == null && !autoPlay;

        // The manager is not loading or expanding: an expandable playlist is loaded from its saved
        // file, any other is built from the resource arrays at once.
        if (!Shoutcastradio_1585270157_3d23f92229_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Shoutcastradio_1585270157_3d23f92229_track_types,
                                    R.array.Shoutcastradio_1585270157_3d23f92229_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with the manager idle and an expandable list, the load is asked with a
                // maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while track info is being
                // restored.
                startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0
                        : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1585270157_3d23f92229/radio_playlist_118";
                expander = expander.fromResources(
                        this,
                        R.array.Shoutcastradio_1585270157_3d23f92229_track_files,
                        R.array.Shoutcastradio_1585270157_3d23f92229_track_titles,
                        R.array.Shoutcastradio_1585270157_3d23f92229_track_descriptions,
                        R.array.Shoutcastradio_1585270157_3d23f92229_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatModeDefault();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result arrives later as a broadcast; a fresh start
            // still works out whether the refresh action is needed, and a running expansion shows
            // the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                            R.array.Shoutcastradio_1585270157_3d23f92229_track_types,
                                R.array.Shoutcastradio_1585270157_3d23f92229_track_files);

                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1585270157_3d23f92229_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Initial colours come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColor(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the refresh item exists its action view becomes the progress layout at once; otherwise
     * progressWhenReady is set so onCreateOptionsMenu attaches it later.
     */
    private void showRefreshAction() {
        boolean useProgressView = true;
        if (refreshMenuItem != null) {
            useProgressView = false;
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
        }
        progressWhenReady = useProgressView;
    }

    /**
     * Removes the spinner and any pending request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent;
                intent = new Intent(audioService.getStopAction(), null,
                        Shoutcastradio_1585270157_3d23f92229.this, audioService.getClass());
                startService(intent);
            }
            isItemSelected = true;
        } else if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();
            String analyticsEvent = analyticsEvent();
            String analyticsActivity = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585270157_3d23f92229");
            isItemSelected = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isItemSelected = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isItemSelected = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isItemSelected = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isItemSelected = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isItemSelected = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isItemSelected = true;
        } else if (id == R.id.share) {
            // Share text prefers what the service is playing, adding the uri for remote items,
            // then the playlist's current item, and finally the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null
                        && trackText.length() > 0
                        && !trackText
                        .equals(getString(R.string.no_track)))
                    shareText = getString(
                            R.string.listening_to, trackText);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            isItemSelected = true;
        }

        return isItemSelected
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll row here covers every way of leaving the screen.
        savePosition();
        activityRetained = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
        // fetching; both are managed dialogs, so onPrepareDialog fills them in on each show.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        Shoutcastradio_1585270157_3d23f92229.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so no late result opens dialog 2.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of dialog 2's five sections shows heading, divider and text only when its string is
        // non-empty; showTrackInfo sets artist, album and year to empty strings, so those sections
        // stay hidden after it.
        if (id == 2) {
            String message;
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        message = trackInfoTitle;
                    } else {
                        message = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(message);
                }

                View artistHeader = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable so the text has
                            // been laid out and there is height to scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no pending item there is nothing to fetch, so dialog 3 is removed in a posted
            // step rather than during its own preparation.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream info unless isNewHtml rejects the uri, in which case an
            // empty dialog is shown at once.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    });
                    pendingInfoTask = task;
                    task.execute(item.uri);
                }
                // No info available
                else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                pendingItem = item;
                // Non-live items open the dialog with empty info when their task reports back,
                // whatever the result.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 streamInfo) {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingInfoTask = task;

                    // Assets sit under the playlist folder when it is set: folder "music" and uri
                    // "a.mp3" open "music/a.mp3". An IOException clears the fetch and shows the
                    // empty dialog in a posted step.
                    final String url = item.uri;
                    String assetPath = url;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder))
                        assetPath = folder + "/" + assetPath;
                    try {
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds the audio service, unless bound or a bind is in flight, and the cache service,
        // registers the three local receivers, then syncs the controls with whatever the service
        // already holds.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev278432.app473381.audio.action.START", null,
                    Shoutcastradio_1585270157_3d23f92229.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each is
        // registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start this does nothing until onServiceConnected sets audioService; after a
        // restart it uses the reference kept from before.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved before leaving, unless the manager is saving or expanding
        // it, so the next start can load it.
        if (playlistExpandable) {
            if (!Shoutcastradio_1585270157_3d23f92229_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache pass is cancelled and both services unbound; bindPending is cleared so
        // the next onStart binds again.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress tick is removed from both views it can be posted on, and the title view and
        // seek bar references are dropped so they are looked up again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped here; onRestart decides whether to expand again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch and releases the service reference; blinkTask is stopped so
        // its runnable no longer touches the time label.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, while the SAVE intent carries
     * only the file name, so the playlist must be set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585270157_3d23f92229.PlaylistManager.action.SAVE", null,
                Shoutcastradio_1585270157_3d23f92229.this, Shoutcastradio_1585270157_3d23f92229_PlaylistManager.class);
        String filename = "Shoutcastradio_1585270157_3d23f92229_playlist.json";
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", filename);
        Shoutcastradio_1585270157_3d23f92229_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause clears it again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On returning to a stopped screen, an expandable list is refreshed according to the
        // manager's last recorded status: EXPANDED expands again and SAVED loads the file with a
        // day's maximum age; other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Shoutcastradio_1585270157_3d23f92229_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60
                        * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info and title state read back in onCreate. The scroll offset is taken
        // from the live view only while dialog 2 is shown; otherwise it is not written and
        // onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Copies the service's state into the controls, only when the service plays this screen's
     * list. The title is written only while its view reference is null, the time shows the
     * position or 0:00, and a playing service gets the one-second tick after any earlier one is
     * removed, so ticks never stack.
     */
    private void syncPlayerUi() {
        // If our playlist is the current playlist, set the button state
        if (audioService != null
                && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                    setTimeText(TimeFormatter.format(seekPosition));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist target) {
        if (audioService != null && target != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list differs from this screen's list but is the same list as
                // target, the service's index is carried over; if it is -1 or not the service's
                // playing item, target is searched by item and then by uri. Example: the service
                // plays the item at index 4 of its list; if target holds it at index 2, target's
                // index becomes 2.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(target)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = target.indexOf(serviceItem);
                            if (index == -1) {
                                index = target.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index))
                        target.setCurrentIndex(index);
                }
                // The service's playback state is copied onto target whenever the service already
                // had a list, before target is handed over.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist and stores its name under REPEAT_MODE
     * with commit, which writes before returning; menu items pass a null message and so show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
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
     * Shuffle makes no service call: the mode is written into this playlist and into the service's
     * own playlist object, then stored under PLAYLIST_MODE.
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
}
