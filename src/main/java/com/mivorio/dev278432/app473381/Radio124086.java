/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView with play, pause and stop
 * controls, playback goes through a bound AudioService, and downloads go through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded by Radio124086_PlaylistManager from "Radio124086_playlist.json"; a
 * PLAYLIST_NOT_LOADED answer triggers an expand, and the result is read back from the manager's
 * static current playlist. onCreate builds views and starts the playlist, onStart binds both
 * services and registers three local receivers, onServiceConnected reconciles the activity's
 * playlist with the service's and runs any pending auto-play, and onStop saves, unbinds and
 * unregisters. Row context menus lead to ringtone setting through a permission chain, cache
 * operations, and a track-info dialog filled by background tasks.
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
 * Acts as the click listener for its own control buttons and as both the track-click and
 * item-context listener handed to PlaylistAdapter, so row taps and row menus all come back to
 * methods of this activity.
 */
public class Radio124086 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean controlsEnabled = true;

    /**
     * The -1 sentinel means not yet looked up; once resolved it supplies the app name used in the
     * fallback share text.
     */
    int appTitleRes = -1; // resolved in onCreate()
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Held only so onStop can cancel a running cache reconciliation before the services it reads
     * are unbound.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists, so it can be saved
     * as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioHolder cacheStatusUpdater;
    private Playlist playlist;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set to true when the activity is retaining state across a configuration change and reset to
     * false in onPause.
     */
    private boolean configChanging;

    /**
     * Shared between onStart, playTrack and onStop; serviceBound and bindRequested together keep
     * bindService from being issued twice before a connection arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below still guard against
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isStreamingPlayer();
            updatePlaybackUi();
            // If the service is paused on this same playlist, the elapsed time starts blinking at
            // once so the paused state shows after rotation or return.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists: a non-empty service playlist that isSameAs ours
            // replaces our instance so both sides share one current index and state, while a null
            // or empty service playlist receives ours; a different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns a fixed false here, so auto-play on the service
                        // is switched off.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play is allowed only when the service is idle or paused on some other
                // playlist, so a paused session of this same playlist is never restarted from the
                // top.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive());
                // An explicit track from the launching intent wins over the default; both flags
                // are cleared so the request fires once, e.g. AutoPlayTrack=2 with a stopped
                // service plays track 2 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A fresh launch that did not come from a notification starts the first track when
                // nothing else is playing.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which is why later
            // code still null-checks rather than relying on this flag.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop; until it connects, audioCacheService is null, and
     * every use of it checks for null and falls back to starting AudioCacheService with an intent.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the service is pointed at "audio_cache.dat" and asked to load and delete
            // "Radio124086_cache.dat"; the order is kept as the service receives it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124086_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The status updater is dropped with the connection; audioCacheService itself keeps
            // its reference.
            cacheStatusUpdater = null;
            isCacheEnabled();
        }
    };

    /**
     * Fixed feature switches for this screen; callers that pass the result on, such as
     * setAutoPlay, always get these constant values.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isPodcastPlayer() {
        return false;
    }

    private static boolean isStreamingPlayer() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Fixed at OFF, and the playlist-manager receiver applies it to every loaded or expanded
     * playlist, so a repeat mode stored in preferences is not carried into a freshly loaded list.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a position in whatever units AudioService.getPosition reports, through
     * TimeFormatter.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Evaluates to "radio_event"; the callers shown discard the result and log through Analytics
     * directly.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124086_activity_title);
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
     * the playlist into the existing adapter, then restores the saved scroll position.
     */
    private void setupPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // Row layout specific to this radio screen, handed to PlaylistAdapter for every row.
            int resource = R.layout.audio_list_row_radio124086;
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, resource));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position to what it was last time
        restoreScrollPosition();

        // Covers the case where the playlist arrives after the service is already bound;
        // onServiceConnected covers the opposite order, and both clear the flags so auto-play runs
        // only once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on a playlist that is not this one.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-level preferences used for scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back in order: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists, e.g. before anything loads the toggle starts from sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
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
     * Writes the mode to both the activity's playlist and the service's, since they may be
     * separate instances, persists it, and toasts only when text is given; menu paths pass null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is updated through its setter, the activity's playlist by field, then the mode
     * is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the "listIndex" written by savePlaybackState; with no saved value it scrolls to
     * position 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh so the list can return to the same place after the
     * playlist is rebuilt.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible or the list is empty; 0 is stored
            // instead so restore gets a valid index.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists;
                        // the scroll index is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a playlist that isSameAs ours; most UI
     * updates and the audio receiver are gated on it so another screen's playback does not drive
     * this one.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so the check passes
        // outright there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE counts as
     * no telephony.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reuses one Toast instance so repeated toggles replace the visible text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** Track info fields */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog; saved as "GettingTrackInfo" so a
     * recreated activity still knows which item was pending.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream item's uri by hasChangedHtml; when they match, the stream-info fetch
     * is skipped and empty info is shown. Written from background results, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Toolbar swatch colour, also painted behind the music controls once onToolbarSwatchReady
     * supplies it.
     */
    private int toolbarSwatch;
    /**
     * Initial colour values stay in place until applyThemeColors runs from onCreate or
     * onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * A -1 argument means derive the colour from the toolbar theme; if that theme attribute is
     * absent, themeColor keeps its previous value. The chosen colour then tints the play, pause
     * and stop icons and the title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.themeColor = textColor;
            }
        } else {
            this.themeColor = textColor;
        }

        // The accent starts equal to the main colour and is replaced by the theme's secondary
        // colour when the toolbar theme resolves.
        this.themeAccentColor = this.themeColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
        }

        ImageView iconButton;
        iconButton = (ImageView) findViewById(R.id.play);
        if (iconButton != null) {
            iconButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.pause);
        if (iconButton != null) {
            iconButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        iconButton = (ImageView) findViewById(R.id.stop);
        if (iconButton != null) {
            iconButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the control bar background is left as is while text
     * colours are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchBodyTextColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(swatchBodyTextColor);
    }

    /**
     * With ringtone, notification and alarm switched off, those context-menu entries are never
     * added and their selection cases do nothing; sharing is on both in rows and in the action
     * bar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareInListEnabled = true;
    private boolean shareInActionBarEnabled = true;

    /**
     * bindRequested stops onStart from binding again while a bind is pending; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Toggled on each blink tick; its value decides whether the next tick shows or hides the time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing, so it dies on its own after
     * pause or stop. It posts on the seekbar if one is known, otherwise on the time view, which is
     * why onStop removes it from both.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    isStreamingPlayer();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatPosition(position));
                    } else {
                        String text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation recorded in onCreate; stays -1 if no display is available.
     */
    private int displayRotation = -1;

    /**
     * Forces the time visible after stopping, since the blinker may have stopped while the view
     * was hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The seekbar is looked up here on demand; onStop clears the field, so later resets look it up
     * again.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False for a null or empty file name or when the cache service is not connected; otherwise
     * the cache service maps the name to a full path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the controls, restores saved dialog and refresh state, decides auto-play from the
     * launching intent, then starts the playlist either from resources or through the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124086_activity_title);

        // Get the audio controls layout in order to load the right resource
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the ViewStub with the radio controls layout; NO_ID keeps the inflated layout's
        // own id instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick; a button missing from the layout is simply
        // left unwired.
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

        // The layout manager is kept in a field because scroll save and restore read and set
        // positions through it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfo = false; // remember if we were showing track info or retrieving it already this time
        // The field keeps the saved flag, while the local is also set when a fetch was in
        // progress, and both feed the playlist age choice below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Key spelling must match onSaveInstanceState exactly, or the restored value is null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingTrackInfo = true;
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
            // Refresh-spinner state and expandability are restored so onCreateOptionsMenu can
            // rebuild the refresh item the same way after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh launch, so a rotation never replays it;
            // -1 means none requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification, or any recreation, leaves autoPlayPending false
        // and nothing starts by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is not already busy, an expandable playlist is loaded from the saved
        // file, while a fixed one is built at once from four parallel resource arrays.
        if (!Radio124086_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124086_track_types, R.array.Radio124086_track_files);
            // Marking needsRefresh makes the options menu keep the refresh item for re-expanding
            // the list.
            if (playlistExpandable) {
                needsRefresh = true;
                // When returning to track info, accept the saved playlist regardless of its age
                loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? DAY_IN_MILLISECONDS : 0L);
            } else {
                // Gives the playlist the same name, modes, source and class-name id that
                // expandPlaylist uses, so both paths produce playlists with matching identity.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.name = "Radio124086/radio_playlist_47";
                Playlist.PlaylistExpander tracks = loader.fromResources(this, R.array.Radio124086_track_files,
                        R.array.Radio124086_track_titles, R.array.Radio124086_track_descriptions,
                        R.array.Radio124086_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupPlaylistView();
            }
        } else {
            // A load is already running: on a fresh start expandability is computed here, while a
            // restored instance already got it from the bundle; the result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124086_track_types, R.array.Radio124086_track_files);
                needsRefresh = playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it merely loads.
            if (Radio124086_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up initial rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display displayInfo = windowManager.getDefaultDisplay();
        if (displayInfo != null) {
            displayRotation = displayInfo.getRotation();
        }

        // -1 requests theme-derived colours until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; each step is
     * guarded so repeated starts do not double-bind or double-register.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            // The same player-type value 3 is written into every intent and service field on this
            // screen.
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null and onStop unregisters and nulls
        // it, so registrations stay paired; LocalBroadcastManager delivers only in-process
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so on a restart the controls can refresh before the new
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, which also covers rotation
        // and leaving the screen.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change before handing off to
        // the superclass.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read back in onCreate; a change to one side must be made on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll offset is captured only while track info is showing and its scroll
        // view exists; otherwise the last stored value is saved.
        if (this.showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed back to the manager for saving unless a save is already
        // running, so a freshly loaded or expanded list survives the stop.
        if (playlistExpandable && !Radio124086_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The ticker may be posted on either view, so it is removed from both to stop updates
        // while hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // Dropping the title view makes the next updatePlaybackUi re-read the now-playing text
        // from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives into saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id: transport buttons send intents to AudioService, previous and next
     * move the service or only the local index, and the indicator views toggle modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is pushed into the service before every play, starting
                // at its current index or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124086");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is on this playlist the service steps back; otherwise only the local
            // index moves and rows are redrawn to show it; with no playlist a toast explains why
            // nothing happens.
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as previous, with a MANUAL advance when the service is not on this
            // playlist.
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between sequential and shuffle based on the current resolved mode and
            // announces the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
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

    /**
     * Context-menu group ids select the action while each item id carries the row position.
     * Request codes 1 to 3 reuse the ringtone, notification and alarm values, and the
     * write-settings code stands apart at 50.
     */
    private static final int AUDIO_CONTEXT_MENU = 6;
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU = 3;
    private static final int SHARE_CONTEXT_MENU = 4;
    private static final int START_PLAYBACK_CONTEXT_MENU = 14;
    private static final int RESUME_PLAYBACK_CONTEXT_MENU = 15;
    private static final int PAUSE_CONTEXT_MENU = 16;
    private static final int STOP_CONTEXT_MENU = 17;
    private static final int RESET_PROGRESS_CONTEXT_MENU = 18;

    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU = 11;
    private static final int DOWNLOAD_CONTEXT_MENU = 12;
    private static final int CLEAR_DOWNLOAD_STATE_CONTEXT_MENU = 13;
    private static final int DELETE_DOWNLOAD_CONTEXT_MENU = 19;

    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_INFO_DIALOG = 3;

    /**
     * Builds the row menu only for a valid index; the group id names the action and the item id is
     * the row position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(AUDIO_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && isPhone()) {
                menu.add(RINGTONE_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInListEnabled) {
                menu.add(SHARE_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Live streams get no cache entry; Delete appears only when the connected cache
            // service reports the item cached, otherwise Download is offered, including while the
            // service is not yet bound.
            if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(audio.uri)) {
                    menu.add(DELETE_DOWNLOAD_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(DOWNLOAD_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * An item id of -1 means no row and goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int menuId = item.getGroupId();
            // Any group other than track info is handled by the switch, and unknown groups fall
            // through to the superclass.
            if (menuId != AUDIO_CONTEXT_MENU) {
                switch (menuId) {
                    // Ringtone, notification and alarm share one chain: write-settings access
                    // first when needed, then storage permission, then setRingtone;
                    // onActivityResult resumes the chain after the settings screen.
                    case RINGTONE_CONTEXT_MENU: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_CODE_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                            }
                        }
                        break;
                    }
                    case NOTIFICATION_SOUND_CONTEXT_MENU: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;
                    }
                    case ALARM_SOUND_CONTEXT_MENU: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_CODE_ALARM_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                            }
                        }
                        break;
                    }
                    // Shares a plain-text description of the row's item; a missing item or
                    // playlist shows an error toast instead.
                    case SHARE_CONTEXT_MENU: {
                        if (shareInListEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem audio = playlist.getItem(position);
                                if (audio != null) {
                                    String text = buildNowPlayingText(audio);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    }
                    // Builds a PLAY intent for the row with track index, playlist id, manager
                    // prefix, title and a pending reload of the saved playlist, then hands it as a
                    // PendingIntent to the cache service to fire after the download. Two
                    // RequestCodes.next values keep the two PendingIntents from matching each
                    // other.
                    case DOWNLOAD_AND_PLAY_CONTEXT_MENU: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String trackTitle = audioItem.title;
                                Intent listenerIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                                listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                                listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio124086_PlaylistManager.getPreferencesName());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio124086_PlaylistManager.createLoadIntent(this, "Radio124086_playlist.json");
                                listenerIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, listenerIntent, 0);
                                if (pendingIntent != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise the same request is sent as a DOWNLOAD intent with
                                    // autoplay on.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio124086");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download without autoplay, through the bound service or a DOWNLOAD
                    // intent when not yet connected.
                    case DOWNLOAD_CONTEXT_MENU: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    case CLEAR_DOWNLOAD_STATE_CONTEXT_MENU: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case START_PLAYBACK_CONTEXT_MENU:
                    case RESUME_PLAYBACK_CONTEXT_MENU: {
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio124086");
                        break;
                    }
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist, so other rows' menus cannot stop unrelated playback.
                    case PAUSE_CONTEXT_MENU: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                        break;
                    }
                    case STOP_CONTEXT_MENU: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                        break;
                    }
                    // For the current track, playback is stopped before its stored progress is
                    // zeroed; for other rows only the progress is zeroed, which needs the bound
                    // cache service, and rows are redrawn only when something changed.
                    case RESET_PROGRESS_CONTEXT_MENU: {
                        boolean refreshList = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                refreshList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletion goes through the bound service, or a DELETE intent when it is not
                    // connected.
                    case DELETE_DOWNLOAD_CONTEXT_MENU: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info: the item is stored as pending and the progress dialog is shown;
                // onPrepareDialog then starts the fetch.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(PROGRESS_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Carry the chosen action and row across the settings screen and permission prompts; -1 means
     * nothing pending, and every final outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back-cancel
        // is handled separately.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own write-settings page; the result
                        // returns under REQUEST_CODE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is re-checked on return because the result code from the settings screen does
        // not report it; the chain continues only when both pending values are set.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Pending values are stored first so the permission callback can find them. With permission
     * already granted the action runs at once and the values are cleared; otherwise a rationale
     * dialog or a direct request follows.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode doubles as the permission request
                                        // code, which onRequestPermissionsResult maps back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio124086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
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
     * Checks in order for mounted external storage, a playlist, a valid row and a non-live item,
     * and refuses ringtones on devices without telephony while still allowing notification and
     * alarm sounds; the work goes to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't use this for ringtones on live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                        // Set ringtones, notification sounds, and alarms!
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        // The item, playlist folder and sound type travel to the service as
                        // extras.
                        svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    } else {
                        // No ringtones on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overrides with an empty body, so the superclass's leave-hint handling does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Pause shows only when the service plays this playlist; otherwise play shows, e.g. while
     * another playlist is playing this screen still offers play.
     */
    private void updateControlButtons(boolean playing) {
        boolean playlistActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri gives false, so no
     * stream-info fetch starts.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean autoPlayPending;
    /**
     * Cleared by whichever of onServiceConnected or setupPlaylistView runs the auto-play first.
     */
    private int autoPlayTrack = -1; // track index requested through the launching intent

    /**
     * Hands the manager a template playlist through its static slot, asks it to expand from the
     * four resource arrays and save afterwards, and starts the spinner; PLAYLIST_EXPANDED or
     * ERROR_EXPANDING later stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124086_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124086/radio_playlist_47";
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.shuffleMode = getShuffleMode();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = getClass().getName();
        Radio124086_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124086_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124086_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124086_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124086_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124086_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service saves this exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.SAVE", null,
                this, Radio124086_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124086_playlist.json");
        Radio124086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded playlist in the service. A different object with the same identity
     * inherits the service's current track, found by item and then by uri when the stored index no
     * longer matches; a playlist of different identity leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is -1 but its current item X sits at row 2 of the
                    // new playlist, so the new current index becomes 2.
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
                // The new playlist takes the service's playback state so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Walks every playlist row in the background, aligning cache records with files on disk and
     * with live playback state, and returns whether any row needs redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio124086 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needsUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean linkConnected = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item in the comparisons below.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record flagged cached whose file is gone loses the flag; a
                                // DOWNLOADED record gains the flag if its file exists, or is reset
                                // to NONE when it does not.
                                if (cacheItem.cached) {
                                    // A cached item whose file is missing loses its cached flag.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState downloadState = cacheItem.state;
                                // Queued downloads resume only while online; PLAYING or STREAMING
                                // states left on rows that are no longer current become STOPPED.
                                if (linkConnected && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING
                                        || downloadState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and is left unchanged
                            // when stopped.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, newStatus);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-versus-record checks run; rows whose
                    // records already agree are skipped.
                    int numItems = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; registered in
     * onStart and removed in onStop.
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

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the activity's own, a
     * missing one triggers an expand, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it exists and either has none or holds
                // one with the same identity, e.g. a service with a null playlist is updated.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist field is replaced, because getShuffleMode
                // reads the old playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio124086_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded list is saved back right away through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    isStreamingPlayer();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // When the manager reports no usable saved list, the playlist is rebuilt by expanding
            // from resources.
            if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio124086_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Drops every broadcast unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names an unknown state.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    case Playing: {
                        isPodcastPlayer();
                        isStreamingPlayer();
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    }
                    // After a stop the title is cleared, unless it already shows the no_track
                    // text.
                    case Stopped: {
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While preparing, the pause button shows and progress resets to zero before
                    // playback begins.
                    case Preparing: {
                        // show pause icon
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        // and reset the progress information
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatPosition(seekPosition));
                } else {
                    isStreamingPlayer();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(formatPosition(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Empty text becomes no_track; when the service is stopped, non-empty text is
                // blanked unless the title already reads no_track, e.g. a stop with title "Song"
                // leaves an empty title.
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the shared audio layout for this activity's content.
        setContentView(R.layout.audio_main);
    }

    /**
     * TRACK_INFO inflates the info view and keeps it in trackInfoView for filling and scroll
     * saving; PROGRESS_INFO is an indeterminate dialog whose cancel aborts the fetch and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case PROGRESS_INFO_DIALOG: {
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
                            pendingAudioItem = null;
                            Radio124086.this.removeDialog(PROGRESS_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * TRACK_INFO fills five sections, each hidden together with its heading and divider when its
     * text is empty. PROGRESS_INFO starts the fetch for pendingAudioItem, using stream info for
     * live streams, asset info for bundled files and remote info otherwise; results switch dialogs
     * on the main thread through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows a placeholder string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, restoring the offset
                            // saved across rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == PROGRESS_INFO_DIALOG) {
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live audio stream, so get Shoutcast info, too!
                    if (hasChangedHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 info) {
                        // For non-live items the metadata section is blank and artist, album and
                        // year come from the fetched info when it is non-null.
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_INFO_DIALOG);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = audioItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" with uri "a.mp3" opens "sounds/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset still opens the info dialog, with the item's own title
                        // and description and no metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_INFO_DIALOG);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Negative positions such as NO_POSITION from a stale click are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124086");
    }

    /**
     * Sets the playlist's current index, then plays only when both the row's item and the service
     * exist. The title view is dropped so updatePlaybackUi reloads the now-playing text; if not
     * yet bound, the service is bound with the same intent and onServiceConnected refreshes the UI
     * later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null; // reset the view now
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Acts only when the service plays this playlist; the title is re-read only when
     * trackTitleView was dropped, and the ticker is removed before reposting so it never runs
     * twice.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTicker);
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                String timeText = "0:00";
                setTimeText(timeText);
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu starts
     * the animation when it sees it.
     */
    private boolean startProgressWhenReady;
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    /**
     * With a refresh item present the spinner view is set now; otherwise the flag is left true so
     * menu creation starts it, e.g. expandPlaylist called from onCreate shows the spinner once the
     * menu appears.
     */
    private void startRefreshAnimation() {
        boolean animateImmediately = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            animateImmediately = false;
        }
        startProgressWhenReady = animateImmediately;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The share item is forced into the action bar with its own icon, and the refresh item is kept
     * only for expandable playlists, where a pending spinner is resumed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBarEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave consumed false so the superclass also sees them; repeat choices are
     * consumed only when a playlist exists, and share, stop, refresh and go-to-current are always
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // The service's title is used unless it is the no_track text, with a remote item's
                // uri appended after a space; without a service track the playlist's current item
                // is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position is saved first so the rebuilt list returns to the same place
                // when setupPlaylistView restores it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124086");
                consumed = true;
                break;
            }

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    private static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000L;

    /**
     * The manager loads the saved file if it is younger than the given age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124086.PlaylistManager.action.LOAD", null,
                this, Radio124086_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124086_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    boolean showingTrackInfo; // remember if we were showing track info or retrieving it already this time

    /**
     * For expandable playlists a return re-expands when the manager's last status was EXPANDED, or
     * reloads a saved list older than a day when it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124086_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DAY_IN_MILLISECONDS);
            }
        }
    }

    /**
     * The info task is cancelled and the blinker stopped so no callbacks run after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * With stream info the title becomes the item title, a blank line and the song title, e.g.
     * "Radio One", sep, sep, "Tune"; the status block lists online state, listeners, peak, maximum
     * and bitrate. Artist, album and year are blanked so their dialog sections hide.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String online;
        // The empty info object is detected by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            online = "";
        }
        trackInfoShoutcast = online;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a background task, so references are cleared at once and the dialog
     * switch is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio124086.this.removeDialog(PROGRESS_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio124086.this.showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", with a
     * remote item's uri appended after a space; with no title the uri alone is used. The result is
     * always formatted through the listening_to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            nowPlaying = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (audioItem.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

}
