/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and drives playback through
 * a bound AudioService, with per-track downloads handled by a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio161710_PlaylistManager. The manager receives its work as startService intents and returns
 * the list through its static current-playlist slot, announcing each result with a local broadcast
 * that PlaylistManagerReceiver handles. Playback state, position, now-playing text and errors
 * arrive through AudioServiceReceiver and update the buttons, seek bar, title and blinking time
 * view. Bindings and receivers are set up in onStart and released in onStop. Auto-play runs once,
 * from onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
 * service.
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

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter. Row taps therefore arrive in onItemClick, and long
 * presses arrive in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio161710
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    // Context menu group ids. The first three are also used as permission request codes.
    private static final int AUDIO_ITEM_SET_RINGTONE = 1;
    /**
     * Each group id below has a case in onContextItemSelected, which reads it back with
     * getGroupId(). The menu item id carries the track's list index, so a single group id serves
     * every row.
     */
    private static final int AUDIO_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_ITEM_SET_ALARM_SOUND = 3;
    private static final int AUDIO_ITEM_SHARE = 4;
    /**
     * The values jump from 4 to 6 and from 6 to 11. Only the group ids themselves matter, so new
     * ids just have to stay distinct from the others in this block.
     */
    private static final int AUDIO_ITEM_INFO = 6;
    private static final int AUDIO_ITEM_PLAY_WHEN_DOWNLOADED = 11;
    private static final int AUDIO_ITEM_DOWNLOAD = 12;
    private static final int AUDIO_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_ITEM_SET_AS_CURRENT_TRACK = 14;
    private static final int AUDIO_ITEM_PLAY = 15;
    private static final int AUDIO_ITEM_PAUSE = 16;
    private static final int AUDIO_ITEM_STOP = 17;
    private static final int AUDIO_ITEM_RESET_PROGRESS = 18;
    /**
     * The context menu offers this entry in place of AUDIO_ITEM_DOWNLOAD when the cache service
     * reports the track's uri as cached.
     */
    private static final int AUDIO_ITEM_REMOVE_FROM_CACHE = 19;

    // Dialog ids.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * These ids go to showDialog and removeDialog, not to the context menu. onCreateDialog builds
     * the dialog for each id, and onPrepareDialog fills it in or starts the fetch each time it is
     * shown. Any other id falls through to the superclass.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    // Request code used when asking for the permission to write system settings.
    private static final int GRANT_WRITE_SETTINGS = 50;

    // Player type passed to the audio service.
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * The checker is static, so every instance of this activity shares it. isParentReachable
     * queries it with the "material" key to decide whether the parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;
    /**
     * -1 means the id is not resolved yet; onCreate fills it from AppInfo. Both share paths then
     * use it for the fallback "listening to" text when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady, and only when that colour is
     * not -1. It is then used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, this remembers a set-as-sound request across the
     * write-settings screen and the storage permission prompt. -1 means nothing is pending, and
     * every outcome of those flows resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart, so a change made in the preferences
     * takes effect the next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused by showMessage. A new message replaces the text
     * of the one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites this initial value when it finds a toolbar theme or is given a
     * colour. The value is then used to tint the buttons and text.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Capabilities of the context menu.
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu
     * leaves them out and onContextItemSelected ignores their group ids. Share starts enabled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenuItem = true;

    // LocalBroadcastManager used to register receivers for app-specific broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    // Receivers used to listen for job results.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view was not found. It is
     * saved and restored with the instance state, and it is compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Toggled on each blinkRepeater tick. Its value before the toggle decides whether that tick
     * shows or hides the current-time view.
     */
    private boolean textBlinkState = false;
    /**
     * The no-argument Handler attaches to the looper of the thread that creates the activity. Task
     * results and dialog changes are posted through it to that thread.
     */
    private final Handler handler = new Handler();

    // The screen rotation at the time the activity was created.
    private int lastRotation = -1;

    // Variables used for updating metadata display in the metadata info dialog.
    View trackInfoView;
    /**
     * The trackInfo* strings are what the info dialog displays. onSaveInstanceState saves them and
     * onCreate restores them, so the dialog can be rebuilt with the same text after a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending for this item. It is saved as the
     * "GettingTrackInfo" parcelable, and on restore its presence makes onCreate load the saved
     * playlist with a maximum age of zero.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy both cancel it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * onPrepareDialog skips the stream metadata fetch for a live stream whose uri equals this
     * value, and shows the item's basic info instead.
     */
    volatile String lastBadHtml;     // volatile because it will be checked in another thread.
    /**
     * True from the moment showTrackInfo shows the dialog until its OK button or a cancel.
     * onPrepareDialog fills the views only while it is set, and onSaveInstanceState saves the
     * scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll offset of the info dialog's ScrollView. onPrepareDialog re-applies it,
     * so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;

    /**
     * Set when Playlist.isExpandable reports that the resource track list can be expanded. It
     * decides whether onCreate loads the playlist through the manager, whether onRestart reloads
     * it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;    // true if first track should play when UI first loaded
    /**
     * Set when the framework asks for a non-configuration instance, which happens while the
     * activity is being recreated. onPause clears it again.
     */
    private boolean retainedInstance;

    // Auto-play the following track when the activity loads. This is set if
    // there is a value in the incoming "play track" intent.
    private int autoPlayTrack = -1;

    // Music controls.
    private Playlist playlist;
    /**
     * The buttons are looked up lazily with findViewById and cached. play and pause are looked up
     * again on demand, but stop is looked up only in onCreate.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * saveListState and restoreListIndex use this layout manager to persist the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * onStop sets this to null. Afterwards only the Stopped broadcast branch looks it up again, so
     * POSITION_CHANGED broadcasts and progressUpdater update just the time text until that
     * happens.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Audio service
    private AudioService audioService;

    private AudioHolder pendingDialog;

    // Task that checks the playlist items against the audio cache.
    private CacheSyncTask cacheSyncTask;

    // Indicates that a progress indicator should be started once the action
    // bar is present.
    private boolean startProgressWhenReady;

    // Menu item in the action bar, used to refresh the playlist.
    private MenuItem refreshMenuItem;

    // Indicates that a refresh action item should be shown in the main menu.
    private boolean needRefresh;

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. It
     * translates player broadcasts into UI changes, and only while the service's playlist is this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Constructor required for broadcast receiver.
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react if the service is playing this playlist.
            if (!isPlayingThisPlaylist()) return;

            // The STATE extra is an enum constant name parsed with valueOf. A null name throws
            // NullPointerException and an unknown name throws IllegalArgumentException, so the
            // sender must use AudioService.PlaybackState names.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Paused shows the play button and starts blinking the time to signal the
                    // pause; Playing and Stopped stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        if (blinkRepeater != null)
                            blinkRepeater.start();
                        break;

                    // The Playing branch calls refreshPlaybackUi before setting the buttons, which
                    // also posts progressUpdater so the position keeps ticking once per second.
                    case Playing:
                        // Set the time and position, in case they weren't set yet.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time.
                        if (blinkRepeater != null && currentTimeView != null)
                        {
                            blinkRepeater.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the pause button before audio starts. It resets the seek bar
                    // and time to zero so the previous track's position is not left on screen.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time.
                        if (blinkRepeater != null && currentTimeView != null)
                        {
                            blinkRepeater.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop forgets the field, so
                    // the bar can still be reset to zero after the activity returns.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking and show the current time.
                        if (blinkRepeater != null && currentTimeView != null)
                        {
                            blinkRepeater.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the playing status info unless it shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so they can reflect the new playback state.
                // This relies on onCreate having set recyclerView, as it is not null-checked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seekbar since player is playing.
                if (seekBar != null)
                {
                    // The same integer sets the seek bar progress and is formatted by
                    // TimeFormatter, so the bar's maximum must be in the same units the service
                    // uses for positions.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Without a seek bar only the time text is updated; a missing extra shows as
                    // position 0.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // No text means there is no track.
                if ((text == null) || (text.length() == 0))
                {
                    // A null or empty now-playing text shows the no_track string, and that string
                    // also becomes statusText.
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Playback is stopped, so clear the text unless the
                    // current status text is "no track".
                    if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        // Example: the service is Stopped and statusText is a station name, so the
                        // title is blanked. If statusText already equals no_track, the incoming
                        // text is kept.
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action))
            {
                // Handled in the state change processing.
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the current title in place; any other message
                // replaces it.
                String messageText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (messageText != null)
                    setTrackTitle(messageText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Constructor required for broadcast receiver.
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Constructor required for broadcast receiver.
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Radio161710_PlaylistManager. The resulting list is not in the intent; it is read from the
     * manager's static getCurrentPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Constructor required for broadcast receiver.
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // doSync is computed before the playlist field is replaced, so isSameAs compares
                // the service's list with the list shown until now. It is true when the service
                // has no list or has the same one.
                boolean doSync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Reset the repeat and shuffle modes of the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode comes from the outgoing list, or else from the service, or else
                // defaults to SEQUENTIAL. A reload therefore keeps the user's shuffle choice,
                // while the repeat mode is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio161710_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the loaded list
                    // when the service holds an equivalent list, so the row for the playing track
                    // stays marked.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is saved back through the manager, which publishes
                    // it in the static slot before starting the SAVE request.
                    savePlaylist();

                    // Hand the loaded playlist to the service if it was playing it.
                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // Once the new list is in place, the title, time and buttons are redrawn, and
                    // the time blinks if this list's track is paused.
                    refreshPlaybackUi();

                    // Blink the current time if this playlist's track is paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRepeater != null)
                            blinkRepeater.start();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved list was delivered, the list is rebuilt
                // from the resource arrays by expanding it, which also starts the refresh
                // animation.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Was this playlist playing?
                boolean doSync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Reset the repeat/shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio161710_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // If we need to, tell the service that it has a new list.
                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Ends the animation that expandPlaylist started, and runs even when the manager's
                // slot held no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status so we know what happened.
                String statusText = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                // A local variable shadows the statusText field, so the title text is not touched
                // here. The STATUS extra must be a PlaylistStatus name or valueOf throws.
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Stop the refresh animation if expanding failed.
                    switch (status)
                    {
                        // Only a failed expansion needs the refresh spinner stopped; other error
                        // statuses are ignored here.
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
     * An AsyncTask that reconciles the cache service's records for every playlist item with the
     * files on disk and with the service's playback state. It returns true if any record changed,
     * and onPostExecute then redraws the list. Every field is read through owner, which must
     * reference the activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio161710 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // This local shadows the activity's needRefresh field; it only collects the Boolean
            // result for onPostExecute.
            boolean needRefresh = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // Queued downloads are restarted only when NetworkState reports the device as
                // online. Otherwise they stay QUEUED until a later pass.
                boolean checkDownloadQueue = NetworkState.isOnline();

                if (owner.audioService != null)
                {
                    // Does this playlist match the current playlist?
                    boolean isCurrentlyPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // currentSong is the service's current item only when this playlist is the
                    // service's playlist. Otherwise it is AudioItem.empty(), which each item is
                    // compared with to set isThisSongPlaying.
                    AudioItem currentSong = isCurrentlyPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        // Cancellation is checked once per item, so cancel(true) in onStop stops
                        // the scan at the next item.
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);

                        // Sanity check
                        if (item == null) continue;

                        // The cache service keys its records by the item's uri.
                        String key = item.uri;
                        boolean isThisSongPlaying = item.isSameAs(currentSong);
                        if (owner.audioCacheService.isDownloaded(key))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

                            // If the item is flagged as being in the cache...
                            if (cacheItem.cached)
                            {
                                // ...make sure the file still exists.
                                boolean fileExists = false;
                                // A record flagged as cached whose file name is null or empty, or
                                // whose file is gone, has its cached flag cleared. Example:
                                // fileName "" leaves fileExists false, so the flag is set to false
                                // and a refresh is requested.
                                if ((owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0))
                                {
                                    // Check for the file itself.
                                    File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                if (!fileExists)
                                {
                                    // File not there? Change the state.
                                    owner.audioCacheService.setItemFlag(key, false);
                                    needRefresh = true;
                                }
                            }

                            // If the item isn't flagged as being in the
                            // cache...
                            else
                            {
                                // ...check it if it is marked as downloaded.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check for the file's actual existence.
                                    boolean fileExists = false;
                                    // A record in the DOWNLOADED state but not flagged gets the
                                    // flag set if its file exists, or is reset to NONE if not.
                                    // Either way the list needs redrawing.
                                    if ((owner.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0))
                                    {
                                        // Check for the file itself.
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        // The file is there, so set the flag.
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        // The file is missing, so reset the state.
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // A QUEUED download is re-requested only for downloadable items that
                            // are not live streams.
                            if (checkDownloadQueue && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                // Restart queued downloads of downloadable items.
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING))
                            {
                                // This item is marked as playing or streaming
                                // but is not the current track, so set the
                                // status to stopped.
                                if (!isCurrentlyPlaying || !isThisSongPlaying)
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track, or that belongs to a list the
                                    // service is not playing, is moved to STOPPED.
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // Is this current item being played?
                        if (isCurrentlyPlaying && isThisSongPlaying)
                        {
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming(), and PAUSED while paused.
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // When the service is neither playing nor paused, the record is
                                // left as it is and the loop moves to the next item.
                                continue;
                            }
                            owner.audioCacheService.setItemStatus(key, newState);
                            needRefresh = true;
                        }
                    }
                }

                // No audio service; only check the cached files.
                else
                {
                    // Without an audio service there is no playback to mirror, so only the flag
                    // and file checks above are repeated for each item.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);

                        // Sanity check
                        if (item == null) continue;

                        String key = item.uri;
                        if (owner.audioCacheService.isDownloaded(key))
                        {
                            CacheItem itemState = owner.audioCacheService.getCacheItem(key);

                            // If the item is flagged as being in the cache...
                            if (itemState.cached)
                            {
                                // ...make sure the file still exists.
                                boolean fileExists = false;
                                if ((owner.audioCacheService != null) &&
                                        (itemState.fileName != null) &&
                                        (itemState.fileName.length() > 0))
                                {
                                    // Check for the file itself.
                                    File file = new File(owner.audioCacheService.getFilePath(itemState.fileName));
                                    fileExists = file.exists();
                                }
                                if (!fileExists)
                                {
                                    // File not there? Change the state.
                                    owner.audioCacheService.setItemFlag(key, false);
                                    needRefresh = true;
                                }
                            }

                            // If the item isn't flagged as being in the
                            // cache...
                            else
                            {
                                // ...check it if it is marked as downloaded.
                                if (itemState.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check for the file's actual existence.
                                    boolean fileExists = false;
                                    if ((owner.audioCacheService != null) &&
                                            (itemState.fileName != null) &&
                                            (itemState.fileName.length() > 0))
                                    {
                                        // Check for the file itself.
                                        File file = new File(owner.audioCacheService.getFilePath(itemState.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        // The file is there, so set the flag.
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        // The file is missing, so reset the state.
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes with a cast.
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task does not touch the UI, because the activity may already be stopped.
            if (isCancelled()) return;

            // If there was a change, see if we can update the UI.
            boolean needUpdate = (Boolean)result;
            // Rows are redrawn only when something changed and the list view exists.
            if (needUpdate && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Used as the activity type label for analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Used as the activity title label for analytics.
        return getString(R.string.Radio161710_activity_title);
    }

    // Blinks the current time view.
    private BlinkController blinkRepeater = new BlinkController(new Runnable()
    {
        // Each tick flips the time view's visibility. Starting with textBlinkState false, the
        // first tick hides the time and the second shows it again. The Playing, Preparing and
        // Stopped branches force the view visible when they stop blinking.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Looks up the time view lazily and caches it. If the layout has no time_current view, the
     * text is dropped without error.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in the saved state even
     * when the title view is not available yet.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Shows exactly one of play or pause when both views exist. A playing service on another list
     * counts as not playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Set up the player controls UI visibility/state.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is bound and holds this playlist. Otherwise it sets the
     * title if needed, the elapsed time, the progress updater and the button state from the
     * service.
     */
    private void refreshPlaybackUi()
    {
        // Set up player state if this playlist is playing.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            // If there is a track available, show the current time. Otherwise,
            // clear the time.
            if (audioService.hasTrack())
            {
                // If we don't have a track title view yet, set the title.
                if (trackTitleView == null)
                {
                    // The title is set only when the cached view was forgotten, after onStop or
                    // playTrackAt, so a newer broadcast title is not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // -1 from getPosition means no position is known, and the time shows "0:00".
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // If the track is playing, make sure the progress updater is started.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing before posting leaves at most one pending updater on this view,
                        // even when several broadcasts arrive close together.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // The buttons follow the service's isPlaying() and not the state broadcast, so a
            // Preparing track still shows play here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Runnable to update current position timer, used above. It stops the
    // updates if the track is not playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time once and re-posts itself after 1000 ms while the service
        // is playing. It ends on its own at pause or stop, and onStop removes it from both views.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        // An unknown position (-1) is still passed to the seek bar, while the text
                        // shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Without a seek bar the next tick is posted on the time view, which is
                        // the same view refreshPlaybackUi posts on.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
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

    /**
     * A missing TelephonyManager counts as having phone service. The result is false only when the
     * phone type is PHONE_TYPE_NONE, as on a device without telephony.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result is true. From API
     * 23 it is Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Null input returns false. When lastBadHtml is null, any non-null uri counts as different, so
     * the first fetch for a live stream always goes ahead.
     */
    private boolean isDifferentFromLastBad(String newHtml)
    {
        if (newHtml == null)
            return false;

        // Return true if it's different from the last bad value.
        return !newHtml.equals(lastBadHtml);
    }

    /**
     * Reached from an info task's listener or from onPrepareDialog. Clearing trackInfoTask and
     * pendingTrackInfoItem first means a later state save no longer records a fetch in progress.
     * The dialog work is posted through the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it calls onCreateDialog again.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcast;

                    // If there is no stream data, just show what we know.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
                    {
                        // Without stream data the title is just the item's title and the
                        // stream-status section stays empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        // Build a string out of the stream info.
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song. Example: "Station" and "Tune" give "Station",
                        // a blank line, then "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = ((trackInfo.getSongTitle().length() > 0) ? (item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackInfo.getSongTitle()) : item.title);

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online and zero as offline. Listener counts,
                        // peak, maximum and bitrate follow on separate lines.
                        sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        shoutcast = sb.toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so their rows hide. Any values left over
                    // from an earlier track are not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show what we have in the dialog.
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the views
                    // because showingTrackInfo is now true.
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Keeps the new playlist's current track and playback state in step with the service.
    private void syncPlaylistWithService(Playlist newList)
    {
        // Does nothing without a service or a new list. If the service's list is equivalent, the
        // service's current track and state are carried into newList, and the service is then
        // given newList.
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When both references are the same object, the index needs no reconciling; only
                // the state is copied.
                if (serviceList != newList)
                {
                    // If the service is on an unrelated list, the method returns before
                    // setPlaylist, so the service keeps the list it is playing.
                    if (!serviceList.isSameAs(newList))
                        return;

                    // If the service list's index is -1 or does not point at the service's current
                    // item, the item is searched for in newList, first as an item and then by uri.
                    // Example: index 2 holds a different item and the current item sits at 5 in
                    // newList, so the index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                                index = newList.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // The mode is applied to this activity's list and to the service's list, which may be a
        // different object, so both agree before the preference is saved.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Also update the playlist held by the service.
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;

        // Save the state in the preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE; commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the user what we did
        if ((toastText != null) && (toastText.length() > 0))
            showMessage(toastText);
    }

    /**
     * Applies the repeat mode to the service and to this list, then stores its enum name under
     * REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set the option on the service.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // If we have a list, set the mode.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the state in the preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the user what we did
        if ((toastText != null) && (toastText.length() > 0))
            showMessage(toastText);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showMessage(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // The private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds a list shell with the name, AUTOMATIC source, current shuffle mode, repeat OFF and
     * this class as owner, and publishes it in the manager's static slot. It then starts the
     * EXPAND request with the resource array ids. The spinner it starts is stopped when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.EXPAND", null, context, Radio161710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio161710/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newList = expander.build();
        // The shell must be published before startService, because the manager reads the list to
        // expand from this slot rather than from the intent.
        Radio161710_PlaylistManager.setCurrentPlaylist(newList);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161710_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161710_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161710_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161710_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio161710_playlist.json");
        // Asks the manager to save the expanded list to the JSON file, which loadPlaylist and
        // onRestart later read back.
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.SAVE", null, this, Radio161710_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio161710_playlist.json");
        // Publishes the list before the SAVE request starts, because the manager takes the list to
        // save from its static slot.
        Radio161710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.action.LOAD", null, this, Radio161710_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio161710_playlist.json");
        // The manager decides from this age whether the saved file is fresh enough. onCreate
        // passes 0 while track info is shown or pending, and 86,400,000 ms otherwise.
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Records the pending sound request and asks the user to confirm. OK opens the system
     * write-settings screen for this package, and its result comes back to onActivityResult under
     * GRANT_WRITE_SETTINGS. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev278432.app473381");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent, GRANT_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share clickListener, which tells them apart by the which argument; back or
        // an outside tap goes to cancelListener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The second gate after write-settings: the WRITE_EXTERNAL_STORAGE runtime permission. The
     * request code is the menu type (1 to 3), which onRequestPermissionsResult maps back to a
     * RingtoneManager type. With the permission already granted, the sound is set at once and the
     * pending fields are cleared.
     */
    private void setAsSoundWithPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // Check if we have the permission to write to external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // No external storage permission; check if we should explain why
            // we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need permission to write to the storage location.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio161710.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // result of permissions request is captured by onRequestPermissionsResult().
            }
        }
        else
        {
            // Permission granted.
            switch (type)
            {
                // Menu group ids are translated to RingtoneManager types here; any other type sets
                // nothing but still clears the pending request.
                case AUDIO_ITEM_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_ITEM_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_ITEM_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs its checks in order, and each failure shows a long toast and returns: external storage
     * mounted, a playlist, a valid index, not a live stream, and phone service for ringtones. It
     * then asks SetRingtoneService to apply the item, passing the playlist folder for locating the
     * file.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        // Sanity check: we need external storage to do anything here.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check: can't ask for the selected item if there was none...
        Playlist list = playlist;
        if (list == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // ...or if we can't find it.
        AudioItem item = list.isValidIndex(trackIndex) ? list.getItem(trackIndex) : null;
        if (null == item)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check: live streams can't be used as sounds.
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check: can't set a ringtone without phone service.
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service that sets the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", list.folder);
        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Before onCreateOptionsMenu has captured the refresh item, the request is only remembered.
     * The menu code calls this method again once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared as well, so a pending start is dropped when the work finishes before the
     * menu appears.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Moves this list's cursor to listIndex and, when the adapter returns a track and a service is
     * present, gives the service this list and sends a play intent with TRACK_INDEX. Without a
     * service only the cursor moves.
     */
    private void playTrackAt(int listIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(listIndex);
        // The adapter is expected to be a PlaylistAdapter, and recyclerView must already be set by
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(listIndex) : null;
        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Forget the title view so the title gets set again.
            trackTitleView = null;

            // Bind to the service, if necessary.
            if (!serviceBound)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent. bindRequested keeps onStart from
                // starting a second bind before onServiceConnected.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound; just show the correct playback info and progress.
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row tap plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int listIndex)
    {
        // If the index is negative, do nothing.
        if (listIndex < 0)
            return;

        // Play the track.
        playTrackAt(listIndex);

        // Log this event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio161710");
    }

    /**
     * Only the write-settings request is handled here. If the user granted it, the pending request
     * resumes through setAsSoundWithPermission, which next checks the storage permission;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GRANT_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Permission granted; continue with the pending request.
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                {
                    setAsSoundWithPermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu type set earlier. A grant sets the sound for pendingTrackIndex,
     * and the pending fields are cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIO_ITEM_SET_RINGTONE:
                // An empty grantResults array, as for an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case AUDIO_ITEM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case AUDIO_ITEM_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the "listening to" share text. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a remote item adds a space and its uri. With no title the
     * uri alone is used, and a null item yields an empty title.
     */
    private String buildListeningText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Add any additional info to the share text.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasRichInfo = hasArtist || hasAlbum || hasYear;

                // Add the additional info to the share string.
                if (hasRichInfo)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // If the URL exists, throw that in, too.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                    title = item.uri;
            }
        }

        // Now plug it into the standard share text.
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager must exist before onStart registers the receivers.
        super.onCreate(savedInstanceState);

        // Create a LocalBroadcastManager for receiving app-specific
        // broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the UI.
        setToolbarTitle(R.string.Radio161710_activity_title);
        // The music-controls stub is inflated with the radio_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up button click handlers.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get the recycler view and set a layout manager for it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is assumed present in audio_main; later code uses it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the default theme.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameId(this);

        // Check the saved instance to see what was previously going on.
        boolean gettingTrackInfo = false;
        // Restores the dialog, fetch and menu state saved by onSaveInstanceState. The keys must
        // match the ones written there.
        if (savedInstanceState != null)
        {
            // Retrieve the state of the dialogs, track info metadata retrieval task, etc.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item marks a fetch that was interrupted, which later forces an
            // immediate playlist load with a maximum age of zero.
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            // Restore the track info shown in the dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the scroll position of the track info dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Retrieve the state of the progress status.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // More action bar/menu state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if this came from a notification, in which case the user
        // might not want to auto-start.
        boolean fromNotification = false;
        Intent playIntent = getIntent();
        if (playIntent != null)
        {
            // Only a fresh launch takes AutoPlayTrack from the intent, so a recreated activity
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? playIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = playIntent.getBooleanExtra("fromNotification", false);
        }

        // Do NOT start playing automatically if there is saved state or the
        // UI was loaded from a notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is already working on the playlist, wait for
        // it. Otherwise, load or build the playlist here.
        if (Radio161710_PlaylistManager.isLoading(this))
        {
            // When the manager is already busy, the expandable flag is computed only on a fresh
            // start; after a restart the restored values stand. The list then arrives by
            // broadcast.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio161710_track_types, R.array.Radio161710_track_files);
            }
            if (Radio161710_PlaylistManager.isExpanding(this))
            {
                // The spinner starts only for an expansion; a plain load shows none.
                startRefreshAnimation();
            }
        }
        else
        {
            // When the manager is idle, an expandable list is loaded from the saved file and
            // arrives through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio161710_track_types, R.array.Radio161710_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load the saved playlist.
                long maxAgeMilliseconds = 0;         // load immediately
                // While the info dialog is showing or its data is pending the age stays 0;
                // otherwise 86400 * 1000 = 86,400,000 ms is accepted.
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAgeMilliseconds = 86400 * 1000;   // 24 hours in ms
                loadPlaylist(maxAgeMilliseconds);
            }

            // Not expandable? Immediately build one from the app resources.
            else
            {
                // A list that cannot be expanded is built right away from the resource arrays. No
                // manager broadcast is involved, so the view is filled here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio161710/radio_playlist_4";
                expander = expander.fromResources(this, R.array.Radio161710_track_files, R.array.Radio161710_track_titles, R.array.Radio161710_track_descriptions, R.array.Radio161710_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Refresh the UI.
                refreshPlaylistView();
            }
        }

        // Let the volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the banner ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read through the default display, which may be null, in which case
        // lastRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Set color themes for widgets.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The Activity caches each created dialog under its id until removeDialog, while
        // onPrepareDialog runs before every show.
        Dialog dialog = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    );

                dialog = builder.create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog stops the running info task, drops the pending
                // item and removes the dialog, so the next request builds it again and starts a
                // new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    private static String getEventName()
    {
        // Returns "radio_event", built by lowercasing "Radio" and adding a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each entry uses its action as the group id and the row index as the item id, which
     * onContextItemSelected decodes. The ringtone entry also needs phone service, and downloadable
     * non-stream tracks get either Download or Remove from cache depending on whether the cache
     * service reports them as cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(listIndex))
        {
            AudioItem track = playlist.getItem(listIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                // Add a menu item to show track info.
                menu.add(AUDIO_ITEM_INFO, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(AUDIO_ITEM_SET_RINGTONE, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(AUDIO_ITEM_SET_NOTIFICATION_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(AUDIO_ITEM_SET_ALARM_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(AUDIO_ITEM_SHARE, listIndex, Menu.NONE, R.string.audio_context_menu_share);

            // Add the offline cache's menu items for a file that can be downloaded.
            if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
            {
                if ((audioCacheService != null) && audioCacheService.isCached(track.uri))
                    menu.add(AUDIO_ITEM_REMOVE_FROM_CACHE, listIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(AUDIO_ITEM_DOWNLOAD, listIndex, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Cancels any info fetch and drops the service reference and blinking before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel background metadata (track info) retrieval.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Release the service reference.
        audioService = null;

        blinkRepeater.stop();

        // Let the parent class know.
        super.onDestroy();
    }

    /**
     * The item id is the row index; -1 marks an item this activity did not add, which goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;

        switch (menuItem.getGroupId())
        {
            // Remembering the item and showing the progress dialog is enough, because
            // onPrepareDialog starts the fetch for pendingTrackInfoItem.
            case AUDIO_ITEM_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        pendingTrackInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Builds a plain-text ACTION_SEND intent from the row's item. When the built text is
            // empty, the app name stands in the "listening to" text.
            case AUDIO_ITEM_SHARE:
                // Abort if share item support is not enabled.
                if (!shareEnabled)
                    break;

                intent = null;

                // Sanity check: can't ask for the selected item if there was
                // none.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Create a share intent with some helpful info.
                        String shareText = buildListeningText(item);

                        // If we don't have any sharetext then fall back to
                        // app's default share text.
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }

                    // No track fetched.
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }

                // No current playlist.
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Send the Intent.
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;

            // A two-step permission flow: write-settings access first, if the platform requires
            // it, then external storage inside setAsSoundWithPermission.
            case AUDIO_ITEM_SET_RINGTONE:
                // Is this feature enabled?
                if (!ringtoneEnabled)
                    break;

                // Writing the system settings needs a permission on newer
                // Android versions.
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(AUDIO_ITEM_SET_RINGTONE, trackIndex);
                }
                else
                {
                    // Ask the user for the permission.
                    requestWriteSettingsPermission(AUDIO_ITEM_SET_RINGTONE, trackIndex);
                }
                break;

            case AUDIO_ITEM_SET_NOTIFICATION_SOUND:
                // Is this feature enabled?
                if (!notificationEnabled)
                    break;

                // Get permission to write the settings (if necessary).
                if (canWriteSettings())
                    setAsSoundWithPermission(AUDIO_ITEM_SET_NOTIFICATION_SOUND, trackIndex);
                else
                    requestWriteSettingsPermission(AUDIO_ITEM_SET_NOTIFICATION_SOUND, trackIndex);
                break;

            case AUDIO_ITEM_SET_ALARM_SOUND:
                // Is this feature enabled?
                if (!alarmEnabled)
                    break;

                // Get permission to write the settings (if necessary).
                if (canWriteSettings())
                    setAsSoundWithPermission(AUDIO_ITEM_SET_ALARM_SOUND, trackIndex);
                else
                    requestWriteSettingsPermission(AUDIO_ITEM_SET_ALARM_SOUND, trackIndex);
                break;

            // Both entries play the row through playTrackAt and log a Play event.
            case AUDIO_ITEM_SET_AS_CURRENT_TRACK:
            case AUDIO_ITEM_PLAY:
                // Play the selected track.
                playTrackAt(trackIndex);

                // Log this as an event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio161710");
                break;

            // Pause is sent only when the service holds this list and the row is the list's
            // current track; other rows do nothing.
            case AUDIO_ITEM_PAUSE:
                // Pause only if the service is playing this playlist.
                if ((audioService != null) && (playlist != null))
                {
                    boolean okayToProceed = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (okayToProceed)
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_ITEM_STOP:
                // Stop only if the service is playing this playlist.
                if ((audioService != null) && (playlist != null))
                {
                    boolean okayToProceed = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (okayToProceed)
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the playing list, playback is stopped and the saved
            // progress is reset to 0. Any other row only has its saved progress reset. The list is
            // redrawn either way.
            case AUDIO_ITEM_RESET_PROGRESS:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    boolean isSameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    boolean okayToProceed = isSameAsCurrent && playlist.isCurrentIndex(trackIndex);
                    if (okayToProceed)
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // Stop the player.
                        audioService.stopPlayback();

                        // Clear the position.
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    }

                    // Not the current playlist? Still clear the remembered position.
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    // Refresh the list if anything changed.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Cancels through the bound cache service; without the binding nothing happens.
            case AUDIO_ITEM_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Cancel the download of the item.
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Uses the bound cache service when available. Otherwise it starts the cache service
            // with a DOWNLOAD intent that asks for no autoplay.
            case AUDIO_ITEM_DOWNLOAD:
                // Only downloadable items that are not live streams.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case AUDIO_ITEM_REMOVE_FROM_CACHE:
                // Delete the file from the cache.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                    }
                }
                break;

            // Starts a download that plays the item when it finishes. The play intent carries the
            // track index, player type, playlist id, the manager's action prefix, the title, and a
            // PendingIntent that loads the saved playlist file. The service can therefore rebuild
            // the list even if this activity is gone.
            case AUDIO_ITEM_PLAY_WHEN_DOWNLOADED:
                // Only downloadable items that are not live streams.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        Intent playNextIntent = null;

                        // Build the intent that plays the item once it is downloaded.
                        int requestCode = RequestCodes.next();

                        Playlist list = playlist;
                        AudioItem currentItem = item;
                        int currentTrackIndex = trackIndex;
                        String trackTitle = currentItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio161710_PlaylistManager.getActionPrefix());

                        // Pass the track title along, if there is one.
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                        }

                        // Give the service a way to load this playlist.
                        Intent setPlaylistIntent = Radio161710_PlaylistManager.createLoadIntent(this, "Radio161710_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), setPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Create the pending intent.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Start the download; the pending intent plays the item afterwards.
                        if (playPendingIntent != null)
                        {
                            // The bound cache service receives the play PendingIntent directly;
                            // otherwise an AUTOPLAY DOWNLOAD intent carries it to the service.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            else
                            {
                                playNextIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playNextIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                                playNextIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                playNextIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(playNextIntent);
                            }

                            // Log this as an event.
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio161710");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // All listed cases report the item as handled even when a guard skipped the action.
        return true;
    }

    /**
     * Runs before each show. TRACK_INFO_DIALOG copies the saved strings into the inflated view,
     * and GET_TRACK_INFO_DIALOG starts the metadata fetch chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Each section (artist, album, year, stream status, description) has a heading, a
            // divider line and a text view. All three show when the value is non-empty and are
            // GONE otherwise.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView text;
                    View headingView;
                    View lineView;
                    TextView textView;

                    // Update the track name field in the metadata.
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Update the artist name; get rid of it if there is none.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the album name; get rid of it if there is none.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the year; get rid of it if there is none.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the shoutcast info; hide it if there is none.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Update the description; hide it if there is none. Finally,
                    // restore the scroll position.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier would have no height to scroll
                                // in.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                // The fetch starts only if an item is pending; showTrackInfo later clears it and
                // swaps this dialog for the info dialog.
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams are queried with StreamInfoTask on their uri unless it equals
                    // lastBadHtml, in which case only the basic info is shown.
                    if (item.type.isLiveStream())
                    {
                        // Only try to get the data if the URL differs from the last bad one.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onResult(TrackInfo2 trackInfo2)
                                {
                                    showTrackInfo(item, trackInfo2);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(TrackInfo2 trackInfo2)
                            {
                                showTrackInfo(item, trackInfo2);
                            }
                        };

                        // If the file is in the app's assets, read it from there.
                        if (item.isAsset())
                        {
                            // Asset tracks are read through an AssetFileDescriptor handed to
                            // AssetInfoTask.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // url "a.mp3" with folder "music" opens "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                    path = folder + "/" + path;
                                // openFd throws an IOException, such as FileNotFoundException,
                                // when the asset is missing or stored compressed, which leads to
                                // the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(path);

                                // Start up the task.
                                assetTask.execute(fd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // Show what we know without the file data.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                            }
                        }

                        // The track is not in the app's assets, so read it from its URL.
                        else
                        {
                            // Tracks that are not assets are read from their uri by
                            // RemoteInfoTask.
                            RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With nothing pending, as after a restore where the fetch finished, the
                    // progress dialog is removed instead of waiting forever.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Shows the share action when enabled and the refresh action only when the list can be
     * refreshed. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share menu item only if enabled for the app.
        if (showShareMenuItem)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If we have a playlist that can be refreshed, show the refresh
        // action button. If it is currently working, start the progress
        // animation.
        if (needRefresh)
        {
            // Capturing the refresh item lets startRefreshAnimation and stopRefreshAnimation swap
            // its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means no swatch colour; the controls keep their background but are still re-tinted with
     * the primary theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColorPrimary)
    {
        // Color the music controls with the toolbar swatch.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(themeColorPrimary);
    }

    /**
     * Apply the theme colors to the player controls.
     *
     * @param primaryThemeColor The new primary theme color value, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int primaryThemeColor)
    {
        // Use the given color, or take it from the toolbar theme.
        if (primaryThemeColor == -1)
        {
            // With -1 the primary colour is read from the toolbar theme. If no theme is set,
            // themeColor keeps its previous value.
            int themeNameId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeNameId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeNameId));
            }
        }
        else
        {
            themeColor = primaryThemeColor;
        }

        // Work out the accent color for the toolbar theme.
        themeAccentColor = themeColor;
        // The accent starts equal to the primary colour and is replaced by the toolbar theme's
        // secondary colour when a theme exists.
        int themeNameId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeNameId != 0)
        {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeNameId), themeColor);
        }

        // Set the button image color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces the icon's pixels with the theme colour and keeps their alpha, so the
        // icon shape is kept.
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        // Set track/time text colors.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        // Set the stop button color.
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Deliberately does not call the super implementation.
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save track info metadata retrieval state.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // Saved together with the other keys that onCreate reads back; the pending item is written
        // only when a fetch is underway.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the live view only while the dialog is showing.
                // Otherwise no offset is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info shown in the dialog.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the action bar state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        // Call the super class.
        super.onPause();

        // Save the position of the list.
        saveListState();

        // Cleared here and set again only when the framework asks to retain a non-configuration
        // instance.
        retainedInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated onStart does not double up. The UI is then refreshed because broadcasts sent
     * while stopped were missed.
     */
    @Override
    public void onStart()
    {
        // Call the super class.
        super.onStart();

        // Get latest preferences for playing the track.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not already bound or binding to the service, fire it up and bind to it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action carries the radio player type; the actual play request is sent
            // later, from playTrackAt or the play button.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without a pending flag of its own, so only cacheBound, set on
        // connection, guards against binding twice.
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register to receive broadcasts sent by the background audio player.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each filter also adds CATEGORY_DEFAULT, so senders' intents must match both the
            // action and that category.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        // Register to receive broadcasts sent by the ringtone service.
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Register to receive broadcasts sent by the playlist manager.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev278432.app473381.Radio161710.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Update the player UI. We might have missed broadcasts while
        // we weren't running.
        refreshPlaybackUi();
    }

    /**
     * Only expandable lists are refreshed on return. EXPANDED means the list was expanded but not
     * yet saved, so it is expanded again; SAVED reloads the file if it is under 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            // Expand if the automatic playlist has not been saved yet.
            PlaylistStatus status = Radio161710_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            // Reload if it has been saved.
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same age onCreate allows.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;      // 24 hours
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Scrolls to the saved first visible row from the activity's own preferences; without a saved
     * value it starts at row 0.
     */
    private void restoreListIndex()
    {
        // Restore the last position in the list.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (null != settings)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores this
     * list's playback state name and current index in the same preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the position of the top of the visible list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (null != settings)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);

                    // Save the current playlist's playback state and track.
                    if (playlist != null)
                    {
                        // playbackState must be non-null here, because name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a list exists, and the service's list is equivalent
        // to it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play hands this list to the service even if another list was playing, and plays the list's
     * current index. Prev and next go to the service only when it is on this list; otherwise they
     * just move the local cursor and redraw.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Hand the current list to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // The current index is sent as is, which may be -1 when the list has no
                        // current track.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        startService(intent);

                        // Log this as an event.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio161710");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Move to the previous track in the list.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Move to the next track in the list.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistShuffleMode, then shows the matching toast.
                case R.id.indicator_shuffle:
                    // Shuffle/unshuffle the playlist.
                    if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no list the cycle
                    // starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Process menu based on item.getItemId().
        boolean handled = false;
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode change the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                // Create a share intent with some helpful info.
                String shareText = "";
                // Prefers the service's now-playing text, unless it is no_track, adding the uri of
                // a remote item. Without a track it falls back to the list's current item. With
                // neither it uses the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                // If we don't have any sharetext then fall back to
                // app's default share text.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save the current state of the list.
                saveListState();

                // Expand the playlist.
                expandPlaylist();

                // Log this as an event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio161710");
                handled = true;
                break;
       }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Let the base class handle the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Let the base class handle the instance state.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated; the base class supplies the object actually
        // retained.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops the progress ticks. It also
     * forgets views that are looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless it is already being saved.
        if (playlistExpandable)
        {
            if (!Radio161710_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Stop the sync task if it's in the middle of things.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the audio service if we bound to it.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindRequested is cleared only when a connection completed. A bind still pending at
            // stop leaves it set until onServiceConnected.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Release the player broadcast receiver.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release the ringtone-related receiver.
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Release the playlist manager receiver.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Forget the status views.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation.
        stopRefreshAnimation();
    }

    /**
     * On connection it stores the service, redraws, blinks if this list is paused, and reconciles
     * lists. An empty service gets this list, and an equivalent service list replaces this one.
     * Finally it performs any one-shot auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // We are now connected to the service.
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's serviceRef; later code still checks audioService
            // for null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Initialize player state.
            refreshPlaybackUi();

            // If the service is paused on this playlist, blink the current time.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkRepeater != null)
                    blinkRepeater.start();
            }

            // Set up the audio service if we have a playlist.
            if ((playlist != null) && (audioService != null))
            {
                // Service has no playlist? Give it ours.
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty list is given this list without starting
                // playback.
                if (null == serviceList || 0 == serviceList.size())
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Service knew about the playlist. Use its state for our playlist.
                else
                {
                    // If this is the same list, use the service's list.
                    if (playlist.isSameAs(serviceList))
                    {
                        // The activity adopts the service's own list object, so the cursor and
                        // state seen by the adapter are the ones the service updates.
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // Set the playlist on the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play only starts if the service is stopped, or paused on another list, as
                // in refreshList.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());

                // If set to jump to a specific track, start the playback.
                if (autoPlayTrack >= 0)
                {
                    // Auto-play runs only if the service is stopped or paused on another list,
                    // which matches the rule in refreshPlaylistView.
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);

                    // Disable auto-start.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;

                    // An explicit track request consumes both auto-play flags and skips the
                    // start-from-top branch.
                    return;
                }

                // Else, if set to auto-start playback, start playback.
                if (autoPlayOnStart)
                {
                    // The first row is played only once; the flag is cleared whether or not
                    // playback could start.
                    if (canAutoPlay)
                        playTrackAt(0);

                    // Disable auto-start, as this is a one-shot operation.
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it stores the cache service, marks it bound, selects the shared cache file,
     * and passes this activity's own cache file name to requestLoadAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // We are now connected to the cache service.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // switchToFile runs before requestLoadAndDelete.
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.requestLoadAndDelete("Radio161710_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    // Reference to the audio cache service. This will be non-null upon connecting.
    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;

    /**
     * Creates the adapter the first time and afterwards just swaps its playlist, then restores the
     * scroll position. With a bound service it also consumes the auto-play request, so a list that
     * arrives after the service connected can still start playback.
     */
    private void refreshPlaylistView()
    {
        // Do nothing without a list view.
        if (recyclerView == null)
            return;

        // Set the playlist to the adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio161710));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list state.
        restoreListIndex();

        if ((playlist != null) && (audioService != null))
        {
            // If set to jump to a specific track, start the playback.
            if (autoPlayTrack >= 0)
            {
                // sameList compares the new list with the service's list; a service paused on this
                // same list is left paused.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play only starts if the service is stopped, or if it is paused on another
                // list. A paused service on this list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrack);
                }

                // Disable auto-start.
                autoPlayTrack = -1;
            }

            // If set to auto-start playback, start playback.
            else if (autoPlayOnStart)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }

            // autoPlayOnStart is cleared whenever a list and service were both present, even if
            // nothing played. autoPlayTrack is cleared only in its own branch.
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to inflate audio_main, which supplies the views onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }
}
