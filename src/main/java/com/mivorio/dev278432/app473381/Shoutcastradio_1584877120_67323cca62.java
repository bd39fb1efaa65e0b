/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for per-track downloads. The playlist is either built
 * straight from resource arrays in onCreate or requested from the playlist manager service, whose
 * LOAD, EXPAND and SAVE results come back as local broadcasts to PlaylistManagerReceiver; that
 * receiver swaps in the new playlist, reconciles it with the service's copy through syncPlaylists,
 * and rebuilds the adapter. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps, so the two methods must stay paired. Playback state reaches
 * the screen through AudioServiceReceiver and a self-reposting one-second progressUpdater.
 * Per-track actions such as track info dialogs, cache downloads, sharing and setting sounds go
 * through a context menu whose group ids double as permission request codes.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity passes itself to the PlaylistAdapter three times, as context, track click listener
 * and context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu; control buttons arrive in onClick.
 */
public class Shoutcastradio_1584877120_67323cca62 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Both are created in onCreate. The layout manager is what saveScrollState and restoreScroll
     * read and move, so the list position survives adapter rebuilds and activity restarts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily in several places; onStop sets trackTitleView and seekBar
     * back to null, so the next update looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private Playlist playlist;

    /**
     * bindRequested is set before bindService returns and serviceBound only once
     * onServiceConnected runs, so together they stop onStart and playTrack from binding twice
     * while a connection is pending; onStop clears both after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Set when the track resource arrays describe a playlist the manager has to expand. It decides
     * whether onStop saves the playlist, whether onRestart reloads it, and whether onCreate loads
     * through the manager or builds the list locally.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once the
     * service connection or setupAdapter has acted on it, so playback starts from track 0 at most
     * once per launch.
     */
    private boolean autoPlayOnStart;

    /**
     * Flipped on each blink tick so the time label alternates between visible and invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * refreshMenuItem stays null until onCreateOptionsMenu finds the refresh item.
     * progressWhenReady records a refresh animation asked for before that item existed, and
     * needRefreshAction decides whether the item is kept in the menu at all; both are saved in the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick shows or hides the time label and flips the flag. Every place that stops the
        // timer also sets the label back to VISIBLE, so a stop that lands on an invisible tick
        // cannot leave the time hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Created when the activity is constructed, so it posts to the main thread; track info
     * listeners use it to touch dialogs and views from their callbacks.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, restored into the
     * title in onCreate, and compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Hold the context menu group and the row index while a permission dialog, a permission
     * request or the system write-settings screen is pending; -1 in either means nothing is
     * pending. Every result or cancel path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;

    /**
     * Stores the first fully visible row and the playlist state before the activity leaves the
     * foreground, so restoreScroll can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the service position and shows it in the seek bar and time label, then reposts itself
     * after 1000 ms as long as the service reports playing. The loop therefore ends by itself when
     * playback stops, and onStop removes any pending post from both views because it may have been
     * posted on either one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the label then reads
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar the time label alone is updated, and the next run is
                    // posted on the label instead of the bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // If we're already bound to the service or have requested a bind,
        // don't bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the start action and player type 3, the same value this
            // activity writes into audioService.playerType before every playback request.
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound is only set inside onServiceConnected, so this binds again on each
        // start until that connection has been made.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receives the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver branches on these five actions.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The five playlist manager results handled by PlaylistManagerReceiver; the LOADED,
            // NOT_LOADED, EXPANDED and ERROR actions each have a branch there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is kept across onStop and only cleared in onDestroy, so on a restart this
        // refreshes the controls from the previous service reference before the new connection
        // arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved on the way out, except while the manager reports that it
        // is saving or expanding.
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1584877120_67323cca62_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets the task's loop see isCancelled and stop early; the field is cleared
        // so a stale task is not reused.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets bindRequested, otherwise the next onStart would believe a bind was
        // still pending and skip it.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may have been posted on either view, so it is removed from both before
        // the references are dropped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next title or seek update look the views up again; clearing
        // trackTitleView also makes updateNowPlaying pull the title from the service on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // The blink is stopped and the label forced visible, since a stop on an invisible tick
        // would otherwise leave the time hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled and the item being looked up dropped, so no
        // listener result can reach the activity after destroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Configures and shows the right set of now playing controls. */
    private void updateNowPlaying() {
        // Nothing happens until the service's playlist matches this one. The title is fetched only
        // when trackTitleView is null, which is after onStop or playTrack. removeCallbacks before
        // postDelayed keeps at most one pending progressUpdater on the label.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered in progressWhenReady and
        // onCreateOptionsMenu starts the animation once the item is found.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the flag as well, so a menu built later does not restart an animation that has
        // already been stopped.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1584877120_67323cca62_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the fixed "Radio" label and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * maxAgeMilliSecs is passed to the playlist manager with the load request. onCreate passes 0
     * while track info is pending or shown, and DateUtils.DAY_IN_MILLIS (24 hours) otherwise.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // Sends LOAD to the playlist manager with the shared playlist file name and the given max
        // age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
        // PlaylistManagerReceiver, and NOT_LOADED leads to refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.LOAD", null, Shoutcastradio_1584877120_67323cca62.this, Shoutcastradio_1584877120_67323cca62_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584877120_67323cca62_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Builds a named playlist shell with the current shuffle mode, repeat forced to OFF and
        // this class as owner, stores it in the manager's static hand-off slot, and only then
        // sends EXPAND with the four resource array ids. The manager is asked to save after
        // expanding, and its PLAYLIST_EXPANDED broadcast is what stops the refresh animation.
        Intent expansionIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1584877120_67323cca62_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Shoutcastradio_1584877120_67323cca62/radio_playlist_58";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1584877120_67323cca62_PlaylistManager.setLoadedPlaylist(expander.build());
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1584877120_67323cca62_track_files);
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1584877120_67323cca62_track_titles);
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1584877120_67323cca62_track_descriptions);
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1584877120_67323cca62_track_types);
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584877120_67323cca62_playlist.json");
        expansionIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expansionIntent);
        // The animation starts after the request; if the menu is not built yet,
        // startRefreshAnimation defers it through progressWhenReady.
        startRefreshAnimation();
    }

    private void setupAdapter() {
        // The adapter is created once with this activity as its three listeners; later calls only
        // swap in the new playlist, so row views and listeners are kept across reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1584877120_67323cca62));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // autoPlayTrack wins over autoPlayOnStart. Playback starts only if the service is stopped,
        // or paused on a different list. For example autoPlayTrack 2 with the service paused on
        // this same list plays nothing, yet the index is still reset to -1 so it never fires
        // later. Without a service nothing is consumed and onServiceConnected handles the request
        // instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * -1 means no track was requested; onCreate reads the AutoPlayTrack extra only when there is
     * no saved state, so a rotation does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * A private preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order is this playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = null;
        if (playlistShuffleMode == null) {
            if (playlist != null) {
                playlistShuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    playlistShuffleMode = audioService.getShuffleMode();
                }
                else {
                    playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistShuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Both the local and the service playlist get the mode; after onServiceConnected these can
        // be the same object. commit writes synchronously, and a null or empty message, as the
        // options menu passes, shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through its setter and the local playlist through its field; when
        // there is no playlist only the service and the stored preference change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder exposes the service through serviceRef, whose get() may return null, which is
        // why later steps check audioService again. updateNowPlaying runs first, and the blink
        // starts when the service is paused on this playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance so both share one current index and state, and the
            // adapter is pointed at it. If the service list is null or empty, this playlist is
            // handed to the service. A different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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

                // Computed after the reconciliation above. Example: service stopped gives true;
                // service paused on another list gives true; paused on this list gives false, so
                // the user's paused position is kept. Both autoplay requests are cleared whether
                // or not playback started.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Checks every playlist item against the cache service in the background and returns a Boolean
     * telling onPostExecute whether to redraw the list. The activity field must be set before
     * execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1584877120_67323cca62 activity;

        @Override
        protected final Object doInBackground(Object[] ignored) {
            boolean cacheChanged = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used in place of
                    // its current item, so isCurrent below compares against that value rather than
                    // against a track from a different list.
                    AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked on each item so cancel(true) from onStop ends the loop between
                        // items.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cache record flagged as cached whose file is missing, or whose
                                // file name is null or empty, has its flag cleared. A record in
                                // state DOWNLOADED but not flagged is flagged when the file exists
                                // and reset to NONE when it does not; either outcome counts as a
                                // change.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only on Wi-Fi and only when
                                // downloadable and not a live stream. PLAYING or STREAMING records
                                // are set to STOPPED unless they are the service's current item on
                                // this same list.
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Runs whether or not the item is downloaded. The service's current
                            // item is marked STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused; a stopped service leaves the
                            // record unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-existence checks run; no playback
                    // states are written and no queued downloads start.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object cacheChangesObj) {
            // The background result is always a Boolean; the adapter is redrawn only when
            // something changed and the task was not cancelled in the meantime.
            boolean cacheChanges = ((Boolean)cacheChangesObj).booleanValue();
            if (!isCancelled() && cacheChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On each connect the service is pointed at the shared cache file first, and this
            // activity's own cache file name is then passed to requestLoadAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Shoutcastradio_1584877120_67323cca62_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so the next onStart binds again.
            cacheServiceBound = false;
            audioHolder = null;
        }
    };

    private void savePlaylist() {
        // The current playlist is placed in the manager's static hand-off slot before SAVE is
        // sent, and the save writes the same playlist file that LOAD reads.
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.action.SAVE", null, Shoutcastradio_1584877120_67323cca62.this, Shoutcastradio_1584877120_67323cca62_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1584877120_67323cca62_playlist.json");
        Shoutcastradio_1584877120_67323cca62_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Plays the track at the given index with the current playlist and audio service.
     * Nothing is done if the adapter has no item there or there is no audio service.
     */
    private void playTrack(int index) {
        // The local cursor moves even when nothing is then played. The item is fetched from the
        // adapter, and recyclerView must already exist here.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem sound = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // The service is given this playlist, player type 3 and autoplay off before the play
        // intent with the index is started. trackTitleView is cleared so updateNowPlaying pulls
        // the new title, and when not yet bound the same intent is used to bind.
        if (sound != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            notificationIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(notificationIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(notificationIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True only when the service exists, a playlist is loaded, and the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean consume = false;
        switch (mi.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;

            case R.id.share: {
                // Built in this order: the listening_to text with the service's now-playing title,
                // unless it is empty or equals no_track; then a space and the URI when the current
                // item is remote. Example: title Song A and a remote item give the formatted
                // title, a space and the URI. Without an active service the playlist's current
                // item goes through describeTrack, and an empty result falls back to the app name.
                String textToShare = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText(); // Now playing title
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToShare = describeTrack(audioItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                consume = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before refreshing so the adapter rebuilt on
                // PLAYLIST_EXPANDED scrolls back to it through setupAdapter.
                saveScrollState();
                refreshPlaylist();
                consume = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1584877120_67323cca62");
                break;
        }

        return consume || super.onOptionsItemSelected(mi);
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // Written to the activity's own preferences under listIndex; the player state name and
            // current index are stored only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list. 0 is
            // stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScroll() {
        // A missing listIndex gives 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play hands the current playlist to the service and sends the current index, or 0 without
        // a playlist. Prev and next go to the service only when it plays this list; otherwise they
        // just move the local cursor and redraw the rows, or toast when there is no playlist.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584877120_67323cca62");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; the toast names the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. With no playlist the current mode
                // is taken as OFF, so the first tap sets ONE_TRACK on the service and in
                // preferences only.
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int clickedIndex) {
        // Negative indices, such as a row without a position, are ignored.
        if (clickedIndex < 0) {
            return;
        }
        playTrack(clickedIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584877120_67323cca62");
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int contextIndex) {
        // Each menu item's id is the row index and its group the action, which is how
        // onContextItemSelected gets both back. Ringtone, notification and alarm entries appear
        // only when their flags are on, and the ringtone entry also needs telephony; the share
        // flag starts true.
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem audioItem = playlist.getItem(contextIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(AUDIO_CONTEXT_GROUP_TRACK_INFO, contextIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, contextIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION, contextIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_ALARM, contextIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_SHARE, contextIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Downloadable, non-live items get delete when the cache service reports them cached,
            // otherwise download; without a bound cache service download is offered.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(AUDIO_CONTEXT_GROUP_DELETE, contextIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(AUDIO_CONTEXT_GROUP_QUEUE, contextIndex, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime write-settings check exists, so the result is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void setSoundWithPermission(int requestType, int itemIndex) {
        // The pending fields are set first because the dialog, the permission request and
        // onRequestPermissionsResult all read them later. The request code is the context group
        // (1, 2 or 3), which onRequestPermissionsResult switches on. When the permission is
        // already granted the sound is applied right away and the pending fields cleared.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds the group passed in, so the
                                // request code matches the case that onRequestPermissionsResult
                                // handles.
                                ActivityCompat.requestPermissions(Shoutcastradio_1584877120_67323cca62.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            switch (requestType) {
            case AUDIO_CONTEXT_GROUP_RINGTONE:
                setAsSoundFile(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case AUDIO_CONTEXT_GROUP_NOTIFICATION:
                setAsSoundFile(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case AUDIO_CONTEXT_GROUP_ALARM:
                setAsSoundFile(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(int requestType, int itemIndex) {
        // Opens the system write-settings screen for this package with request code 50;
        // onActivityResult checks canWriteSettings again and continues into setSoundWithPermission
        // with the pending values.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one click handler, which tells them apart by the which argument; back
        // or outside taps go to the cancel handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickHandler);
        builder.setNegativeButton(android.R.string.cancel, clickHandler);
        builder.setOnCancelListener(cancelHandler);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setAsSoundFile(int clickedIndex, int soundType) {
        // Checked in order: external storage mounted, playlist present, index valid and item
        // present; each failure shows its own toast. Live streams are refused for every sound
        // type, and ringtones also need telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(clickedIndex)) {
                    audioItem = playlist.getItem(clickedIndex);
                }
                if (audioItem != null) {
                    boolean allowed = true;
                    if (audioItem.type.isLiveStream()) {
                        allowed = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        allowed = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (allowed) {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its results come back as local broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String soundTypeName(int soundType) {
        // Only the ringtone, notification and alarm types map to names; any other value throws
        // IllegalArgumentException.
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    private String describeTrack(AudioItem audioItem) {
        // Example: title T, album A, no artist and year 1999 give T (A, 1999), and a remote item
        // adds a space and its URI. An empty title uses the URI alone, and with neither the text
        // is empty. The result is always wrapped in the listening_to string.
        String itemDescription = "";
        if (audioItem != null) {
            itemDescription = audioItem.title;
            if (itemDescription != null && itemDescription.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemDescription += " (";
                    if (hasAlbum) {
                        itemDescription += album;
                        if (hasArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemDescription += artist;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += audioItem.uri;
                }
            }
            else {
                itemDescription = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // The item id carries the row index from onCreateItemContextMenu; -1 marks items not
        // created there, which go to the superclass.
        int contextIndex = mi.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(mi);
        }
        switch (mi.getGroupId()) {
            case AUDIO_CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackItem to start the lookup.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_PLAY:
            case AUDIO_CONTEXT_GROUP_PLAY_QUEUE: {
                playTrack(contextIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584877120_67323cca62");
                break;
            }
            case AUDIO_CONTEXT_GROUP_PAUSE: {
                if (audioService != null) {
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is the current index; other rows are ignored.
                    if (playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(contextIndex)))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_STOP: {
                if (audioService != null) {
                    if (playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(contextIndex)))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_REMOVE_CACHE: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is stopped before its cache progress is reset to 0; other
                    // rows only get the reset, and only when the cache service is bound. The list
                    // is redrawn only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(contextIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(contextIndex), 0);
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
            }
            case AUDIO_CONTEXT_GROUP_UNQUEUE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // With the cache service bound the call is direct; otherwise a DELETE
                            // intent with the item URI is sent to start the service.
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_QUEUE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    // The same downloadable, non-live check as in the menu builder is repeated;
                    // the unbound path sends a DOWNLOAD intent with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_PLAY_UNCACHED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play intent carries the index, player type 3, playlist id,
                            // manager preference prefix, title when present, and a PendingIntent
                            // that reloads the playlist file. Each PendingIntent takes its own
                            // RequestCodes.next() code, so the two do not match each other. The
                            // download is started with the play intent to fire on completion,
                            // directly or through a DOWNLOAD intent with autoplay on.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", contextIndex);
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1584877120_67323cca62_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                            }
                            Intent playlistIntent = Shoutcastradio_1584877120_67323cca62_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1584877120_67323cca62_playlist.json");
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (serviceIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, serviceIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", serviceIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1584877120_67323cca62");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            default:
                // Sound groups check their enabled flag; without write-settings access the
                // settings flow runs first and onActivityResult then continues into
                // setSoundWithPermission.
                switch (mi.getGroupId()) {
                    case AUDIO_CONTEXT_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(AUDIO_CONTEXT_GROUP_RINGTONE, contextIndex);
                            }
                            else {
                                requestWriteSettings(AUDIO_CONTEXT_GROUP_RINGTONE, contextIndex);
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_GROUP_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(AUDIO_CONTEXT_GROUP_NOTIFICATION, contextIndex);
                            }
                            else {
                                requestWriteSettings(AUDIO_CONTEXT_GROUP_NOTIFICATION, contextIndex);
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_GROUP_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(AUDIO_CONTEXT_GROUP_ALARM, contextIndex);
                            }
                            else {
                                requestWriteSettings(AUDIO_CONTEXT_GROUP_ALARM, contextIndex);
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_GROUP_SHARE:
                        if (shareEnabled) {
                            AudioItem audioItem;
                            if (playlist != null) {
                                audioItem = playlist.getItem(contextIndex);
                                if (audioItem != null) {
                                    // Same text as the toolbar share for a non-playing track; an
                                    // empty result falls back to the app name.
                                    String shareText = describeTrack(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(shareIntent);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(mi);
                }
        }
        return true;
    }

    /**
     * These values serve both as context menu group ids and as permission request codes; 50, used
     * for the write-settings screen, is not among them.
     */
    private static final int
        AUDIO_CONTEXT_GROUP_RINGTONE = 1,
        AUDIO_CONTEXT_GROUP_NOTIFICATION = 2,
        AUDIO_CONTEXT_GROUP_ALARM = 3,
        AUDIO_CONTEXT_GROUP_SHARE = 4,
        AUDIO_CONTEXT_GROUP_TRACK_INFO = 6,
        AUDIO_CONTEXT_GROUP_PLAY_UNCACHED = 11,
        AUDIO_CONTEXT_GROUP_QUEUE = 12,
        AUDIO_CONTEXT_GROUP_UNQUEUE = 13,
        AUDIO_CONTEXT_GROUP_PLAY = 14,
        AUDIO_CONTEXT_GROUP_PLAY_QUEUE = 15,
        AUDIO_CONTEXT_GROUP_PAUSE = 16,
        AUDIO_CONTEXT_GROUP_STOP = 17,
        AUDIO_CONTEXT_GROUP_REMOVE_CACHE = 18,
        AUDIO_CONTEXT_GROUP_DELETE = 19;

    /**
     * Only share starts enabled, so the ringtone, notification and alarm entries are not added to
     * the menu unless these fields change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        final String mShellName = "material";
        return parentChecker.isReachable(this, mShellName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String parentClassNamesArray[] = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    private static boolean firstRun = true;
    private AudioHolder audioHolder;

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            this.toolbarColor = darkColor;
            LinearLayout audioControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(lightColor);
    }

    private int toolbarColor;
    private int tintColor = 0xdfffffff, dimTintColor = 0xdfffffff;

    private void applyToolbarColor(int color) {
        // For -1 the toolbar theme's primary color is used when the theme attribute resolves;
        // otherwise the current tint is kept. The play, pause and stop icons, the title and the
        // time label all get the same tint.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = color;
            }
        }
        else {
            this.tintColor = color;
        }
        this.dimTintColor = this.tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.tintColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 until onCreate looks up the app name resource; the share fallbacks read it.
     */
    int appNameId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // localBroadcastManager must be set before onStart registers receivers, so it is created
        // at the top.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584877120_67323cca62_activity_title);

        // The stub is inflated with the radio controls layout; with the inflated id set to NO_ID
        // the inflated root keeps its own id. The play, pause and stop buttons are looked up only
        // after this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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

        // Used without a null check, so the layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean waitingForGetTrackInfo = false;

        // Restores the dialog fields, status text and refresh flags written by
        // onSaveInstanceState; a saved gettingTrackItem marks a track info lookup that was still
        // running.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                waitingForGetTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            boolean isFromNotification = false;
            Intent intent = this.getIntent();
            if (intent != null) {
                // Example: a fresh launch with AutoPlayTrack 3 and no fromNotification extra gives
                // autoPlayTrack 3 and autoPlayOnStart true. After rotation both are off, and a
                // notification launch never autoplays from track 0.
                autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                isFromNotification = intent.getBooleanExtra("fromNotification", false);
            }
            autoPlayOnStart = savedInstanceState == null && !isFromNotification;
        }

        // When the manager is idle, an expandable playlist is loaded through it, with max age 0
        // while track info is pending or shown so the load is not skipped; otherwise the playlist
        // is built straight from the resource arrays and the adapter set up here. While the
        // manager is busy its broadcast delivers the list later, and the animation starts if it is
        // expanding.
        boolean managerRunning = Shoutcastradio_1584877120_67323cca62_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584877120_67323cca62_track_types, R.array.Shoutcastradio_1584877120_67323cca62_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = waitingForGetTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1584877120_67323cca62/radio_playlist_58";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1584877120_67323cca62_track_files, R.array.Shoutcastradio_1584877120_67323cca62_track_titles, R.array.Shoutcastradio_1584877120_67323cca62_track_descriptions, R.array.Shoutcastradio_1584877120_67323cca62_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1584877120_67323cca62_track_types, R.array.Shoutcastradio_1584877120_67323cca62_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Shoutcastradio_1584877120_67323cca62_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Applies the theme's tint once at startup; onToolbarSwatchReady may call it again with a
        // light color.
        applyToolbarColor(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context group that setSoundWithPermission passed. The index
        // comes from pendingItemIndex, and both pending fields are cleared afterwards whatever the
        // outcome.
        switch (requestCode) {
            case AUDIO_CONTEXT_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFile(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case AUDIO_CONTEXT_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFile(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case AUDIO_CONTEXT_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFile(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen. When access is now granted and a request
        // is pending, the storage permission step follows; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInActionBar the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareInActionBar) {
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

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts here; otherwise refreshMenuItem is cleared so later animation
        // calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's stored status decides: EXPANDED expands again,
        // SAVED loads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Shoutcastradio_1584877120_67323cca62_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys match those read in onCreate. The dialog's scroll offset is saved only while it
        // is showing and its view exists; otherwise the last stored trackInfoScrollY is kept.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * The values shown in the track info dialog; they are saved and restored with the instance
     * state so the dialog survives rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time the progress dialog is shown, so every showing starts a new lookup for
        // gettingTrackItem.
        if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                boolean isStreamItem = audioItem.type.isLiveStream();
                // Live streams use StreamInfoTask unless the URL equals lastBad7Html, in which
                // case the dialog gets empty info at once. Its listener goes through
                // showTrackInfo, which handles the empty case.
                if (isStreamItem) {
                    boolean needRequest = differsFromLastBad(audioItem.uri);
                    if (needRequest) {
                        this.gettingTrackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    } else {
                        this.showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackItem = audioItem;
                    boolean isAsset = false;
                    // The listener clears the task fields immediately and posts the dialog changes
                    // to the handler. A null result shows the not-available toast instead of the
                    // dialog.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 urlInfo) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        if (urlInfo != null) {
                                            trackInfoAlbum = urlInfo.album;
                                            trackInfoArtist = urlInfo.artist;
                                            trackInfoTitle = audioItem.title;
                                            trackInfoYear = urlInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                        else {
                                            Toast.makeText(Shoutcastradio_1584877120_67323cca62.this, getString(R.string.track_info_not_available, getString(R.string.unknown_error)), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        isAsset = true;
                    }
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor descriptor = null;
                        // Asset names are relative to the playlist folder when one is set, so a
                        // folder radio and URI a.mp3 open radio/a.mp3. If openFd fails the task is
                        // dropped, the progress dialog removed through the handler, and the method
                        // returns before executing.
                        String fileName = audioItem.uri;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            descriptor = getAssets().openFd(fileName);
                        }
                        catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Shoutcastradio_1584877120_67323cca62.this, getString(R.string.track_info_not_available, getString(R.string.unknown_error)), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { descriptor });
                    }
                    else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // Without an item there is nothing to look up, so the progress dialog is removed
                // and the not-available toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Shoutcastradio_1584877120_67323cca62.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Shoutcastradio_1584877120_67323cca62.this, getString(R.string.track_info_not_available, getString(R.string.unknown_error)), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        else if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each section's heading, divider and text show only when its field is non-empty and
            // are hidden otherwise; an empty title falls back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // before layout the offset could not be reached.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Non-null while a lookup is pending; it is saved with the instance state, and its presence on
     * restore makes onCreate load the playlist with max age 0.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * A single Toast is reused, so quick repeated taps replace the shown text instead of queueing
     * toasts.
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

    private void updatePlayControls(boolean isPlaying) {

        // Pause shows only when playing and the service plays this list; in every other case play
        // shows. For example, playing another list still shows play here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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

    /**
     * Returns whether the given stream URL differs from the one stored in lastBad7Html.
     * @param url stream URL to check
     * @return true if the URL is not null and not equal to lastBad7Html
     */
    private boolean differsFromLastBad(String url) {
        boolean differs;
        if (url != null && !url.equals(lastBad7Html)) {
            differs = true;
        } else {
            differs = false;
        }
        return differs;
    }

    private void setTimeText(String text) {
        // The label is looked up lazily, and a layout without it leaves the call doing nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Restored from the saved state and compared with stream URLs in differsFromLastBad; volatile
     * makes writes visible across threads.
     */
    volatile String lastBad7Html;

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The task fields are cleared before posting, and everything that touches dialogs runs
        // inside the posted runnable.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // trackInfo is compared by reference with TrackInfo2.empty(). Real info
                    // appends the song title after two line breaks and builds the
                    // trackInfoShoutcast text: offline when status is 0, online otherwise, then
                    // current and unique listeners, peak, max and bitrate, one per line. Artist,
                    // album and year are blanked so those sections hide, and the scroll resets to
                    // the top.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private Toast toast;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both replace the playlist with the manager's hand-off copy,
            // keeping the shuffle mode read before the swap and resetting repeat to OFF.
            // playingThisPlaylist is true when the service has no list or the same one, and is
            // worked out against the old playlist before the swap.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1584877120_67323cca62_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylists(playlist);

                    setupAdapter();
                    // Only the LOADED branch saves, since EXPAND was sent with
                    // save-after-expanding set.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        // playingThisPlaylist can only be true when audioService is non-null, so
                        // no further check is needed here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1584877120_67323cca62_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylists(playlist);

                    setupAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1584877120_67323cca62.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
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

    private void syncPlaylists(Playlist newPlaylist) {
        // Callers have already stored the new list in playlist, so matches compares the service
        // list with that new list. A different, non-same list makes the method return without
        // touching the service. Otherwise the current index is recovered: the service list's index
        // if it still points at the service's current item, else a search of the new list by item,
        // then by URI. Example: the service plays the URI of row 4 after a reload, so row 4
        // becomes current.
        Playlist currentServicePlaylist = null;
        if (audioService != null && newPlaylist != null) {
            currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                boolean identical = currentServicePlaylist.matches(playlist);
                if (!identical) {
                    boolean sameContent = currentServicePlaylist.isSameAs(newPlaylist);
                    if (!sameContent) {
                        return;
                    }
                    int currentIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, and the service then holds the
                // new list with player type 3.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts while another playlist is active in the service
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlaybackState constant. After any
                // handled state the list is redrawn so rows can show the new state.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                case Playing: {
                    updateNowPlaying();
                    updatePlayControls(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Stopped resets the bar and time, shows play, stops the blink, and blanks the
                // title unless statusText already holds the no-track text.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Paused: {
                    updatePlayControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                // Preparing shows the service's now-playing text and the pause button before audio
                // starts, and resets the position to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text is blanked unless the
                // title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title and becomes statusText, so it is
                // saved across rotation.
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean shareInActionBar = true;

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so the saved state and the
        // no_track comparisons still see the last title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
