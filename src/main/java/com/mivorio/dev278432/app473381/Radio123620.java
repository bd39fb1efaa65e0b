/*
 * Shows a radio track list with play, pause, stop, previous and next controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio123620_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it. When the player service connects, its playlist and this activity's
 * currentPlaylist are reconciled before any autoplay. AudioServiceReceiver then keeps the title,
 * time, seek bar, buttons and list rows in step with playback state. Context menu groups on each
 * row lead to ringtone setting (with permission round trips), sharing, a track info dialog and
 * cache downloads.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as both the row click listener and the
 * row context menu listener for PlaylistAdapter, so playback can start from a row, a context
 * action or the play button.
 */
public class Radio123620 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it from AppInfo,
     * and the share actions use it for the fallback text when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be non-null after the service disconnects; nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and either its onServiceDisconnected
     * or the unbind in onStop; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set from the cache binder; the context menu and CacheSyncTask fall back to starting
     * AudioCacheService with intents, or skip their work, when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered through it, so they only get
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background sync cannot touch this activity after it
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog
     * or the write-settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the row the pending ringtone request is for; reset to -1 together with
     * pendingRequestCode whenever the request ends or is declined.
     */
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Message to be displayed in toast
    private Toast toast = null;

    /**
     * ARGB tint for the play, pause and stop icons and the title and time text; applyColors
     * replaces it with a theme or swatch color.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Derived from toolbarTint in applyColors through the theme's secondary color.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * Set when the player connection reports connected and cleared on disconnect or unbind;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been issued but not yet answered, so onStart does not bind a
     * second time; onStop clears it with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * The ringtone, notification and alarm flags start false, so those context menu entries appear
     * only if something sets them; onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry in the row context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item as an always-visible action or removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each tick of the blink runnable so the current time alternates between shown and
     * hidden while paused.
     */
    private boolean blinkVisible = false;
    /**
     * View inflated for track info dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index of a track to play once both the playlist and the service are ready; read from the
     * AutoPlayTrack extra only on a fresh start, -1 means none, and it is reset to -1 after one
     * attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info strings hold the dialog's contents; setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run; a non-null value in saved state tells
     * onCreate a lookup was in progress, and showTrackInfo clears it when the result arrives.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no info; volatile so a write made on one
     * thread is seen on another, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, even when the view was not found; it is saved across
     * recreation and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the playlist resources need the playlist manager to load or expand them; set in
     * onCreate, saved across recreation, and it controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * play attempt once playlist and service are both present.
     */
    private boolean autoPlay;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu exists or when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by the adapter; it may be replaced by the service's own instance on connect
     * or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioHolder trackInfoLoader;
    /**
     * The seek bar, title view and buttons are looked up lazily with findViewById; onStop nulls
     * the title and seek bar fields so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True while track info dialog 2 should be shown; set by showTrackInfo, cleared by the
     * dialog's OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Player service connection; on connect it takes the service from the binder, refreshes the
     * controls, reconciles the service's playlist with currentPlaylist and then runs any pending
     * autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder hands the service out through serviceRef.get(), so audioService can be
            // null even after a successful connect, which is why the steps below check it again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled, so a track already
            // playing from this playlist shows its time and buttons at once.
            updatePlaybackUi();
            // A service paused on this playlist makes the time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; a null currentPlaylist means the manager has not
            // delivered it yet, and PlaylistManagerReceiver does the same hand-over later through
            // replaceServicePlaylist.
            if (currentPlaylist != null && audioService != null) {
                // If the service already holds a matching playlist
                // use it instead of the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so that both sides share one object and its current index and
                    // state, and the adapter is pointed at that instance.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If we should autoplay a certain track
                // do this once the service is connected, unless (as in refreshPlaylistAdapter)
                // that would interrupt playback
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                // mayPlay is true when the service is stopped, or paused on another playlist (&&
                // binds tighter than ||), so playback of this playlist is never interrupted. An
                // explicit autoPlayTrack wins over autoPlay, and both are cleared even when
                // mayPlay is false, so autoplay is tried at most once. Example: AutoPlayTrack=2
                // with the service stopped plays track 2.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else
                    // If autoplay is set, start playing
                    // after the service is connected
                    if (autoPlay) {
                        if (mayPlay)
                            playTrack(0);
                        autoPlay = false;
                    }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection for the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player service: the cache service comes from serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache file and load this activity's cache file
            audioCacheService.switchToFile("audio_cache.dat");
            // Runs after switchToFile, so the load request is made with the shared audio_cache.dat
            // already selected; the per-activity file name is Radio123620_cache.dat.
            audioCacheService.requestLoadAndDelete("Radio123620_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Current playback time view, looked up lazily by setTimeText; the blink runnable and the
     * progress loop both work through it.
     */
    private TextView currentTimeView;

    /**
     * Each tick sets the time view to the current blinkVisible value and then flips it, so
     * successive ticks alternate between shown and hidden; stopBlinking makes it visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * One-second progress loop: it shows the service position, reposts itself only while the
     * service is playing and so stops by itself on pause or stop. updatePlaybackUi starts it and
     * onStop removes it from both the time view and the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // If we have seek, use it
                // Otherwise just use current time
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the time then reads 0:00
                    // while the seek bar is still given the raw value.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);

                        setTimeText("0:00");
                    }

                    // Reposting through the seek bar here, and through the time view in the else
                    // branch, matches the two views onStop removes callbacks from.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before any action is matched, every broadcast is dropped unless the service holds
            // this activity's playlist, so another screen's playback never changes these controls.
            String action = intent.getAction();

            // Only handle broadcasts for this activity's playlist
            if (!isPlayingThisPlaylist())
                return;

            // The state extra carries a PlaybackState name; Enum.valueOf throws if it is missing
            // or not one of those names.
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets the seek bar
                    // and time to zero before the new track starts.
                    case Preparing:
                        // Set the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    // Playing refreshes the whole playback UI, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    // Paused shows the play button and starts the time blinking until the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    // Stopped zeroes the progress and clears the title, unless the title already
                    // shows the no_track text, so that text stays visible.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Update the button images
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Notifying the adapter redraws every row so each row's play state matches the new
                // playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the seek bar is only moved if it
                // has been found, but the time text is updated either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track string. Example: a stopped service, a
                // title showing Song A and an incoming Song B give an empty title, so a stopped
                // player does not show new now-playing text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the track title slot; a broadcast without a message
                // leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces
     * currentPlaylist, a missing one starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Load result: the manager's static current playlist replaces ours; a null playlist
            // leaves everything unchanged.
            if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // playlist; true when the service has no playlist yet or holds the same one.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                // The repeat and shuffle modes are read from the old playlist and copied onto the
                // new one, so a reload keeps the user's choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Radio123620_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Replace current playlist
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    // Lets the service keep its current track and state if it was playing the same
                    // playlist, then the adapter is refreshed, which can also trigger pending
                    // autoplay.
                    replaceServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    // The loaded playlist, now carrying this activity's modes, is written back to
                    // the playlist file.
                    savePlaylistToFile();

                    // Uses the flag captured before replacement; replaceServicePlaylist may
                    // already have handed the playlist over, so this can repeat the same
                    // assignment.
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    // Controls are refreshed after the service holds the new playlist, so
                    // isPlayingThisPlaylist sees the replacement.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
                return;
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the playlist is rebuilt from the
                // resource arrays by an expansion, which also shows the refresh spinner.
                startPlaylistExpand();

                return;
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion result, handled like a load except that it does not save, because
                // startPlaylistExpand already asked the manager to save after expanding, and it
                // always ends the spinner.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Radio123620_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Replace current playlist
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    replaceServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner never outlives an
                // expansion.
                stopRefreshProgress();

                return;
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            } else if ("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; Enum.valueOf throws for a non-null
                // string that is not one of those names, while a missing extra leaves status null
                // and nothing happens.
                PlaylistStatus status = null;
                String status_text = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status_text != null)
                    status = PlaylistStatus.valueOf(status_text);
                if (status != null) {
                    switch (status) {
                        // Only an expansion error needs handling here, because only expansion
                        // starts the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();

                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Task that syncs the current playlist with
     * the audio cache database, and badges
     * the playlist items according to the
     * status of the audio cache
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates.
         */
        Radio123620 activity;

        /**
         * Walks currentPlaylist and brings the cache database in line with the files on disk and
         * the current playback, returning a Boolean that is true when any entry was changed. With
         * a player service it also queues downloads and updates playing states; without one it
         * only repairs downloaded flags.
         */
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist playlist = activity.currentPlaylist;
            // Without a cache service nothing can be checked, so the result stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // The playlist is compared with the service's playlist once, before the loop,
                    // and that decides which item counts as the current one.
                    boolean isPlayingThisPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty placeholder item stands in for
                    // the service's current item.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each pass, so cancelling the task from onStop ends the walk
                        // early with whatever changes were already made.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // If the file is in the cache, we may need to clean up
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                // A cached flag whose file is gone is cleared. An entry in the
                                // DOWNLOADED state gets the cached flag if its file exists, or
                                // falls back to NONE if it does not, and is counted as changed in
                                // both cases.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    boolean hasCacheFile = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the repairs
                                // above, so a freshly repaired entry still shows its old state
                                // here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only while online, and only for
                                // downloadable items that are not live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);

                                } else
                                // If the item is marked as playing (or streaming)
                                // it may need to be "reset"
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is reset to STOPPED unless the
                                    // entry is the current track of the playlist the service is
                                    // playing.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mark the current track appropriately
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING while the
                                // service plays, or PAUSED while paused; in any other service
                                // state it is left alone.
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(filename, state);
                                    changed = true;

                                }
                            }
                        }
                    }
                } else {
                    // Clean up files in cache that are no longer playing
                    // and marked as downloaded
                    int trackCount = activity.currentPlaylist.size();
                    // Same file repairs as above, but with no player service there is no current
                    // track, and queued or playing states are not touched.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(filename);
                                // A cached entry whose file still exists needs no change, so the
                                // loop goes straight to the next item.
                                if (ci.cached) {
                                    boolean hasCacheFile = activity.isCachedFilePresent(ci.fileName);
                                    if (hasCacheFile) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(filename, false);
                                    changed = true;
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = activity.isCachedFilePresent(ci.fileName);
                                    if (hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean so onPostExecute can unbox it.
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and actually changed
         * something.
         */
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the share text, for example title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", followed by the item's uri when isRemote is true. With no title only the uri
     * is used. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String now = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                now = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example without artist: title Song, album B and year 2001 give Song (B, 2001);
                // only the year gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    now += " (";
                    if (hasArtist) {
                        now += artist;
                        if (hasAlbum)
                            now = now + ", " + album;
                        if (hasYear)
                            now = now + ", " + year;
                    } else if (hasAlbum) {
                        now += album;
                        if (hasYear)
                            now = now + ", " + year;
                    } else if (hasYear)
                        now += year;
                    now += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    if (now.length() > 0)
                        now += " ";
                    now += item.uri;
                }
            } else {
                // With no title the uri alone is used; if that is also empty the text inside
                // listening_to is empty.
                String featureName = item.uri;
                if (featureName != null && featureName.length() > 0)
                    now = item.uri;
            }
        }

        return getString(R.string.listening_to,
                now);
    }

    /**
     * The request code 1, 2 or 3 (ringtone, notification, alarm) is also the permission one, and
     * onRequestPermissionsResult switches on the same values. The pending fields keep the request
     * alive across the permission round trip and are reset to -1 once it ends or is declined.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        // Writing the ringtone copy needs external storage write permission; without it the
        // request is either explained first or requested directly, and the ringtone is set later
        // from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains the request; OK
            // asks for the permission, while the other button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which was set from requestCode
                                        // above, so the permission result arrives with the same 1,
                                        // 2 or 3.
                                        ActivityCompat.requestPermissions(Radio123620.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            // The result comes back to onRequestPermissionsResult, which reads
            // pendingTrackPosition to know which row to use.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // The request codes 1/2/3 match the context menu groups for ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Permission was already granted, so the request is finished here and the pending values
        // are cleared.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * maxAgeMillis is passed to the playlist manager; 0 is used to force a fresh load and DAY_IN_MILLIS
     * (24 h) otherwise.
     */
    private void requestLoadPlaylist(long maxAgeMillis) {
        // The manager runs as a started service and replies with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.LOAD", null,
                this, Radio123620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123620_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the running task and item first, so the lookup counts as finished, then posts the UI
     * work to the handler. That handler was created with the activity, on its thread, so a lookup
     * callback from any thread shows the dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, with the scroll
                    // reset to the top for the new content.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both our playlist and the service's playlist object, persists its name
     * under PLAYLIST_MODE and shows the message if one is given; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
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
     * The service gets the repeat mode through its own setter, then the playlist is updated and
     * the name stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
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

    /**
     * Builds the dialog strings. Info is compared by identity with TrackInfo2.empty(), so only
     * that shared instance, or null, counts as no info. Example: title Radio and song Tune give
     * Radio, two line breaks, Tune. The status line is followed by listener counts and bitrate;
     * artist, album and year are always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancelling the dialog runs the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist. Example: playing=true for another screen's playlist still shows play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFilePresent(String cacheFilename) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for it exists.
        return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
                && new File(audioCacheService.getFilePath(cacheFilename)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // True when the uri differs from the last stream whose lookup failed; a null uri is never
        // new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The WRITE_SETTINGS permission cannot be granted in a dialog, so OK opens the system screen
     * for this package with request code 50, and onActivityResult continues the stored request;
     * the other button or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. Callers set
     * currentPlaylist to the new playlist first, so matches compares the service's playlist
     * against the new one; when it does not match but isSameAs holds, the current index is carried
     * over.
     */
    private void replaceServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    // A service playing an unrelated playlist is left alone and never gets this
                    // playlist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri. Example: index 4 holds another track, the current
                    // item sits at 6 in the new list, so 6 is used.
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    if (sourceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(sourceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            sourceIndex = playlist.indexOf(item);
                            if (sourceIndex == -1)
                                sourceIndex = playlist.indexOfUri(item.uri);
                        } else
                            sourceIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(sourceIndex))
                        playlist.setCurrentIndex(sourceIndex);
                }
                // Copying the service state lets list rows show whether the current track is
                // playing or paused.
                playlist.playbackState = audioService.getState();
            }
            // Reached both when the service had no playlist and after a successful match, so in
            // those cases the service always ends up holding the new playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown one instead of
     * queueing behind it; null or empty messages are ignored.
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

    private void applyColors(int color) {
        // -1 asks for the toolbar theme's primary color; if the theme attribute is missing,
        // toolbarTint keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }
        secondaryTint = toolbarTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape but
        // replaces its colors with the tint; the title and time text get the same color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for the ringtone type a phone service; each failure shows a long toast and stops. On
     * success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without phone hardware can still set notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // Looks the time view up once and caches it; if the layout has no such view, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves our current index first so the adapter row is highlighted even when playback cannot
     * start. The service is only told to play when the adapter has an item at that position and
     * the service exists.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action and the track index go to the service as a started-service intent,
            // which keeps it running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi set the title again, because it
            // refreshes the title only when that field is null.
            trackTitleView = null;
            // If the connection dropped, the same intent is used to bind again, and
            // onServiceConnected refreshes the controls once the service answers.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so saved state and the
        // stopped-state checks still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A missing playlist or repeat mode counts as OFF.
        if (currentPlaylist != null && currentPlaylist.repeatMode != null)
            return currentPlaylist.repeatMode;
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Alarm, ringtone and notification map to their name strings; any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        // Builds radio_event by lower-casing the type name.
        return "Radio".toLowerCase() + "_event";
    }

    private void startPlaylistExpand() {
        // Sends the EXPAND action through the application context, passing the ids of the resource
        // arrays with files, titles, descriptions and types and asking for a save after expanding;
        // the reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio123620_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio123620/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Before the service starts, the manager's static current playlist is set to a playlist
        // built only from the expander's name, source, modes and owner class, with repeat forced
        // to OFF.
        Radio123620_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio123620_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio123620_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio123620_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio123620_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123620_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or defers it until the options menu exists.
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the row layout; later calls only point it at the
        // current playlist so the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio123620));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls back to the position saved by saveListPosition before any autoplay starts.
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            // Same autoplay rule as on service connect: play when stopped, or when paused on
            // another playlist. autoPlay is cleared only when both playlist and service exist, so
            // an unbound service leaves it for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Repeat and shuffle choices live in this named preferences file rather than the
        // activity's own preferences, which hold the list position.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from currentPlaylist if there is one, else from the service, else SEQUENTIAL;
     * a playlist whose shuffleMode is null gives null, and the shuffle button then switches to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the activity's private preferences; 0, the top of the list, is used when nothing
        // was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * When no row is fully visible, NO_POSITION is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state name and current index are saved beside the list position
                    // whenever a playlist exists.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Only acts when the time view has been found, and leaves the time visible rather than in
        // whatever phase the blink left it.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds a playlist that isSameAs currentPlaylist.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant exists, so writing is taken as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        // Resets the seek bar and time to zero, looking the seek bar up first if onStop cleared
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so read-only or removed storage
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // With the menu item present the spinner layout replaces the action at once; otherwise the
        // request is remembered and onCreateOptionsMenu starts it.
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        // Also clears the deferred flag, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. With a track it sets time and
        // buttons, and it restarts the progress loop after removing any queued copy, so only one
        // loop runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title comes from the service only when the title view is not cached, which
                // playTrack and onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // The manager's static current playlist is set before the SAVE service starts, so the
        // manager saves this activity's playlist to Radio123620_playlist.json.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.action.SAVE", null,
                this, Radio123620_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio123620_playlist.json");
        Radio123620_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Row tap: negative positions are ignored, otherwise the track plays and a Play event is
     * logged.
     */
    @Override
    public final void onItemClick(int position) {
        // Return if no item is selected
        if (position < 0)
            return;

        // Play the selected audio
        playTrack(position);

        // Log an event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio123620");
    }

    /**
     * Menu items carry the row position as their item id and the action as their group id,
     * matching the cases in onContextItemSelected; the outer check means invalid positions get no
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // menu gets a generic header.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs phone service, while notification and alarm entries
            // depend only on their flags.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(
                        1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(
                        2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            // The offline cache's items, for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Downloadable, non-live items get delete-from-cache (19) when already cached and
                // download (12) otherwise; without a bound cache service download is offered.
                if (audioCacheService != null && audioCacheService.isCached(item.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio123620_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is made with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
     * writing is allowed the stored request continues through the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set, so a result arriving after a cancel does
                // nothing.
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; views with other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service and starts it at our current index,
                    // or index 0 without a playlist, with player type 3 in the intent.
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        // Log an event
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio123620");
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop just send the service's own action intents; nothing
                        // happens while the service is unbound.
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    return;
                case R.id.prev:
                    // Move back in the playlist while it is not playing
                    {
                        // While the service plays this playlist it moves the track; otherwise only
                        // our playlist's current index moves back and the rows are redrawn, with
                        // no playback started.
                        if (isPlayingThisPlaylist()) {
                            Intent intent = new Intent(
                                    audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        } else {
                            if (currentPlaylist != null) {
                                currentPlaylist.previous();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.next:
                    // Advance the playlist while it is not playing
                    {
                        // Same as previous: the service skips when playing this playlist;
                        // otherwise the playlist advances in MANUAL mode and only the highlighted
                        // row changes.
                        if (isPlayingThisPlaylist()) {
                            Intent intent = new Intent(
                                    audioService.getNextAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        } else {
                            if (currentPlaylist != null) {
                                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL switches to SHUFFLE; any other value, including null, switches
                    // back to SEQUENTIAL, each with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                    // getRepeatMode gives OFF, so the first tap chooses ONE_TRACK.
                    switch (currentPlaylist != null ? currentPlaylist.repeatMode : getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    return;
            }
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action; groups 1-3
     * double as request codes. Services are started at the end only for actions that set intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the row position set in onCreateItemContextMenu; NO_POSITION skips all
        // actions and falls through to super.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            Intent intent = null;
            boolean logPlay = false;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm first need WRITE_SETTINGS where the platform
                // requires it, then the storage permission; the group number is passed on as the
                // request code.
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                    }

                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                    }

                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                    }

                    break;
                case 4:
                    handled = true;
                    // Shares the row's item text; getNowPlayingText wraps it in listening_to, and
                    // the app name is the fallback when that gives an empty string.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem currentItem = currentPlaylist.getItem(position);
                            if (currentItem != null) {
                                String now = getNowPlayingText(currentItem);

                                if (now.length() == 0)
                                    now = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, now);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the lookup.
                case 6:
                    handled = true;
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null) {
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Download-and-play: a PLAY intent for AudioService carries the row index, player
                // type 3, playlist id, manager action prefix and title. A second PendingIntent
                // that reloads the playlist file is attached, and the whole intent is wrapped as
                // the PendingIntent the cache fires after downloading.
                case 11:
                    handled = true;
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents whose intents differ
                            // only in extras are otherwise treated as the same one.
                            int id = RequestCodes.next();

                            Playlist playlist = currentPlaylist;
                            String title = currentItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev278432.app473381.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio123620_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                            Intent loadIntent = Radio123620_PlaylistManager.createLoadIntent(this,
                                    "Radio123620_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, id, playIntent, 0);

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent
                            // to a started AudioCacheService.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            currentItem.uri, false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent addIntent = new Intent(
                                            "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    addIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                            currentItem.uri);
                                    addIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    addIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(addIntent);
                                }
                                logPlay = true;
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Plain download: a bound cache service downloads at once; otherwise the DOWNLOAD
                // intent, with AUTOPLAY false, is started after the switch.
                case 12:
                    handled = true;
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            } else {
                                // Tell the audio cache service to download the item
                                audioCacheService.download(currentItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the action is
                // silently dropped.
                case 13:
                    handled = true;
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                case 15:
                    handled = true;
                    playTrack(position);
                    logPlay = true;

                    break;
                // Pause applies only when the row is the current track of the playlist the service
                // is playing; the pause intent is started after the switch.
                case 16:
                    handled = true;
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingThisPosition = currentPlaylist.
                                isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(position);
                        if (isPlayingThisPosition) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    break;
                // Stop uses the same check as pause and likewise sends its intent after the
                // switch.
                case 17:
                    handled = true;
                    if (audioService != null && currentPlaylist != null) {
                        boolean isPlayingThisPosition = currentPlaylist.
                                isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(position);
                        if (isPlayingThisPosition) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                        }
                    }

                    break;
                // Resets the row's saved progress to 0; if the row is the track now playing,
                // playback is stopped first. The list is redrawn only when something changed.
                case 18:
                    handled = true;
                    {
                        boolean updated = false;

                        if (audioService != null && currentPlaylist != null) {
                            boolean isPlayingThisPosition = currentPlaylist.
                                    isSameAs(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(position);
                            if (isPlayingThisPosition) {

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Delete from cache: a bound service deletes directly, otherwise a DELETE intent
                // is started after the switch.
                case 19:
                    handled = true;
                    if (currentPlaylist != null) {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
                                        currentItem.uri);
                            } else {
                                audioCacheService.deleteFromCache(currentItem.uri);
                            }
                        }
                    }
                    break;
            }

            // Only the cases that filled intent reach startService here; the others have already
            // done their work.
            if (intent != null)
                startService(intent);

            if (logPlay) {
                // Log an event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio123620");
            }
        }

        // Unknown groups are left to the superclass.
        if (handled)
            return true;
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager must exist before onStart registers receivers through it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio123620_activity_title);

        // The music controls are inflated from a ViewStub with the radio_controls layout and no
        // inflated id; if inflation gives no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // Listen for the button click
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            // Listen for the button click
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            // Listen for the button click
            stopButton.setOnClickListener(this);
        }

        // The buttons are wired before the list; the RecyclerView and its layout manager must
        // exist before refreshPlaylistAdapter or restoreListPosition run later in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean isFetching = false;
        // Restores the dialog contents, status text and refresh flags written by
        // onSaveInstanceState; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was interrupted, and the playlist load below is then
            // forced fresh.
            if (trackInfoItem != null)
                isFetching = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle puts the text back into the view as well
            // as into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so rotating the screen
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch with fromNotification=false gives autoPlay=true, while a
        // notification launch or any recreation gives false.
        autoPlay = savedInstanceState == null && !playIntent;

        // If the manager is not loading or expanding the playlist, load or build it
        if (!Radio123620_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only when the manager is neither loading nor expanding does this check whether the
            // resources need expansion; expandable playlists are loaded through the manager,
            // others are built directly here.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio123620_track_types, R.array.Radio123620_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age 0 forces a fresh load when the track info dialog was showing or a lookup
                // was in progress; otherwise a saved playlist up to a day old is accepted.
                requestLoadPlaylist(showingTrackInfo || isFetching ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with repeat OFF and the current shuffle mode, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio123620/radio_playlist_26";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this, R.array.Radio123620_track_files,
                        R.array.Radio123620_track_titles,
                        R.array.Radio123620_track_descriptions,
                        R.array.Radio123620_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy its result will come to the receiver registered in
            // onStart; on a fresh start the flags are computed here because no saved state exists
            // to restore them.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(
                        this, R.array.Radio123620_track_types, R.array.Radio123620_track_files);
            }

            // Only an expansion shows the spinner, matching the PLAYLIST_EXPANDED and ERROR
            // handlers that stop it.
            if (Radio123620_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the toolbar theme colors to the controls
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows the lookup progress; any other id goes to the
     * superclass.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the item; with no task running, the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action stays only when showShareAction is set; the refresh item stays only for
     * expandable playlists, and a spinner deferred by startRefreshProgress starts here once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad in the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and the blinking and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        blinkController.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here; the shuffle items and unknown ids also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Go-to-current-track only shows a no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.refresh:
                handled = true;

                // Saves the list position before expanding, so refreshPlaylistAdapter can scroll
                // back after the new playlist arrives.
                saveListPosition();

                startPlaylistExpand();

                // Log an event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio123620");

                break;
            case R.id.share:
                handled = true;

                // Get the Now Playing text
                String current = "";
                // With a service track the text is listening_to around the service's title,
                // skipping an empty title or the no_track text, with the uri appended for remote
                // items.
                if (audioService != null && audioService.hasTrack()) {
                    // Simple version: show the track title
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(
                            getString(R.string.no_track)))
                        current = getString(R.string.listening_to, track);

                    AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isRemote()) {
                        if (current.length() > 0)
                            current += " ";
                        current += current_item.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead,
                    // and only when an index is set.
                    if (currentPlaylist != null) {
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            AudioItem currentItem = currentPlaylist.getCurrentItem();
                            String now = getNowPlayingText(currentItem);

                            if (now.length() > 0)
                                current = now;
                        }
                    }
                }

                // The app name is the last fallback, so the share text is never empty.
                if (current.length() == 0)
                    current = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, current);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Repeat choices are applied only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The shuffle choices always apply but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause keeps the list position even if the process is killed afterwards.
        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again when the instance is
        // kept across a configuration change.
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog, so dialog 2 is refilled from the current strings and each
        // showing of dialog 3 starts a new lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text only when its string is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headingText != null)
                        headingText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHDivider = trackInfoView.findViewById(R.id.artist_heading);
                    View artistVDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHDivider != null)
                            artistHDivider.setVisibility(View.VISIBLE);
                        if (artistVDivider != null)
                            artistVDivider.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHDivider != null)
                            artistHDivider.setVisibility(View.GONE);
                        if (artistVDivider != null)
                            artistVDivider.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHDivider = trackInfoView.findViewById(R.id.album_heading);
                    View albumVDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHDivider != null)
                            albumHDivider.setVisibility(View.VISIBLE);
                        if (albumVDivider != null)
                            albumVDivider.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHDivider != null)
                            albumHDivider.setVisibility(View.GONE);
                        if (albumVDivider != null)
                            albumVDivider.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHDivider = trackInfoView.findViewById(R.id.year_heading);
                    View yearVDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHDivider != null)
                            yearHDivider.setVisibility(View.VISIBLE);
                        if (yearVDivider != null)
                            yearVDivider.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHDivider != null)
                            yearHDivider.setVisibility(View.GONE);
                        if (yearVDivider != null)
                            yearVDivider.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View scHDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scVDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHDivider != null)
                            scHDivider.setVisibility(View.VISIBLE);
                        if (scVDivider != null)
                            scVDivider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHDivider != null)
                            scHDivider.setVisibility(View.GONE);
                        if (scVDivider != null)
                            scVDivider.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHDivider = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionVDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHDivider != null)
                            descriptionHDivider.setVisibility(View.VISIBLE);
                        if (descriptionVDivider != null)
                            descriptionVDivider.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would have no content height to scroll
                            // within.
                            final ScrollView scrollview = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHDivider != null)
                            descriptionHDivider.setVisibility(View.GONE);
                        if (descriptionVDivider != null)
                            descriptionVDivider.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }

                }
                break;
            case 3: {
                // Captured in a final local so the listeners report the item that was asked about
                // even if trackInfoItem changes meanwhile.
                final AudioItem startTrackInfoItem = trackInfoItem;
                if (startTrackInfoItem != null) {
                    // Live streams are queried with StreamInfoTask unless the same uri already
                    // failed, in which case empty info is shown at once. A null or empty result
                    // records the uri in lastBadHtml, so the next request skips the network.
                    if (startTrackInfoItem.type.isLiveStream()) {
                        // Skip the lookup when this stream already failed before
                        if (isNewBadHtml(startTrackInfoItem.uri)) {
                            trackInfoItem = startTrackInfoItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    if (info == null || info == TrackInfo2.empty())
                                        lastBadHtml = startTrackInfoItem.uri;
                                    showTrackInfo(startTrackInfoItem, info);
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{startTrackInfoItem.uri});
                        } else {
                            showTrackInfo(startTrackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = startTrackInfoItem;
                        TrackInfoTask.Listener remoteListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(startTrackInfoItem, info);
                            }
                        };

                        // Asset items are read through an asset file descriptor; a non-empty
                        // playlist folder is prefixed, as in folder/file. Example: folder radio
                        // and file a.mp3 open radio/a.mp3.
                        if (startTrackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    remoteListener);
                            trackInfoTask = assetTask;

                            try {
                                String filename = startTrackInfoItem.uri;
                                String audio_folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String asset_path = audio_folder != null && !"".equals(audio_folder) ?
                                        audio_folder + "/" + filename :
                                        filename;
                                // openFd throws IOException for a missing or compressed asset; the
                                // catch then clears the task and shows the dialog with empty info.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(startTrackInfoItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is fetched remotely by uri with RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(
                                    remoteListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{startTrackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed on the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // No item to look up; dismiss the progress dialog
                                removeDialog(3);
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
     * Request codes 1 to 3 come from setRingtoneWithPermission; an empty result array means the
     * request was cancelled and nothing is set. The pending values are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingTrackPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Clear pending values
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's stored
        // status: EXPANDED starts a new expansion and SAVED reloads a file up to a day old.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio123620_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                requestLoadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs after onPause has cleared the flag, so the flag shows that the activity is being
        // kept for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is stored only while set; onCreate treats its presence as an interrupted
        // lookup.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The key LastBad7Html must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog shows and its view exists;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            // Find the scrollbar y position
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
    public void onStart() {
        // Binds the player service with its START action and player type 3 unless it is bound or a
        // bind is pending; BIND_AUTO_CREATE creates the service if needed.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not currently connected
        // and is not bound or starting up
        // connect it
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent audioIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected.
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;
        // Each receiver is registered once, with a filter listing exactly the actions its
        // onReceive matches, and is dropped again in onStop.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio123620.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
        }

        // Refreshes the controls in case the service was already connected and playing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved when the screen stops, unless the manager is busy saving
        // or expanding and will write the file itself.
        super.onStop();

        // An expandable playlist is saved before the screen goes away, unless the manager is
        // saving or expanding it.
        if (playlistExpandable && !Radio123620_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancelling the sync task before unbinding keeps it from using the cache service after
        // the unbind.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and nulled, so onStart's null checks register fresh ones.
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

        // Removes queued progress ticks from both views that may have posted them, ending the loop
        // while stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Nulls the cached title and seek bar, so they are looked up again after restart and
        // updatePlaybackUi resets the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // A swatch color of -1 leaves the control bar background unchanged; the control colors are
        // updated either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Adjust the color of the controls
        applyColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that onCreate's findViewById calls rely on.
        setContentView(
                R.layout.audio_main);
    }
}
