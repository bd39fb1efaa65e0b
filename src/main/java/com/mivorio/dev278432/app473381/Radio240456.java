/*
 * Runs a radio playlist screen. It shows the playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and mirrors the service's state through
 * local broadcasts. The playlist is either built in place from resource arrays or loaded, expanded
 * and saved by Radio240456_PlaylistManager. The manager receives and returns the Playlist object
 * through its static current-playlist slot and answers with broadcasts. onStart binds AudioService
 * and AudioCacheService and registers three receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The shared playlist field is compared with the service's
 * playlist through isPlaybackActive to decide whether service events belong to this screen.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshAdapter creates PlaylistAdapter with this activity in both roles.
 */
public class Radio240456 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is sent as MAX_AGE_MILLISECS
     * with the playlist LOAD request from onRestart, and from onCreate unless a track info dialog
     * is being restored.
     */
    private static final int AVAILABILITY_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to recognise the
     * return from requestWriteSettingsAccess.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These values serve as context-menu group ids, while each added menu item's id is the row
     * position. MENU_RINGTONE, MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND are also used as
     * runtime-permission request codes, so onRequestPermissionsResult can tell which sound type
     * was asked for.
     */
    private final static int MENU_RINGTONE = 1;
    private final static int MENU_NOTIFICATION_SOUND = 2;
    private final static int MENU_ALARM_SOUND = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the track info, sound, share, delete and stream groups.
     * The remaining groups here are handled by onContextItemSelected whenever a menu item carries
     * them.
     */
    private final static int MENU_DOWNLOAD = 11;
    private final static int MENU_STREAM = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_PLAY_ONLINE = 14;
    private final static int MENU_PLAY_OFFLINE = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET = 18;
    private final static int MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog starts the lookup whose result later opens the info dialog.
     */
    private final static int DLG_TRACK_INFO = 2;
    private final static int DLG_GETTING_TRACK_INFO = 3;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;

    /**
     * -1 means the app name id has not been looked up yet. onCreate fills it once, and both share
     * actions use it for their fallback text.
     */
    int appNameId = -1;

    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the spinner when it sees the flag. It is saved in instance state
     * under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Set only while the refresh item is in the menu and null otherwise, which makes
     * startRefreshAnimation fall back to the flag above.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. Broadcast handlers replace it with the manager's result.
     * onServiceConnected swaps it for the service's own instance when isSameAs reports both equal,
     * so the adapter and the service then share one object.
     */
    private Playlist playlist;

    /**
     * Set when the cache service connects; cacheBound tracks the binding, which onStop releases.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after onStop
     * unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;

    /**
     * autoPlayPending asks for track 0 to start, and autoPlayTrack (-1 for none) asks for a
     * specific index from the launching intent. Whichever of onServiceConnected and refreshAdapter
     * first has both a playlist and the service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes from Radio240456_PlaylistManager through load, expand and save,
     * rather than being built directly from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved in
     * instance state.
     */
    private boolean refreshNeeded;
    /**
     * Fixed switches for the context menu and the toolbar share action; with these values only the
     * share entries appear.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Remember which sound type (a MENU_ id) and which row wait for a permission or for the
     * write-settings screen. -1 means nothing is pending, and each outcome path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;

    /**
     * Rotation at creation time, taken from the default display.
     */
    private int displayRotation = -1;

    /**
     * State of the track info dialogs. It is saved in onSaveInstanceState and read back in
     * onCreate, so an open dialog survives recreation. A non-null pendingItem means a lookup for
     * that item is under way.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream's uri by hasNewHtml; a live stream whose uri equals this value gets
     * no metadata lookup. Being volatile, writes to it are visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDialog;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved with instance state,
     * reapplied after the description is set, and reset to 0 for each new result.
     */
    int infoScrollY;
    private View infoView;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * Control buttons, looked up lazily by onCreate and updateControls; any may be null if the
     * inflated layout lacks it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast; each call replaces its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. Broadcast handlers compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The receivers are registered in onStart only when null, and unregistered and nulled in
     * onStop, so null means not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * swatchColor is the toolbar swatch background applied to the controls. toolbarColor tints the
     * control icons and texts, and applyToolbarColors derives toolbarTint from it.
     */
    private int swatchColor;
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;

    /**
     * bindRequested keeps onStart from calling bindService again while a bind is still pending,
     * and serviceBound turns true only once the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Callbacks for the AudioService binding started in onStart or playTrack. On connection they
     * reconcile this screen's playlist with the service's and run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() can yield null, so the
            // steps below test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist gets the blinking time display, matching the
            // Paused broadcast handling.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // There are three cases. If the service has no playlist or an empty one, it takes ours
            // without auto-play. If isSameAs reports its playlist equal to ours, this screen
            // adopts the service's instance and points the adapter at it, so index and state live
            // in one object. If it holds a different playlist, that playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the intent wins over the default first-track
                // auto-play. Both flags are cleared so the request runs only once. As in the list
                // refresh, auto-play starts only if the service is stopped, or paused on a
                // different playlist.
                boolean playSelected = audioService.isStopped()
                        || audioService.isPaused() && !isPlaybackActive();
                // Example: launched with AutoPlayTrack 2 while the service is stopped,
                // playTrack(2) runs and autoPlayPending is cleared as well, so track 0 is not
                // started afterwards.
                if (autoPlayTrack >= 0) {
                    if (playSelected) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (playSelected) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As with the audio connection, the service is taken from the binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            // Both calls run on every connection, including the new binding made by each onStart.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio240456_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible, so a paused track's time
     * flashes. It is started on Paused and stopped on Preparing, Playing and Stopped, and each
     * stop forces the view back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the view and the next one
                // shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays, updating the seek bar when present
     * and the time text. It reposts itself only while isPlaying() is true, so the chain ends by
     * itself on pause or stop; onStop also removes it. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gives "radio_event": "Radio".toLowerCase() is "radio", followed by "_event".
     */
    private static String getEventName() {
        String source = "Radio";
        return (source.toLowerCase() + "_event");
    }

    /**
     * Builds text of the form title (artist, album, year), using only the non-empty parts with
     * commas between them; an item without a title falls back to its uri. Example: title Song, no
     * artist, album B and year 2001 give Song (B, 2001). The result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items carry their uri after the metadata, separated by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sends the current playlist to the manager to be written to Radio240456_playlist.json. The
     * Playlist object goes through the manager's static setCurrentPlaylist slot, so it must be
     * placed there before the service is started. The reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.SAVE", null,
                Radio240456.this, Radio240456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240456_playlist.json");

        Radio240456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. If both the playlist and the service are present, it also runs a pending
     * auto-play; otherwise the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Radio240456.this, this, this, playlist, R.layout.audio_list_row_radio240456);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playSelected = false;

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. Example: if the service is paused on this same playlist, reusedPlaylist is
            // true and nothing starts. The flags are still cleared, so the user's paused track is
            // not restarted later.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean reusedPlaylist = playlist.isSameAs(audioServicePlaylist);

                if (audioService.isStopped()) {
                    playSelected = true;
                }
                else if (audioService.isPaused()) {
                    if (!reusedPlaylist) {
                        playSelected = true;
                    }
                }

                if (playSelected) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean reusedPlaylist = playlist.isSameAs(audioServicePlaylist);

                if (audioService.isStopped()) {
                    playSelected = true;
                }
                else if (audioService.isPaused()) {
                    if (!reusedPlaylist) {
                        playSelected = true;
                    }
                }

                if (playSelected) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Handles the replies of Radio240456_PlaylistManager. Loaded and expanded playlists are taken
     * from the manager's static slot, set to repeat OFF and the current shuffle mode, synced with
     * the service and shown. A failed load triggers an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so this compares the service's playlist
                // with the previous one; a service without a playlist counts as a match.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist compare = audioService.getPlaylist();
                    if (compare == null || compare.isSameAs(playlist)) {
                        playlistMatch = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still holds the previous list, so its shuffle mode carries
                // over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio240456_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced before refreshAdapter, so the adapter already sees the service's
                    // current track and state.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    // The freshly loaded playlist is written back to its file at once.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Same paused-blink rule as in onServiceConnected.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, with two differences. The playlist is not
                // saved here, because the EXPAND request asked the manager to save after
                // expanding. The refresh spinner stops whether or not a playlist arrived.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist compare = audioService.getPlaylist();
                    if (compare == null || compare.isSameAs(playlist)) {
                        playlistMatch = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio240456_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update once the playlist has been saved.
            }
            else if ("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with Enum.valueOf, which throws for names the enum
                // lacks. Only ERROR_EXPANDING is acted on, by stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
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
     * Mirrors AudioService broadcasts in the controls, title and time. Everything is ignored while
     * the service's playlist is not this screen's, so playback started from another screen leaves
     * this one unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // A new track is being prepared: its title is shown, the pause button appears, any
                // blinking ends and the time resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControls(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // The seek bar is looked up here because onStop nulls it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updateControls(false);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is cleared unless it already shows the no_track message.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                // updatePlaybackUi also restarts the once-a-second progress updater.
                case Playing:
                    updatePlaybackUi();
                    updateControls(true);

                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Paused shows the play button and starts the time blinking until the next state
                // change.
                case Paused:
                    updateControls(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows so their playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Both branches format it the same
                // way; the first also moves the seek bar.
                int currentPosition;

                if (seekBar != null) {
                    currentPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    currentPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // the service is stopped is blanked unless the title already shows no_track,
                // matching the Stopped handling.
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state and text broadcasts.
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line rather than in a toast.
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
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
            }
            else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the service's current track. It returns whether any record changed,
     * and onPostExecute redraws the list only then. All shared state is reached through the
     * activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio240456 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are started only when NetworkState reports being online.
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    // isCurrentItem is acted on below only together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop also tests isCancelled, so cancel(true) from onStop stops it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // Items flagged as downloaded lose the flag when the file is
                                // missing.
                                if (cacheItem.cached) {
                                    boolean isAvailable = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!isAvailable) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Example: state DOWNLOADED with the cached flag off. If the
                                    // file exists the flag is set; otherwise the state drops to
                                    // NONE. Either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = activity.isCachedFileAvailable(cacheItem.fileName);

                                        if (isAvailable) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED, downloadable, non-live item starts downloading when
                                // online. In every other case, an item still marked PLAYING or
                                // STREAMING that is not the service's current track goes back to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets a state mirroring the service:
                            // STREAMING when playing a stream, PLAYING when playing otherwise,
                            // PAUSED when paused. Any other service state skips the item without
                            // marking a change. This check runs for every item, downloaded or not.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; no downloads start and
                    // no playback states change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isAvailable = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!isAvailable) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = activity.isCachedFileAvailable(cacheItem.fileName);

                                        if (isAvailable) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread, so the adapter can be notified here; a cancelled task
            // leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240456_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Called by the base class when ads load late; the content ad goes into contentAdLayout, the
     * same slot onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * -1 means no swatch colour; any other value fills the music controls container. The text
     * colour is always passed on, -1 included, so the theme fallback in applyToolbarColors can
     * apply.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    /**
     * Picks the colour for the control icons and texts. -1 asks for the toolbar theme's primary
     * colour, and any other value is used as given. With -1 and no toolbar_theme attribute,
     * toolbarColor keeps its previous value. toolbarTint is derived from toolbarColor through the
     * theme's secondary colour, while the views below all get toolbarColor.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                titleTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                toolbarColor = titleTextColor;
            }
        }
        else {
            toolbarColor = titleTextColor;
        }
        toolbarTint = toolbarColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the icon in toolbarColor while keeping its shape.
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Order matters here. Controls are inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any refreshAdapter call. Saved state is
     * restored before deciding whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240456_activity_title);

        // The stub is replaced by radio_controls; with NO_ID as the inflated id, the inflated view
        // keeps the id set in its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);

            View musicView = musicStub.inflate();
            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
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

        // The RecyclerView must exist in audio_main, since several methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfo = false;

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the fields saved by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a lookup was running, which also counts as a track info
            // dialog in progress.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default auto-play is requested only for a fresh start that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the playlist. On a fresh start the flags are still computed, and an
        // expansion in progress shows the spinner.
        if (Radio240456_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio240456_track_types, R.array.Radio240456_track_files);
            }

            if (Radio240456_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240456_track_types, R.array.Radio240456_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // MAX_AGE_MILLISECS is 0 while a track info dialog is shown or being fetched, and
                // one day otherwise.
                long expire = 0;
                if (!showingTrackInfo && !trackInfo) {
                    expire = AVAILABILITY_MILLISECS;
                }

                loadPlaylist(expire);
            }
            else {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown, without the manager or its file.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio240456/radio_playlist_45";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio240456_track_files, R.array.Radio240456_track_titles, R.array.Radio240456_track_descriptions, R.array.Radio240456_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme colours until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity returns, an expandable playlist whose manager status is EXPANDED is
        // expanded again. One whose status is SAVED is reloaded with a one-day maximum age, and
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio240456_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long expire = AVAILABILITY_MILLISECS;
                loadPlaylist(expire);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Each start rebinds the services and registers the receivers that onStop released.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3, and BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, Radio240456.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, because onStop always unbinds it.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Uses the service reference still held from any earlier binding until onServiceConnected
        // replaces it.
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreScrollPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop, except while the manager reports saving or
        // expanding.
        if (playlistExpandable && !Radio240456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling also stops the task's loop between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removes the progress updater chain from whichever view it was posted on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling trackTitleView makes the next updatePlaybackUi write the title again, and
        // nulling seekBar makes the Stopped handler look it up anew.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and references dropped before super.onDestroy. The blink
        // controller is stopped so its runnable no longer touches the time view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup runs, so onCreate reads null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. The result code is not used;
        // canWriteSettings is asked directly. If access was granted and a request is pending, the
        // flow moves on to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPosition != -1) {
                    requestRingtoneAccess(pendingPermissionType, pendingPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the MENU_ id passed by requestRingtoneAccess, so it selects the sound
        // type for the pending row. A result whose first entry is not granted does nothing.
        switch (requestCode) {
        case MENU_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case MENU_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case MENU_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending values are cleared for every request code, including codes handed to super.
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When showShareAction is set, the share item is forced into the toolbar with its own
        // icon; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded. A spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            MenuItem refresh = menu.findItem(R.id.refresh);
            refreshMenuItem = refresh;
            if (progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.share:
            String shareText = "";

            // The service's track is used whenever the service has one, even if it belongs to
            // another playlist, and remote tracks add their uri. Without a service track the
            // playlist's current item is used, and the app name is the last resort.
            if (audioService != null && audioService.hasTrack()) {
                String trackText = audioService.getNowPlayingText();
                if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                String text = getNowPlayingText(playlist.getCurrentItem());
                shareText = text;
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            consumed = true;
            break;

        case R.id.refresh:
            // The position is saved before expanding, so restoreScrollPosition, run when the
            // expanded list arrives, returns to the same row.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio240456");

            consumed = true;
            break;

        // The shuffle items do not set consumed, so super.onOptionsItemSelected also receives them
        // after the mode is changed.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        // Stop goes through the service's stop action intent rather than a direct call.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio240456.this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;

        // The repeat items apply only when a playlist exists; otherwise they fall through to the
        // base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;

        default:
            break;
        }

        if (consumed) {
            return (true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // The info view is inflated on each dialog creation and kept in infoView, which
        // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from. Closing by
        // OK or cancel clears showingTrackInfo, so the dialog is not restored later.
        case DLG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(Radio240456.this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog dlg = new android.support.v7.app.AlertDialog.Builder(Radio240456.this).setTitle(R.string.track_info_dialog_title)
                    .setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    }).create();
            dialog = dlg;
            break;

        // Cancelling the progress dialog stops the lookup and removes the dialog. The next
        // showDialog then builds a fresh one, and onPrepareDialog starts a new lookup.
        case DLG_GETTING_TRACK_INFO:
            ProgressDialog pdlg = new ProgressDialog(Radio240456.this);
            pdlg.setMessage(getString(R.string.getting_track_info));
            pdlg.setIndeterminate(true);
            pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface di) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;

                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = pdlg;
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

        // onPrepareDialog runs before each showing. For the info dialog, each of the artist,
        // album, year, stream and description sections is shown only when its text is non-empty,
        // and a missing title shows the track_has_no_title string.
        switch (id) {
        case DLG_TRACK_INFO:
            if (showingTrackInfo && infoView != null) {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DLG_GETTING_TRACK_INFO:
            // Chooses the lookup by item kind and hands its result to showTrackInfo. Live streams
            // use StreamInfoTask, assets use AssetInfoTask with an opened file descriptor, and
            // anything else uses RemoteInfoTask. Without a pending item, the dialog is removed on
            // a later pass of the message loop.
            final AudioItem info = pendingItem;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    // Live streams are queried for their metadata unless the last lookup failed
                    if (hasNewHtml(info.uri)) {
                        pendingItem = info;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(TrackInfo2 result) {
                                showTrackInfo(info, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        infoTask = task;

                        String mountUri = info.uri;
                        task.execute(mountUri);
                        break;
                    }

                    // A live stream whose uri equals lastBadHtml skips the query and shows the
                    // dialog with empty metadata.
                    showTrackInfo(info, TrackInfo2.empty());
                    break;
                }

                pendingItem = info;
                final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                    @Override
                    public void onResult(TrackInfo2 result) {
                        showTrackInfo(info, result);
                    }
                };

                boolean isAsset = info.isAsset();
                if (isAsset) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try {
                        String filename = info.uri;

                        // A non-empty playlist folder is prefixed to the asset name. Example:
                        // folder radio and uri a.mp3 give radio/a.mp3.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(filename);

                        task.execute(descriptor);
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the dialog still appears with empty
                        // metadata; the call is posted to the handler rather than made from inside
                        // onPrepareDialog.
                        ex.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(info, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    infoTask = task;

                    String fileUri = info.uri;
                    task.execute(fileUri);
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        // For prev and next, the request goes to the service when it plays this playlist.
        // Otherwise only the playlist's current index moves and the list is redrawn; without a
        // playlist a toast reports it.
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Radio240456.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.play) {
                // Play hands the service this playlist and asks it to start at the playlist's
                // current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int plyingIndex = 0;
                    if (playlist != null) {
                        plyingIndex = playlist.getCurrentIndex();
                    }

                    intent = new Intent(audioService.getPlayAction(), null, Radio240456.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", plyingIndex);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio240456");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio240456.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio240456.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getNextAction(), null, Radio240456.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so the next press turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffle, message);
                }
                else {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffle, message);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist, and toasts the new mode.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false, so such a
     * stream shows empty metadata. Example: with lastBadHtml null, any non-null url gives true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && (!url.equals(lastBadHtml));
    }

    /**
     * Applies the repeat mode to the service and to this playlist, stores its name under
     * REPEAT_MODE, and toasts the message when one is given. The playlist receiver resets loaded
     * or expanded playlists to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously on the calling thread, here the main thread.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. The list position lives
     * separately in getPreferences, which is keyed by this activity's class.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE));
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; without one the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated first, so the text is kept for instance state even when no title
        // view exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio240456");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as item id and the action as group id, and
        // onContextItemSelected reads both back. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as reported by hasPhoneService.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Cached items offer deletion, and others get the MENU_STREAM entry labelled as
                // download. The cache check needs the bound cache service, so while it is unbound
                // the download entry is shown.
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 is not a row position from this menu, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(index);
                if (trackInfo != null) {
                    pendingItem = trackInfo;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Setting a sound takes two stages: write-settings access first, then the storage
        // permission in requestRingtoneAccess, which finally calls setAsRingtone.
        case MENU_RINGTONE:
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    requestRingtoneAccess(MENU_RINGTONE, index);
                }
                else {
                    requestWriteSettingsAccess(MENU_RINGTONE, index);
                }
            }
            break;

        case MENU_NOTIFICATION_SOUND:
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    requestRingtoneAccess(MENU_NOTIFICATION_SOUND, index);
                }
                else {
                    requestWriteSettingsAccess(MENU_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case MENU_ALARM_SOUND:
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    requestRingtoneAccess(MENU_ALARM_SOUND, index);
                }
                else {
                    requestWriteSettingsAccess(MENU_ALARM_SOUND, index);
                }
            }
            break;

        case MENU_SHARE:
            if (showShareMenu) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(index);
                    if (trackInfo != null) {
                        String text = getNowPlayingText(trackInfo);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Builds a PLAY request for this row and wraps it in a PendingIntent so playback can start
        // once the download completes. The request carries the playlist id, the manager's action
        // prefix, the title and a nested PendingIntent that reloads Radio240456_playlist.json.
        // Each PendingIntent gets its own RequestCodes.next() code, since PendingIntents differing
        // only in extras count as the same.
        case MENU_DOWNLOAD:
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(index);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackInfo.title;

                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio240456_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio240456_PlaylistManager.createLoadIntent(this, "Radio240456_playlist.json");
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackInfo.uri, false, true, autoPlayIntent);
                        }
                        else {
                            // Without a bound cache service, the same download goes through an
                            // explicit DOWNLOAD intent with AUTOPLAY set to true.
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackInfo.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio240456");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues a plain download without autoplay, either directly or through a DOWNLOAD intent
        // when the cache service is not bound.
        case MENU_STREAM:
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(index);
                if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(trackInfo.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackInfo.uri);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
            break;

        case MENU_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                AudioItem trackInfo = playlist.getItem(index);
                if (trackInfo != null) {
                    cacheService.cancelDownload(trackInfo.uri);
                }
            }
            break;

        case MENU_PLAY_ONLINE:
        case MENU_PLAY_OFFLINE:
            // Both play entries use the same playTrack path.
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio240456");
            break;

        case MENU_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if (isCurrentPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case MENU_STOP:
            if (audioService != null && playlist != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if (isCurrentPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // Resets the row's saved progress to 0, stopping the current track first. Without the
        // cache service a non-current row changes nothing, and the list is redrawn only when
        // something was reset.
        case MENU_RESET:
            if (audioService != null && playlist != null) {
                boolean reset = false;
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                if (isCurrentPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    reset = true;
                }
                else {
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Removes the row's file from the cache, through an explicit DELETE intent when the cache
        // service is not bound.
        case MENU_DELETE:
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(index);
                if (trackInfo != null) {
                    if (cacheService != null) {
                        cacheService.deleteFromCache(trackInfo.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", trackInfo.uri);

                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when nothing was done.
        return true;
    }

    /**
     * Second stage of setting a sound: checks WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or the system request follows, with the MENU_ id as request code and the pending
     * values kept for onRequestPermissionsResult. With it, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestRingtoneAccess(int menuId, int position) {
        pendingPermissionType = menuId;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingPermissionType when OK is
                            // pressed, which is the menuId stored above.
                            int requestCode = pendingPermissionType;
                            ActivityCompat.requestPermissions(Radio240456.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                            break;

                        // Any button other than OK drops the pending request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, proceedListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            return;
        }

        switch (menuId) {
        case MENU_RINGTONE:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case MENU_NOTIFICATION_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case MENU_ALARM_SOUND:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name. Other types throw IllegalArgumentException,
     * and the callers shown pass only the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state, so a read-only mount fails the
     * test.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid row, a non-live item, and
     * telephony for the ringtone type only, with a separate toast for each failure. Notification
     * and alarm sounds need no telephony. The item, playlist folder and type go to
     * SetRingtoneService.
     */
    private void setAsRingtone(final int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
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
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expire) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.LOAD", null,
                Radio240456.this, Radio240456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240456_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", expire);

        startService(intent);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view becomes the refresh progress layout; otherwise
     * progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Clears both the action view and any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Places a new playlist with this screen's name, shuffle mode, repeat OFF and owner class in
     * the manager's static slot. It then sends the four resource array ids and the file name so
     * the manager can fill and save the playlist. The answer arrives as PLAYLIST_EXPANDED, or as
     * ERROR with status ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio240456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio240456_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio240456/radio_playlist_45";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio240456_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240456_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240456_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240456_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240456_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio240456_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void updateControls(boolean playing) {
        // The pause button shows only while the service is playing this playlist; otherwise play
        // shows. Example: if playing is true but the service plays another playlist, play stays
        // visible.
        boolean playbackActive = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the row in the playlist, then starts it through the service's play action, provided
     * the adapter has an item there and the service is known. When the service is not bound, the
     * same intent is used to bind again; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio240456.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);

            startService(intent);

            // Nulled so updatePlaybackUi rewrites the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The central test for whether service events and controls belong to this screen: the service
     * exists and isSameAs reports its playlist equal to this one.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs only when the service plays this playlist. The title is written only when
     * trackTitleView is null, so a title already set by a broadcast stays. While playing, any
     * queued progress updater is removed before one is posted, so only one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
        }
    }

    private boolean canWriteSettings() {
        boolean hasAccess = false;

        // Before API 23 (M), write-settings access is not checked at runtime, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasAccess = Settings.System.canWrite(this);
        }
        else {
            hasAccess = true;
        }

        return (hasAccess);
    }

    /**
     * First stage of setting a sound: records the request, then asks the user to open the system
     * write-settings screen for this package. The return is handled in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAccess(int menuId, int position) {
        pendingPermissionType = menuId;
        pendingPosition = position;

        DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                    startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                    break;

                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, proceedListener, cancelListener);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener proceedListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, proceedListener).setNegativeButton(android.R.string.cancel, proceedListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String text) {
        // A null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, even when that one is
     * different, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // shuffleMode starts null, so the lookup always runs: this playlist's mode first, then the
        // service's, then SEQUENTIAL. Example: with no playlist yet but a bound service, the
        // service's mode is returned.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both shown callers assign playlist before calling, so playlist here is newPlaylist. If
        // the service's playlist matches it, only the playback state is copied. If isSameAs alone
        // holds, the current track's index is carried over as well. Otherwise the method returns
        // and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise that item is searched in the new playlist, first by equality and
                    // then by uri, where -1 means not found. Example: if old index 3 holds another
                    // item and the current track sits at 5 in the new list, 5 is used.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            currentIndex = newPlaylist.indexOf(activeTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the path is empty. Otherwise the service maps the
     * path to a file and the file's existence is checked on disk; CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Takes a lookup result, posts the UI work to the handler created on the activity's thread,
     * and opens the info dialog. The lookup fields are cleared at once, so onSaveInstanceState no
     * longer records a running lookup.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    String titleText = "";

                    // A null result, or one identical to TrackInfo2.empty(), shows only the item
                    // title.
                    if (result != null && result != TrackInfo2.empty()) {
                        TrackInfo2 trackInfo = result;

                        // A non-empty song title from the stream is added under the item title,
                        // after two line separators.
                        String titleEx = trackInfo.getSongTitle();
                        titleText = item.title;
                        if (titleEx.length() > 0) {
                            titleText += System.getProperty("line.separator");
                            titleText += System.getProperty("line.separator");
                            titleText += titleEx;
                        }

                        // Status 0 reads as offline and any other value as online; the listener
                        // counts and the bitrate follow on separate lines.
                        shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText += System.getProperty("line.separator");

                        shoutcastText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastText += System.getProperty("line.separator");

                        shoutcastText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastText += System.getProperty("line.separator");

                        shoutcastText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastText += System.getProperty("line.separator");

                        shoutcastText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        titleText = item.title;
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are blanked, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    infoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }
}
