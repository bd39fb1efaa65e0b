/*
 * Shows a radio playlist built from resource arrays and mirrors the audio service's playback in
 * play, pause and stop buttons, a time label and a title line. The playlist is either built in
 * place from the arrays, or loaded and expanded by the playlist manager service, whose results
 * come back as local broadcasts that install the playlist and hand it to the audio service. Audio
 * service broadcasts update the controls only while the service's playlist is the same as the one
 * shown here. Service bindings and receivers are set up in onStart and released in onStop, so all
 * broadcast and connection callbacks fall between those two calls. List rows and their context
 * menus route per-track actions such as playing, track info, ringtone setting, sharing,
 * downloading and cache deletion, with permission dialogs placed in front of the ringtone actions.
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
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

/**
 * Activity for one radio playlist; it is its own click listener for the control buttons and the
 * adapter's track-click and context-menu listener, so row taps arrive in onItemClick and menu
 * building in onCreateItemContextMenu.
 */
public class Shoutcastradio_1585267767_3d04d21f35 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * Starts as -1 and is resolved once in onCreate; share texts later pass it to
     * AppInfo.getAppName when no track text is available.
     */
    int appNameId = -1;
    /**
     * Request code of a pending ringtone, notification or alarm action (1, 2 or 3), or -1 when
     * none is pending; it lives together with pendingTrackIndex and both are cleared together.
     */
    private int permissionRequestCode = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1585267767_3d04d21f35_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the analytics type and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reacts to the audio service's state, position, now-playing and error broadcasts; registered
     * in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the bound service plays the playlist shown here; a
            // null service, a null playlist or a different playlist all return early.
            if (!Shoutcastradio_1585267767_3d04d21f35.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service must always
                // send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing refreshes the title and time, shows the pause button and makes sure
                    // the time label is steady and visible.
                    case Playing:
                        Shoutcastradio_1585267767_3d04d21f35.this.updateNowPlayingUi();
                        Shoutcastradio_1585267767_3d04d21f35.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1585267767_3d04d21f35.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the time label blinking, which
                    // continues until a Playing, Stopped or Preparing broadcast stops it.
                    case Paused:
                        Shoutcastradio_1585267767_3d04d21f35.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1585267767_3d04d21f35.this.startBlinking();
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time label to zero before swapping the
                        // buttons.
                        Shoutcastradio_1585267767_3d04d21f35.this.resetTimeDisplay();
                        Shoutcastradio_1585267767_3d04d21f35.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1585267767_3d04d21f35.this.stopBlinking();
                        // The title is blanked unless it already shows the no_track text;
                        // statusText holds whatever setTrackTitle last received, so this compares
                        // against the visible title.
                        if (Shoutcastradio_1585267767_3d04d21f35.this.statusText != null && !Shoutcastradio_1585267767_3d04d21f35.this.statusText.equals(Shoutcastradio_1585267767_3d04d21f35.this.getString(R.string.no_track))) {
                            Shoutcastradio_1585267767_3d04d21f35.this.setTrackTitle("");
                        }
                        break;
                    // Preparing takes the title from the service, shows the pause button early
                    // (playing is passed as true) and rewinds the seek bar and label to 0:00 for
                    // the new track.
                    case Preparing:
                        if (Shoutcastradio_1585267767_3d04d21f35.this.audioService != null) {
                            Shoutcastradio_1585267767_3d04d21f35.this.setTrackTitle(Shoutcastradio_1585267767_3d04d21f35.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1585267767_3d04d21f35.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1585267767_3d04d21f35.this.stopBlinking();
                        if (Shoutcastradio_1585267767_3d04d21f35.this.seekBar != null) {
                            Shoutcastradio_1585267767_3d04d21f35.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so each row can show the new playback
                // state of its track.
                RecyclerView.Adapter adapter = Shoutcastradio_1585267767_3d04d21f35.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives the seek bar and, through TimeFormatter, the time
                // label; when there is no seek bar only the label changes.
                if (Shoutcastradio_1585267767_3d04d21f35.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1585267767_3d04d21f35.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0)));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // A non-empty text is shown unless the service is stopped and the title is not the
                // no_track text, in which case the title is blanked; a null or empty text shows
                // no_track instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Shoutcastradio_1585267767_3d04d21f35.this.audioService != null && Shoutcastradio_1585267767_3d04d21f35.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1585267767_3d04d21f35.this.statusText != null && !Shoutcastradio_1585267767_3d04d21f35.this.statusText.equals(Shoutcastradio_1585267767_3d04d21f35.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Shoutcastradio_1585267767_3d04d21f35.this.getString(R.string.no_track);
                }
                Shoutcastradio_1585267767_3d04d21f35.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (errorMessage != null) {
                    Shoutcastradio_1585267767_3d04d21f35.this.setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * action leads to any change in this handler.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED is
     * registered but no branch acts on it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it compares the service's
                // playlist with the playlist shown before the load: true when the service has no
                // playlist or already plays that one.
                boolean updateService = Shoutcastradio_1585267767_3d04d21f35.this.audioService != null && (Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPlaylist() == null || Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585267767_3d04d21f35.this.playlist));
                // Repeat is always forced OFF on load, and shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585267767_3d04d21f35.this.getShuffleMode();
                // The manager passes the playlist through a static holder rather than the intent;
                // null leaves the current playlist, the service and the list untouched.
                Playlist loadedPlaylist = Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist = loadedPlaylist;
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track position into the
                    // new playlist and hands it over before the list is redrawn and the result is
                    // saved again through savePlaylist.
                    Shoutcastradio_1585267767_3d04d21f35.this.syncServicePlaylist(Shoutcastradio_1585267767_3d04d21f35.this.playlist);
                    Shoutcastradio_1585267767_3d04d21f35.this.refreshPlaylistView();
                    Shoutcastradio_1585267767_3d04d21f35.this.savePlaylist();
                    // A second hand-over for the case computed above; when the service plays some
                    // other playlist, only syncServicePlaylist can have touched it.
                    if (updateService) {
                        Shoutcastradio_1585267767_3d04d21f35.this.audioService.setPlaylist(Shoutcastradio_1585267767_3d04d21f35.this.playlist);
                        Shoutcastradio_1585267767_3d04d21f35.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1585267767_3d04d21f35.this.updateNowPlayingUi();
                    // After a reload the blinking has to be restarted if the service is paused on
                    // this playlist, because nothing else would start it again.
                    if (Shoutcastradio_1585267767_3d04d21f35.this.audioService != null && Shoutcastradio_1585267767_3d04d21f35.this.isPlayingCurrentPlaylist() && Shoutcastradio_1585267767_3d04d21f35.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1585267767_3d04d21f35.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays
                // through an EXPAND request, whose result arrives later as PLAYLIST_EXPANDED.
                Shoutcastradio_1585267767_3d04d21f35.this.expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the LOADED branch, but without savePlaylist, since
                // expandPlaylist asks the manager to save after expanding, and without the
                // now-playing refresh.
                boolean updateService = Shoutcastradio_1585267767_3d04d21f35.this.audioService != null && (Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPlaylist() == null || Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585267767_3d04d21f35.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585267767_3d04d21f35.this.getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist = loadedPlaylist;
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1585267767_3d04d21f35.this.syncServicePlaylist(Shoutcastradio_1585267767_3d04d21f35.this.playlist);
                    Shoutcastradio_1585267767_3d04d21f35.this.refreshPlaylistView();
                    if (updateService) {
                        Shoutcastradio_1585267767_3d04d21f35.this.audioService.setPlaylist(Shoutcastradio_1585267767_3d04d21f35.this.playlist);
                        Shoutcastradio_1585267767_3d04d21f35.this.audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not a playlist came back, ending the
                // progress shown since expandPlaylist.
                Shoutcastradio_1585267767_3d04d21f35.this.disableRefreshAction();
            } else if (!"com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; a missing STATUS extra is ignored, and an
                // unknown status name makes PlaylistStatus.valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    // Only an expand failure stops the spinner; other error statuses leave the
                    // refresh action as it is.
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        Shoutcastradio_1585267767_3d04d21f35.this.disableRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the stored files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once; the
         * task reads the activity's playlist and both services from its worker thread.
         */
        Shoutcastradio_1585267767_3d04d21f35 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only while the device is online; the reconciliation
                // of flags and states runs either way.
                boolean canDownload = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is replaced by the
                    // empty item, so no row of this playlist counts as current and none is marked
                    // playing or paused.
                    boolean isSameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isSameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // An item that is flagged but whose file is gone loses its flag. An
                            // unflagged item in DOWNLOADED state gains the flag if its file
                            // exists, or drops back to NONE if it does not.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes of a DOWNLOADED item change the cache entry,
                                    // so the list needs a redraw either way.
                                    changed = true;
                                }
                                // QUEUED items start downloading when online, but only if
                                // downloadable and not a live stream; items still marked PLAYING
                                // or STREAMING that are not the service's current item are marked
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameAs || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its live state written over whatever
                            // the cache held: STREAMING or PLAYING while playing, PAUSED while
                            // paused; a stopped service leaves it unchanged.
                            if (isSameAs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file flags are reconciled; queued
                    // downloads and playback states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A flagged item whose file still exists needs no change
                                        // and skips the changed flag.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Items that are neither flagged nor in DOWNLOADED state are
                                    // left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True when the text is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null text counts as different. The track info path passes item URIs here to choose
     * between fetching stream info and showing empty info.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty, without touching
     * storage; otherwise the file at the path the cache service builds for that name must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog; it is saved under
     * "GettingTrackInfo", so a recreated activity can resume the request.
     */
    AudioItem pendingItem;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the track info dialog, taken from its scroll view on save and reapplied in
     * onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the key "LastBad7Html"; differsFromLastBadHtml compares item URIs
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioHolder cacheStatus;
    /**
     * Chooses between loading the playlist through the manager service and building it in place
     * from the resource arrays; also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for auto-playing track 0: true only on a fresh launch not started from a
     * notification, and cleared by the first auto-play attempt whether or not playback starts.
     */
    private boolean initialLoad;
    /**
     * The last title passed to setTrackTitle; it is kept even when no title view exists and is
     * saved so a recreated activity shows it again.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private int swatchColor;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor when an icon color or a toolbar theme is available; otherwise
     * this initial value tints the controls.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    private boolean audioServiceBound = false;
    /**
     * Set while a bind is in flight so onStart does not bind twice before the connection arrives;
     * onStop clears it only when the service was bound.
     */
    private boolean bindRequested = false;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    /**
     * These four flags gate both the context menu entries and their handlers; as initialised, only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Track position for a pending ringtone action, -1 when none; paired with
     * permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * The visibility the blink callback applies next; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to auto-play once, read from the "AutoPlayTrack" extra only on a fresh launch; -1
     * means none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the audio service, through which the service instance, the initial playlist
     * hand-over and the one-shot auto-play are handled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef; the null checks below cover
            // the case where it yields null.
            Shoutcastradio_1585267767_3d04d21f35.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Shoutcastradio_1585267767_3d04d21f35.this.audioServiceBound = true;
            // Refreshes the controls at once from the state of the newly bound service.
            Shoutcastradio_1585267767_3d04d21f35.this.updateNowPlayingUi();
            if (Shoutcastradio_1585267767_3d04d21f35.this.audioService != null && Shoutcastradio_1585267767_3d04d21f35.this.isPlayingCurrentPlaylist() && Shoutcastradio_1585267767_3d04d21f35.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1585267767_3d04d21f35.this.startBlinking();
            }
            if (Shoutcastradio_1585267767_3d04d21f35.this.playlist != null && Shoutcastradio_1585267767_3d04d21f35.this.audioService != null) {
                Playlist playlist = Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPlaylist();
                // A service with no playlist or an empty one receives this playlist, without
                // starting playback on its own.
                if (playlist == null || playlist.size() == 0) {
                    Shoutcastradio_1585267767_3d04d21f35.this.audioService.setPlaylist(Shoutcastradio_1585267767_3d04d21f35.this.playlist);
                    Shoutcastradio_1585267767_3d04d21f35.this.audioService.playerType = 3;
                    Shoutcastradio_1585267767_3d04d21f35.this.audioService.setAutoPlay(false);
                } else if (Shoutcastradio_1585267767_3d04d21f35.this.playlist.isSameAs(playlist)) {
                    Shoutcastradio_1585267767_3d04d21f35.this.playlist = playlist;
                    Shoutcastradio_1585267767_3d04d21f35.this.audioService.playerType = 3;
                    Shoutcastradio_1585267767_3d04d21f35.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Shoutcastradio_1585267767_3d04d21f35.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack index from the intent takes precedence over the
                // first-launch auto-play of track 0. Both are one-shot and, as in the list refresh,
                // start playback only if the service is stopped, or paused on another playlist.
                boolean mayAutoPlay = Shoutcastradio_1585267767_3d04d21f35.this.audioService.isStopped() || (Shoutcastradio_1585267767_3d04d21f35.this.audioService.isPaused() && !Shoutcastradio_1585267767_3d04d21f35.this.isPlayingCurrentPlaylist());
                if (Shoutcastradio_1585267767_3d04d21f35.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Shoutcastradio_1585267767_3d04d21f35.this.playTrackAt(Shoutcastradio_1585267767_3d04d21f35.this.autoPlayTrackIndex);
                    }
                    // The index is consumed and initialLoad cleared even when playback did not
                    // start, so a later reconnect cannot auto-play again.
                    Shoutcastradio_1585267767_3d04d21f35.this.autoPlayTrackIndex = -1;
                    Shoutcastradio_1585267767_3d04d21f35.this.initialLoad = false;
                } else if (Shoutcastradio_1585267767_3d04d21f35.this.initialLoad) {
                    if (mayAutoPlay) {
                        Shoutcastradio_1585267767_3d04d21f35.this.playTrackAt(0);
                    }
                    Shoutcastradio_1585267767_3d04d21f35.this.initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays, and playTrackAt relies
            // on that to rebind.
            Shoutcastradio_1585267767_3d04d21f35.this.audioServiceBound = false;
        }
    };
    /**
     * Connection to the audio cache service, which the cache sync task and the download, delete
     * and cache-menu actions use when bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Shoutcastradio_1585267767_3d04d21f35.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Shoutcastradio_1585267767_3d04d21f35.this.cacheBound = true;
            // Selects the shared cache file first, then asks the service to load and delete this
            // activity's own cache file.
            Shoutcastradio_1585267767_3d04d21f35.this.audioCacheService.switchToFile("audio_cache.dat");
            Shoutcastradio_1585267767_3d04d21f35.this.audioCacheService.requestLoadAndDelete("Shoutcastradio_1585267767_3d04d21f35_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Shoutcastradio_1585267767_3d04d21f35.this.cacheBound = false;
            // Cache status is dropped along with the binding.
            Shoutcastradio_1585267767_3d04d21f35.this.cacheStatus = null;
        }
    };
    /**
     * Each tick shows or hides the time label according to blinkVisible and then flips it, so the
     * label alternates between visible and hidden; nothing happens before the label has been
     * looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1585267767_3d04d21f35.this.currentTimeView != null) {
                if (Shoutcastradio_1585267767_3d04d21f35.this.blinkVisible) {
                    Shoutcastradio_1585267767_3d04d21f35.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Shoutcastradio_1585267767_3d04d21f35.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Shoutcastradio_1585267767_3d04d21f35.this.blinkVisible = !Shoutcastradio_1585267767_3d04d21f35.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position, updates the seek bar and time label, and reposts itself every
     * 1000 ms only while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1585267767_3d04d21f35.this.audioService != null) {
                if (Shoutcastradio_1585267767_3d04d21f35.this.seekBar != null) {
                    int position = Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label shows 0:00, and the
                    // seek bar receives -1, which SeekBar clamps to its minimum.
                    if (position != -1) {
                        Shoutcastradio_1585267767_3d04d21f35.this.seekBar.setProgress(position);
                        Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1585267767_3d04d21f35.this.seekBar.setProgress(position);
                        Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText("0:00");
                    }
                    if (Shoutcastradio_1585267767_3d04d21f35.this.audioService.isPlaying()) {
                        // Posted on the seek bar here and on the time label below; onStop removes
                        // the callback from both views.
                        Shoutcastradio_1585267767_3d04d21f35.this.seekBar.postDelayed(Shoutcastradio_1585267767_3d04d21f35.this.progressRunnable, 1000L);
                        return;
                    }
                    return;
                }
                // Without a seek bar only the label is updated and the repost goes through the
                // time label.
                int position = Shoutcastradio_1585267767_3d04d21f35.this.audioService.getPosition();
                if (position != -1) {
                    Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Shoutcastradio_1585267767_3d04d21f35.this.setCurrentTimeText("0:00");
                }
                if (Shoutcastradio_1585267767_3d04d21f35.this.audioService.isPlaying()) {
                    Shoutcastradio_1585267767_3d04d21f35.this.currentTimeView.postDelayed(Shoutcastradio_1585267767_3d04d21f35.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringInfoRequest;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1585267767_3d04d21f35_activity_title);
        // Inflates the radio controls into the stub; with NO_ID as the inflated id the new view
        // keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already held, and a missing button simply gets no
        // listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view must exist in audio_main; it is dereferenced without a check here and
        // in several click and menu handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean hasPendingItem = false;
        // Restores the track info dialog state, the title, the refresh flags and expandability
        // saved by onSaveInstanceState, using the same keys.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasPendingItem = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            // True when an info fetch was in progress before recreation; it forces a fresh
            // playlist load below.
            restoringInfoRequest = hasPendingItem;
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfoRequest = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh creation, so a recreated activity does not
            // start the track again.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.initialLoad = bundle == null && !fromNotification;
        // When the manager is neither loading nor expanding, expandability is recomputed from the
        // resource arrays; otherwise the running operation's broadcast will deliver the playlist.
        if (!Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585267767_3d04d21f35_track_types, R.array.Shoutcastradio_1585267767_3d04d21f35_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is reused, while 0
                // forces a reload when a track-info dialog or request is being restored.
                startPlaylistLoad(this.showingTrackInfo || restoringInfoRequest ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same name, source, modes and owner that expandPlaylist uses, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1585267767_3d04d21f35/radio_playlist_113";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Shoutcastradio_1585267767_3d04d21f35_track_files, R.array.Shoutcastradio_1585267767_3d04d21f35_track_titles, R.array.Shoutcastradio_1585267767_3d04d21f35_track_descriptions, R.array.Shoutcastradio_1585267767_3d04d21f35_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start still needs expandability for the menu, while a
            // recreated activity keeps the restored values.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585267767_3d04d21f35_track_types, R.array.Shoutcastradio_1585267767_3d04d21f35_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner until PLAYLIST_EXPANDED or an
            // expand error arrives.
            if (Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }
        // Hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // -1 means the swatch gave no toolbar color, so the controls' background stays; the icons
        // are recolored either way, and an icon color of -1 falls back to the theme.
        if (toolbarColor != -1) {
            this.swatchColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(iconColor);
    }

    /**
     * With -1 the tint becomes the toolbar theme's primary color, or stays unchanged if there is
     * no toolbar theme; any other value is used directly. The tint is applied to the play, pause
     * and stop icons, the title and the time label, and a secondary color derived from it is kept
     * in secondaryTintColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        this.secondaryTintColor = this.tintColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.tintColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.tintColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the item and service references so late
        // callbacks find nothing to act on, then stops the blink.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position and playback state before the activity leaves the foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it when the manager's status is EXPANDED,
        // or reloads a saved playlist up to a day old when it is SAVED; any other status leaves
        // the playlist as it is.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585267767_3d04d21f35_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585267767_3d04d21f35");
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the same file.
        if (this.playlistExpandable && !Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync so it cannot touch the activity after the services are unbound
        // below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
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
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // Clearing trackTitleView makes the next updateNowPlayingUi take the title from the
        // service again, and clearing seekBar forces a fresh lookup after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the refresh spinner and any deferred request for it.
        disableRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585267767_3d04d21f35_playlist.json");
        // The manager takes the playlist from the static holder, so it must be stored before the
        // SAVE request starts; the intent carries only the file name.
        Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        int currentIndex;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the whole playlist to the service and starts playback at the
                // playlist's current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585267767_3d04d21f35");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next are sent to the service;
            // otherwise only the playlist's own cursor moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getShuffleMode
            // reports.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys must match the ones onCreate reads; the scroll offset is taken from the dialog only
        // while the track info dialog is showing.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start so preference changes take effect.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service only once: bindRequested blocks a second bind while the first is
        // pending.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered once per start and released in onStop, so
        // broadcasts sent while stopped are not seen.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from any service that is already bound.
        updateNowPlayingUi();
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the bound service plays this playlist; the buttons are updated from
        // its playing state in every such case.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is taken from the service only when trackTitleView has been cleared,
                // as onStop and playTrackAt do; otherwise the broadcasts keep it current.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps a single polling chain alive when this method
                    // runs repeatedly.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value Environment reports for mounted external storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Remembers the request and track, then makes sure storage write permission is held: without
     * it, either a rationale dialog or the system request follows and the action resumes in
     * onRequestPermissionsResult with the same code. With permission, codes 1, 2 and 3 set a
     * ringtone, notification sound or alarm sound at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                                Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1585267767_3d04d21f35.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode);
                                return;
                            default:
                                Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                                Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                        Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Remembers the request and track and asks the user to grant settings write access; OK opens
     * the system screen with request code 50, and onActivityResult resumes the action when access
     * was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                        Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        Shoutcastradio_1585267767_3d04d21f35.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                        Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Shoutcastradio_1585267767_3d04d21f35.this.permissionRequestCode = -1;
                Shoutcastradio_1585267767_3d04d21f35.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value;
     * dismissing without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and only when the service plays this playlist; play
        // and pause are never both visible once both buttons exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            // The current index is set on the playlist before the hand-over, so the service
            // receives a playlist already positioned on the track.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item at that position or a
        // service reference, nothing is sent.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes updateNowPlayingUi take the new track's title from the
            // service.
            this.trackTitleView = null;
            // With the service reference still held but unbound, the same play intent is used to
            // bind again, and the connection callback refreshes the controls instead of this
            // method.
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        // Checks run in order: external storage, playlist, a valid index, a non-live item, and a
        // phone radio for ringtones; each failure shows a toast, and only when all pass is the
        // set-ringtone service started with item, folder and type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Maps RingtoneManager types to labels: 1 gives ringtone, 2 notification sound and 4 alarm
        // sound; 3 or any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Stores a playlist shell with name, modes and owner but no resource arrays, then passes
        // the array ids in the intent for the manager to fill it, asks it to save afterwards, and
        // starts the refresh spinner.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585267767_3d04d21f35.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1585267767_3d04d21f35/radio_playlist_113";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1585267767_3d04d21f35_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1585267767_3d04d21f35_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1585267767_3d04d21f35_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1585267767_3d04d21f35_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585267767_3d04d21f35_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        enableRefreshAction();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1585267767_3d04d21f35));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition.
        restoreScrollPosition();
        // Auto-play follows the same rules as the service connection callback; with no bound
        // service nothing is consumed, so the connection callback performs it later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending auto-play index or the initial load starts playback only if the
                // service is stopped, or paused on another playlist. Either way the
                // request is consumed.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (!this.initialLoad) {
                // Nothing pending: initialLoad is already false, so there is nothing to clear.
                return;
            } else {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
            }
            this.initialLoad = false;
        }
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up lazily and silently skipped when absent from the layout.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the title survives and is saved
        // with the instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences file where the repeat and shuffle modes are stored.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the row index stored under "listIndex", defaulting to the first row.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the playlist's playback state name and current index; commit writes
            // synchronously.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSameAs rather than identity, so a reloaded copy of the same playlist
        // still counts as the service's playlist.
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed for writing system settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void resetTimeDisplay() {
        // Looks the seek bar up again if onStop dropped it, then rewinds it and the label to zero.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // Requires the time label; after stopping, the label is forced visible so a blink cannot
        // leave it hidden.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports its
        // absence.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the previous one instead of queueing
            // behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, whose content view is kept in trackInfoView for
        // onPrepareDialog and for saving its scroll; id 3 is the progress dialog shown while info
        // is fetched.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Shoutcastradio_1585267767_3d04d21f35.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1585267767_3d04d21f35.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog, so the next showDialog(3) creates and prepares it
                        // afresh.
                        if (Shoutcastradio_1585267767_3d04d21f35.this.infoTask != null) {
                            Shoutcastradio_1585267767_3d04d21f35.this.infoTask.cancel(true);
                            Shoutcastradio_1585267767_3d04d21f35.this.infoTask = null;
                            Shoutcastradio_1585267767_3d04d21f35.this.pendingItem = null;
                            Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each section is filled from the trackInfo fields, and a section's heading,
        // divider and text are hidden together when its value is null or empty; the title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    // Without a description there is no scroll offset to restore.
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the offset is applied after layout has measured the new
                    // description text.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Shoutcastradio_1585267767_3d04d21f35.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch for pendingItem starts each time the progress dialog is shown:
            // live streams use a stream info task, assets an asset task on a file descriptor, and
            // other items a remote task; every path ends in showTrackInfoDialog or in removing the
            // progress dialog.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI different from lastBadHtml is fetched; otherwise the dialog
                    // opens with empty info.
                    if (differsFromLastBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onResult(TrackInfo2 trackInfo2) {
                                if (trackInfo2 != null) {
                                    Shoutcastradio_1585267767_3d04d21f35.this.showTrackInfoDialog(item, trackInfo2);
                                    return;
                                }
                                // A null result clears the task and item and removes the progress
                                // dialog on the handler; any exception from removeDialog is
                                // ignored.
                                Shoutcastradio_1585267767_3d04d21f35.this.infoTask = null;
                                Shoutcastradio_1585267767_3d04d21f35.this.pendingItem = null;
                                if (Shoutcastradio_1585267767_3d04d21f35.this.handler != null) {
                                    Shoutcastradio_1585267767_3d04d21f35.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                    @Override
                    public final void onResult(TrackInfo2 trackInfo2) {
                        if (trackInfo2 != null) {
                            Shoutcastradio_1585267767_3d04d21f35.this.showTrackInfoDialog(item, trackInfo2);
                            return;
                        }
                        Shoutcastradio_1585267767_3d04d21f35.this.infoTask = null;
                        Shoutcastradio_1585267767_3d04d21f35.this.pendingItem = null;
                        if (Shoutcastradio_1585267767_3d04d21f35.this.handler != null) {
                            Shoutcastradio_1585267767_3d04d21f35.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    this.infoTask = assetTask;
                    try {
                        String filePath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder is prefixed when non-empty: folder "tracks" and URI
                        // "a.mp3" open "tracks/a.mp3", while an empty or missing folder opens
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which leads to the removal of the progress dialog and an
                        // error toast.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                                        Toast.makeText(Shoutcastradio_1585267767_3d04d21f35.this, R.string.error_unable_to_find_track_file, Toast.LENGTH_LONG).show();
                                    } catch (Exception e2) {
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask uriTask = new RemoteInfoTask(callbacks);
                this.infoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and an error toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                            Toast.makeText(Shoutcastradio_1585267767_3d04d21f35.this, R.string.error_unable_to_find_track_file, Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                        }
                    }
                });
            }
        }
    }

    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        // Clears the fetch state at once, then on the handler removes the progress dialog, fills
        // the trackInfo fields and shows dialog 2, whose onPrepareDialog displays them.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    Shoutcastradio_1585267767_3d04d21f35.this.removeDialog(3);
                    // Null or empty info shows only the item title and no stream block.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        Shoutcastradio_1585267767_3d04d21f35.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line: "Station A" and
                        // "Song" give "Station A", two line separators, then "Song".
                        if (trackInfo2.getSongTitle().length() > 0) {
                            Shoutcastradio_1585267767_3d04d21f35.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle();
                        } else {
                            Shoutcastradio_1585267767_3d04d21f35.this.trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak, maximum listeners and bitrate.
                        shoutcastInfo = getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo2.currentListeners), Integer.valueOf(trackInfo2.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo2.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo2.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo2.bitrate)});
                    }
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their sections are hidden, and the
                    // scroll offset restarts at the top.
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoArtist = "";
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoAlbum = "";
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoYear = "";
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoDescription = audioItem.description;
                    Shoutcastradio_1585267767_3d04d21f35.this.trackInfoScrollY = 0;
                    Shoutcastradio_1585267767_3d04d21f35.this.showingTrackInfo = true;
                    Shoutcastradio_1585267767_3d04d21f35.this.showDialog(2);
                    Shoutcastradio_1585267767_3d04d21f35.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, stores its enum name under
        // "REPEAT_MODE", and shows the message only when it is non-empty.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist;
        // Both the shown playlist and the service's playlist get the mode, since they can be
        // separate objects; the enum name is stored under "PLAYLIST_MODE".
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the position of the track it is playing.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches keeps its position as it is; one that does not
                // match and is not the same playlist returns before the hand-over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while its item equals the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI, and -1 results when there is no current
                    // item or no match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist leaves its own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list rows render it.
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, so it then receives this one.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id of each entry names the action and the item id carries the row position,
        // which onContextItemSelected dispatches on; an invalid position adds nothing.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone entries also need a phone radio; downloadable non-live items get either
        // delete-from-cache or download, depending on whether the cache service reports them
        // cached.
        if (this.ringtoneAllowed && hasTelephony()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (this.showShareAction) {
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
        // The refresh item is kept and remembered only when needed, and a spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                enableRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String shareText;
        switch (menuItem.getItemId()) {
            // Refresh saves the list position first so the redrawn list can scroll back, then
            // re-expands the playlist from resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585267767_3d04d21f35");
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, with the URI of a remote
                // current item appended; without a service track it describes the playlist's
                // current item, and an empty result falls back to the app name.
                String nowPlaying = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeItem(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                if (nowPlaying.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                } else {
                    shareText = nowPlaying;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries report false, so the menu item also reaches the base class
                // handler.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they fall through to the base class
                // handler.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position; -1 goes straight to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Sound actions need settings write access first; with it, storage permission is
                // checked next, without it the settings screen is requested.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent;
                    // Shares the description of the chosen row, with the app name as fallback, or
                    // reports a missing item or playlist.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                            }
                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the info
            // fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item and plays it when done: a PendingIntent carrying a play request
            // for this row, the playlist id and a PendingIntent that reloads the saved playlist
            // goes to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the load and play intents do not match and replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1585267767_3d04d21f35_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1585267767_3d04d21f35_playlist.json");
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound the download is started directly;
                            // otherwise the same request goes out as a service intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585267767_3d04d21f35");
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without auto-play, limited to downloadable non-live
                        // items.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585267767_3d04d21f35");
                break;
            case 16:
                // Pause and stop act only when the row is the current item of the playlist the
                // service plays; other rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean restarted = false;
                    // For the current row playback stops and its saved progress returns to 0; for
                    // any other row only the progress is reset, which needs the bound cache
                    // service. The list is redrawn when either happened.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        restarted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The pending request is cleared whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 returns from the settings write screen; if access is now granted the stored
        // action is retried, which may still ask for storage permission, otherwise the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the listening text for an item: the title with album, artist and year in brackets
     * when present, then the URI for remote items; without a title only the URI is used, and an
     * empty text is still wrapped in listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Present parts are joined with ", ": album "Alb", artist "Art" and year
                    // "1999" give "Song (Alb, Art, 1999)", and artist with year alone gives "Song
                    // (Art, 1999)".
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    private void enableRefreshAction() {
        // With the menu item available the spinner view is set at once; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void disableRefreshAction() {
        // Removes the spinner view and cancels any deferred request, so a later menu build does
        // not start it again.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }
}
