/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, with
 * offline copies handled by a bound AudioCacheService. onCreate gets the playlist: it either
 * builds it at once from four resource arrays or asks Radio124564_PlaylistManager to load it, and
 * the result then arrives by broadcast. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the service
 * fields are only reliable between those calls. Service callbacks and receivers pass playlist
 * state, the now-playing title, elapsed time and play/pause visibility back into the controls.
 * Context-menu choices lead to a track info dialog, ringtone setting behind two permission steps,
 * sharing and cache actions.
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

/**
 * One instance receives clicks from the control buttons and from every list row, because
 * refreshList passes this activity to the PlaylistAdapter constructor three times, once for each
 * listener role.
 */
public class Radio124564 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean autoStart = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio124564_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The file name given to the playlist manager for LOAD, SAVE and EXPAND requests and to
     * createLoadIntent, so every saved copy of this playlist goes to the same file.
     */
    private static final String PLAYLIST_FILENAME = "Radio124564_playlist.json";

    // Instance state keys
    private static final String KEY_LAST_BAD_7 = "LastBad7Html";
    /**
     * Bundle key for pendingItem. onCreate treats a restored value as a track info lookup still in
     * progress, which makes it load the saved playlist with a max age of 0 instead of one day.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes serve as the request code passed to requestPermissions and also as the type that
     * requestRingtonePermission and onRequestPermissionsResult map to a RingtoneManager sound
     * type; an unknown code sets no sound.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // Track info dialog
    String trackInfoTitle;
    /**
     * The trackInfo strings are what onPrepareDialog puts in the info dialog, and any null or
     * empty one hides its heading, divider and text. showTrackInfo or the tag listener fills them,
     * and onSaveInstanceState saves them so a recreated dialog shows the same content.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for TRACK_INFO and searched by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. onSaveInstanceState captures it while the dialog
     * is open, onPrepareDialog reapplies it after layout, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Dialog ids for showDialog and onCreateDialog. They only need to differ from each other, so
     * sharing the value 2 with NOTIFICATION_REQUEST_CODE causes no clash.
     */
    private static final int TRACK_INFO = 2;
    /**
     * True from the moment the info dialog is shown until OK or cancel. It is saved across
     * recreation and, like a pending item, makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;

    private static final int PROGRESS_DIALOG = 3;
    /**
     * The track whose info the progress dialog is fetching. It is set before
     * showDialog(PROGRESS_DIALOG) and read in onPrepareDialog, and it is cleared when a result
     * arrives, on cancel, on IOException and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose info lookup returned null. isNewHtml compares against it,
     * and a match makes onPrepareDialog skip the network lookup and open the dialog with
     * TrackInfo2.empty() at once.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * The activity's own playlist. onCreate replaces it with a resource build, and LOADED or
     * EXPANDED broadcasts replace it with the manager's playlist. onServiceConnected swaps in the
     * service's instance when both describe the same list.
     */
    private Playlist playlist;
    private AudioHolder cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Service objects
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested stops onStart and playTrack from calling bindService again while a first
     * connection is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * onStart binds the cache service whenever this is false, and onStop unbinds only when it is
     * true.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this task with interruption and clears the reference.
     */
    private CacheSyncTask cacheTask;

    // Playback buttons
    private ImageButton playButton;
    /**
     * The control buttons are looked up lazily; onCreate attaches this activity as their click
     * listener, and updatePlayPauseButtons also fills the fields if they are still null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by onToolbarSwatchReady only when it gets a real colour; it is painted on the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * applyToolbarColors overwrites these; accentColor tints the play, pause and stop icons and
     * the title and time texts. The initial values stay when that method gets -1 and no toolbar
     * theme attribute resolves.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once from AppInfo.
     */
    int appNameId = -1;
    /**
     * True when the track arrays can be expanded by the playlist manager. It chooses between the
     * manager path and the in-place resource build in onCreate, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch without fromNotification. The first of onServiceConnected
     * or refreshList that has both a playlist and a service starts track 0 if nothing from this
     * list is playing, and then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * The last text put in the title view by setTrackTitle. It is saved and restored so the title
     * survives recreation, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * These two fields carry a ringtone request across the permission dialogs: the request code,
     * and in pendingPermissionType the playlist index of the chosen track. -1 means nothing is
     * pending, and each dialog outcome and permission callback resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily in the Stopped branch and cleared in onStop. progressUpdater and
     * POSITION_CHANGED move the seek bar only while this field is non-null; otherwise they update
     * just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Fixed switches for the menus. shareInActionBar pins the share action, and the four Allowed
     * flags decide which context-menu items are added and whether their handlers act. With these
     * initial values the ringtone, notification and alarm entries are not added.
     */
    private boolean shareInActionBar = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Held only while the refresh action is in the menu; showRefreshProgress needs it to attach
     * the spinner view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner requested before the menu existed. onCreateOptionsMenu shows it
     * once refreshMenuItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the track arrays are
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Toggled by the blinkTimer runnable. The visibility applied is the value before toggling, so
     * the time view alternates between visible and invisible on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Rotation of the default display, captured in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 when absent. It takes
     * precedence over autoPlayPending and is used up by whichever of onServiceConnected and
     * refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for an item. The title comes first, then artist, album and year in
     * parentheses, joined by commas with blanks skipped, then the URI for remote items. Example:
     * title "Jazz", no artist, album "Live", year "1999" gives "Jazz (Live, 1999)". An item with
     * no title uses its URI alone, and a null item leaves the text empty. Whatever results is
     * formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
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
                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items get their URI after the details, separated by a space.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step, after the WRITE_SETTINGS check in onContextItemSelected. It makes
     * sure WRITE_EXTERNAL_STORAGE is granted, then calls setRingtone with the RingtoneManager type
     * that matches the request code. The code and track index are stored first so
     * onRequestPermissionsResult can finish after the system dialog. When a rationale is due, a
     * confirm dialog asks before the system request, and declining or cancelling clears the stored
     * pair.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingPermissionType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio124564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio124564.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set at once. An unknown type matches no
            // case and sets nothing, but the pending pair is still cleared.
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver; the second falls back to expanding from
     * resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.action.LOAD", null, this,
                Radio124564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int without overflow. It is
     * the max age for normal loads in onCreate and onRestart.
     */
    private static final int PLAYLIST_REFRESH_INTERVAL = 1000 * 60 * 60 * 24;

    // Intent request codes
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Intent extra naming a track to start on launch. It is read only when there is no saved
     * state, so recreating the activity does not start the track again.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA_KEY = "AutoPlayTrack";

    /**
     * Runs when binding completes. It takes the service through the binder's serviceRef, refreshes
     * the now-playing controls, and restarts the blink when this list is paused, since onStop
     * stopped the blink while the activity was hidden.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // Syncs playlists. A service with an empty list takes this activity's list. A service
            // already holding the same list lends its instance to the activity and the adapter, so
            // later index and state changes are seen by both. A different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each hand-over sets the service's playerType to 3, the same value the play
                    // intents carry as PLAYER_TYPE, and turns service auto-play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play only starts when it would not interrupt anything: the service is
                // stopped, or paused on another playlist. The request is cleared either way, so it
                // never fires twice.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingThisPlaylist())
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingThisPlaylist())
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, this points the cache service at the shared audio_cache.dat file and passes this
     * activity's own Radio124564_cache.dat to requestLoadAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheObserver is dropped along with the connection.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Shows info for a live stream. It clears the pending task and item at once, then on the main
     * handler removes the progress dialog, fills the dialog fields and shows TRACK_INFO. A null or
     * empty TrackInfo2 gives just the item title and no listener block.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String listenerInfo;
                    // This is a reference check against TrackInfo2.empty(), so only that exact
                    // instance counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // The stream's current song, when present, goes below the station title
                        // after a blank line; for example, title "Station" and song "Tune" give
                        // Station, an empty line, then Tune.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero status counts as online, zero as offline.
                        String onlineStatus = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        listenerInfo =
                                onlineStatus + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        listenerInfo = "";
                    }
                    trackInfoShoutcast = listenerInfo;

                    // Streams carry no tag fields, so artist, album and year are blanked and their
                    // rows hide when the dialog is prepared.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Runs on each BlinkController tick and does nothing until the time view has been looked
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A self-rescheduling loop. Each run reads the service position, shows it, and posts
            // itself again after 1000 ms only while the service is playing, so pausing or stopping
            // ends the loop after one more tick. It posts on the seek bar when there is one and
            // otherwise on the time view; onStop removes it from both.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The seek bar is still given -1 as it
                    // is, and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the elapsed-time text is updated, and the loop continues
                // on the time view.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Returns OFF until a playlist is loaded.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and to the local playlist, stores it under REPEAT_MODE with
     * a synchronous commit, and shows the message as a toast if it is non-empty; callers pass null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and uses SEQUENTIAL
     * when neither exists, as in onCreate before any binding.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Writes the mode into the local playlist and into the service's playlist, which may be the
     * same object after onServiceConnected, then saves it as PLAYLIST_MODE and shows the toast.
     * mode must be non-null, because mode.name() is called on it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named preferences file for the repeat and shuffle modes, separate from the per-activity
     * getPreferences store that savePlaybackState and restoreScrollPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Created when the activity is constructed on the main thread, so the runnables posted to it
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * True for a non-null URI that differs from the last one whose lookup failed.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel, and callers tell them apart by the which argument.
     * Back or a touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist, and shows play
     * otherwise, so while another list plays this screen offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means the accent is taken from the toolbar theme's primary colour; any other value is
     * used directly. The text colour is the theme's secondary colour for that accent, or the
     * accent itself when there is no toolbar theme. The accent then tints the play, pause and stop
     * icons and the title and time texts.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context base = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getPrimaryColor(base);
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        toolbarTextColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context base = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTextColor = ThemeUtils.getSecondaryColor(base, accentColor);
        }
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Hands a track to SetRingtoneService once a series of checks passes, and each failed check
     * ends in a long toast. External storage must be mounted, a playlist loaded, the index valid,
     * the item not a live stream, and for TYPE_RINGTONE the device must have telephony.
     */
    private void setRingtone(int position, int ringtoneType) {
        String error = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot become a sound, and the toast names the sound type
                        // that was requested.
                        String type = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(Radio124564.this, message, duration);
                        toast.show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(Radio124564.this, R.string.unable_to_set_ringtone_on_wifi, duration);
                            toast.show();
                        }
                        else {
                            // The service receives the item itself, the playlist folder and the
                            // RingtoneManager type; its result comes back through the RINGTONE_SET
                            // or ERROR broadcast.
                            Intent intent = new Intent(Radio124564.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else
                    error = getString(R.string.error_could_not_get_selected_item);
            } else
                error = getString(R.string.error_no_playlist);
        } else
            error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

        if (error != null) {
            Toast toast = Toast.makeText(Radio124564.this, error, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Finds and caches the elapsed-time view on first use, and does nothing if the layout lacks
     * it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even when the view is
     * missing. onStop and playTrack clear the cached view, so the next call looks it up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The order of steps matters: the controls stub is inflated before the buttons are looked up,
     * saved state is restored before choosing how to get the playlist, and the auto-play fields
     * are set before any path can reach refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124564_activity_title);

        // Replaces the stub with the radio_controls layout; NO_ID keeps whatever id the inflated
        // layout's root declares. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId holds an app-name id from AppInfo; it is later passed
        // to AppInfo.getName for share text.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoPending;
        // When restoring, a saved pendingItem counts as a track info lookup in progress even if
        // the dialog flag was false, which later makes loadPlaylist use max age 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored title into the new view; setTrackTitle writes statusText back
            // unchanged.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreation does not start a
            // track again; the notification flag is read every time.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA_KEY, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track is wanted only on a fresh launch that did not arrive with
        // fromNotification set.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, this activity acts itself. An expandable list is loaded from the
        // saved file, with a one-day max age or 0 while track info is pending. Otherwise the list
        // is built here from the four resource arrays and shown at once. If the manager is busy,
        // its result will arrive by broadcast, so only the flags are set on a fresh start, and the
        // spinner shows while expanding.
        if (!Radio124564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124564_track_types,
                    R.array.Radio124564_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_INTERVAL : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same name, source, modes and owner class as loadPlaylistFromResources
                // gives its expander.
                expander.name = "Radio124564/radio_playlist_72";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio124564_track_files,
                        R.array.Radio124564_track_titles,
                        R.array.Radio124564_track_descriptions,
                        R.array.Radio124564_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                // Repeat starts OFF. Shuffle comes from getPlaylistMode, which returns SEQUENTIAL
                // here because neither a playlist nor a service exists yet.
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124564_track_types, R.array.Radio124564_track_files);
            }
            if (Radio124564_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme until onToolbarSwatchReady supplies a
        // real colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog is built once around trackInfoView and
     * refilled before each showing by onPrepareDialog, and both its OK and cancel clear
     * showingTrackInfo. The progress dialog's cancel stops the pending task and removes the
     * dialog, so the next showDialog creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO) {
            // With showingTrackInfo false, a restored dialog keeps the views it already had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section is a heading, a divider line and a text, and all three
                // show only when the field is non-empty; album, year, stats and description below
                // follow the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The item is held in a final local so the callbacks still see it after pendingItem is
            // cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried for station stats, unless this URI failed last time, in
                // which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                // A null result marks this stream as failing, so later requests
                                // for it skip the lookup.
                                if (info == null)
                                    lastBadHtml = item.uri;
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Files get tag info: asset files through an AssetInfoTask on an opened
                // descriptor, and anything else through a RemoteInfoTask on the URI. Both report
                // to tagListener.
                pendingItem = item;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(final TrackInfo2 info) {
                        // A null result gives empty tag fields, and an empty title falls back
                        // below to the playlist title.
                        final String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Listener stats do not apply to files, so that section stays
                                    // hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/file when the playlist has a non-empty folder,
                        // for example folder "radio" and file "a.mp3" give "radio/a.mp3";
                        // otherwise it is the bare file name.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(tagListener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the dialog is removed on a later
            // pass of the main loop, after this showing completes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned to the action bar when shareInActionBar is set and removed otherwise. The
     * refresh item stays only when needRefreshAction is set, and a spinner requested earlier is
     * attached now. The last call goes to a three-argument onCreateOptionsMenu in MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Rebuilds the playlist from the four track arrays through the manager's EXPAND action and
     * asks it to save the result, then shows the refresh spinner. The expander here supplies the
     * playlist's name, modes and owner, while the arrays go to the service as resource ids. The
     * outcome arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both hide the
     * spinner.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124564_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124564/radio_playlist_72";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        // The manager's current playlist must be set before the service starts, so the expansion
        // has this playlist to work on.
        Radio124564_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio124564_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio124564_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio124564_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio124564_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Attaches the spinner view if the refresh item exists; otherwise it records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Removes the spinner and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * Shuffle items set the mode and still pass to super. Repeat items reach super only when no
     * playlist is loaded. Every other unmatched id goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.refresh:
                // Saves the list position and the current track before the rebuild replaces the
                // playlist.
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio124564");
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the URI of a remote current item. Without a track it falls back to
            // the playlist's current item, and with nothing at all to the app name.
            case com.mivorio.dev278432.app473381.R.id.share: {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackInfoText = audioService.getNowPlayingText();
                        if (trackInfoText != null && trackInfoText.length() > 0 &&
                                !trackInfoText.equals(getString(com.mivorio.dev278432.app473381.R.string.no_track)))
                            text = getString(com.mivorio.dev278432.app473381.R.string.listening_to, trackInfoText);

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        String appName = AppInfo.getAppName(this, appNameId);
                        text = getString(com.mivorio.dev278432.app473381.R.string.listening_to, appName);
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sharingIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts the current
     * index, or 0 without a playlist. Pause and stop send the service's actions. Prev and next go
     * to the service only when it holds this list; otherwise they just move the local current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null)
                {
                    // The playlist is set before the PLAY intent, so the service plays the index
                    // from this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", track);
                    audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124564");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else {
                    String error = null;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        error = getString(R.string.error_no_playlist);

                    if (error != null) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(Radio124564.this, error, duration);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else {
                    String error = null;
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        error = getString(R.string.error_no_playlist);

                    if (error != null) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(Radio124564.this, error, duration);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle switches between the two modes and shows a toast naming the new one.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat alternates between OFF, ONE_TRACK, and ALL_TRACKS
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        // Each step also shows a toast naming the new repeat mode.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back as the playlist index.
     * Invalid positions get no items at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (item != null)
                contextMenu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);

            if (ringtoneAllowed && hasTelephony())
                contextMenu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                contextMenu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                contextMenu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                contextMenu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);

            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // A cached item offers delete (group FIRST+18); any other downloadable item that
                // is not a stream offers download (FIRST+11).
                if (audioCacheService != null && audioCacheService.isCached(item.uri))
                    contextMenu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    contextMenu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Sets the current index, then, if the adapter has an item there and the service is known,
     * hands the playlist to the service and sends PLAY with the index. The cached title view is
     * dropped so the next setTrackTitle looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            trackTitleView = null;
            // When not bound, it binds with the same intent and leaves the controls update to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124564");
    }

    /**
     * The group id selects the action and the item id is the track's playlist index; an id of -1
     * goes straight to super. Sound items first need WRITE_SETTINGS on API 23 and up, then storage
     * permission, and each step keeps the request in the pending pair.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case Menu.FIRST: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                }
                break;

            case Menu.FIRST + 1: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
                }
                break;

            case Menu.FIRST + 2: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestRingtonePermission(ALARM_REQUEST_CODE, id);
                    else
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, id);
                }
                break;

            // A missing playlist or item shows a toast and leaves text null, so no share activity
            // starts.
            case Menu.FIRST + 3: // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String text = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String info = buildNowPlayingText(audioItem);
                            // An empty result falls back to listening_to with the app name.
                            if (info.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                text = getString(R.string.listening_to, appName);
                            } else
                                text = info;
                        }
                        else {
                            String error = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        String error = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (text != null) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Opens the progress dialog; its onPrepareDialog then starts the fetch for
            // pendingItem.
            case Menu.FIRST + 5: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Downloads a track and plays it when done. It builds a PLAY intent for this track and
            // playlist, which includes a PendingIntent that reloads the playlist file, and wraps
            // it in a PendingIntent that the cache service fires after the download. The two
            // RequestCodes.next() values keep the two PendingIntents distinct.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);

                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124564_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);

                        Intent loadIntent = Radio124564_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        String uriString = audioItem.uri;
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        // Uses the bound cache service when it is available, and otherwise starts
                        // the service with a DOWNLOAD intent that carries the autoplay intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(uriString, false, true, pendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", uriString);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124564");
                        }
                        else {
                            String error = getString(R.string.error_unable_to_start_audio_service);
                            Toast errorToast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    }
                }
                break;

            // Queues a plain download without autoplay, through the bound service or a DOWNLOAD
            // intent.
            case Menu.FIRST + 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case Menu.FIRST + 12:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start the row's track, the same way a row click does.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124564");
                break;

            case Menu.FIRST + 15:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case Menu.FIRST + 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case Menu.FIRST + 17: // Forget position
                if (audioService != null && playlist != null) {
                    // For the current track, playback stops and its saved progress resets to 0;
                    // for other rows only the progress resets, which needs the cache service. The
                    // rows redraw only when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String itemUri = playlist.getUri(id);
                            audioCacheService.setItemProgress(itemUri, 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        String itemUri = playlist.getUri(id);
                        audioCacheService.setItemProgress(itemUri, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the file from the cache directly, or through a DELETE intent when the
            // service is not bound.
            case Menu.FIRST + 18:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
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
     * On returning from stopped, ads are reset. For an expandable list, an EXPANDED status
     * triggers a fresh expand-and-save, SAVED reloads the file with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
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

    /**
     * Saves what onCreate restores: the pending info item, the failed stream URI, the dialog flag
     * and texts, the dialog's current scroll offset if it is open, the spinner and refresh flags,
     * and the status text. The playlist itself is not put in the bundle; it comes back from the
     * file or the resources.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(KEY_LAST_BAD_7, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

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
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task with interruption, and clears pendingItem and the service
     * reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and the playback state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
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
     * Carries what is playing into a reloaded list before giving it to the service. If the
     * service's list no longer matches the activity's and is also not the same as the new one, the
     * service is left alone. Otherwise the service's playback state is copied in and the new list
     * is installed with player type 3. A service with no list simply takes the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still names the playing item.
                    // Otherwise the item is looked up with indexOf and then with indexOfUri; for
                    // example, a track that moved from index 4 to 2 after a reload is found at 2.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        // Try to find current audio file's position in the new Playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            position = newPlaylist.indexOf(playingItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist while keeping the activity's repeat and shuffle modes, sync it into the service and
     * redraw. LOADED also saves it and refreshes the now-playing controls; EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service against the
                // old list; a service with no list counts as playing it.
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from the old list before it is replaced, so a reload keeps
                // the user's choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist playlist = Radio124564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio124564.this.playlist = playlist;
                    Radio124564.this.playlist.repeatMode = repeat;
                    Radio124564.this.playlist.shuffleMode = shuffle;

                    updateServicePlaylist(Radio124564.this.playlist);
                    refreshList();
                    // The adopted list is saved back to the playlist file through the manager.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(Radio124564.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the list is expanded from the resource arrays, and
                // the result returns as PLAYLIST_EXPANDED.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist playlist = Radio124564_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio124564.this.playlist = playlist;
                    Radio124564.this.playlist.repeatMode = repeat;
                    Radio124564.this.playlist.shuffleMode = shuffle;

                    updateServicePlaylist(Radio124564.this.playlist);
                    refreshList();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(Radio124564.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Stores in the per-activity preferences the first fully visible row, using 0 when there is
     * none, such as for an empty list, plus the playlist's playback state name and current index
     * when a playlist exists. Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so a
     * repeated onStart does not register twice, and onStop undoes all of it. The final
     * updateNowPlaying uses the service only if the field still holds it from an earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service each time this activity starts
        if (!serviceBound && !bindRequested) {
            // Set before binding, so playTrack does not bind a second time while this connection
            // is pending.
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receive events from the audio service each time this activity starts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops both UI timers.
     * The time view is made visible so a blink stopped halfway does not leave it hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio124564_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached title and seek bar views are dropped so they are looked up again after a
        // restart; currentTimeView is kept.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist; events about another list are dropped entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the now-playing text, switches to pause, stops the blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and the time, shows play and stops the blink. It
                    // blanks the title unless the title already says no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // The rows redraw after any state change, so the adapter can show each track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is blanked unless the
                // title already shows no_track, matching the Stopped branch.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Refreshes the controls from the service when it holds this list. It sets the title only when
     * no title view is cached yet, shows the elapsed time and updates play/pause.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // While playing, any copy of the progress loop queued on the time view is
                    // removed before a new one is posted, so one copy runs there.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes this the manager's current playlist before starting SAVE, because the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124564.PlaylistManager.action.SAVE", null, this,
                Radio124564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio124564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The one test for whether service events and buttons concern this screen; it is false while
     * no service is known.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call or gives the existing one the new playlist, then
     * restores the saved scroll row. Auto-play needs both a playlist and a service; without the
     * service the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio124564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts the requested track only when the service is stopped, or paused on
                // another list, then clears the request so it cannot fire again.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the listIndex saved by savePlaybackState, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * color tints the controls background when it is not -1. colorInToolbar then goes through
     * applyToolbarColors, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorInToolbar) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(colorInToolbar);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * System settings writes need explicit consent from Android 6.0 (API 23) on; earlier versions
     * have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to allow settings writes and then opens the system screen for this package.
     * The pending pair stays until onActivityResult continues with requestRingtonePermission, and
     * declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingPermissionType = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Finishes a storage permission request by its request code: when the first result is granted,
     * it applies the stored track index with the matching sound type. The pending pair is cleared
     * whatever the outcome, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Back from the write-settings screen. If access was granted and a request is pending, the
     * flow continues with the storage permission step; if not, the request is dropped. Other codes
     * go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A background pass that reconciles cache records with files and playback for every row of the
     * owner's playlist. It reads the owner's fields directly and stops early when cancelled. It
     * returns whether any record changed, and onPostExecute then redraws the rows unless the task
     * was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because every method reaches the playlist and services
         * through it.
         */
        Radio124564 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Queued downloads start only while NetworkState reports online.
                boolean downloadAllowed = NetworkState.isOnline();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // AudioItem.empty() makes isSameAs false for every row when another playlist is
                    // playing.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();

                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            // For downloaded items, a cached flag whose file is gone is cleared. A
                            // DOWNLOADED record gets the flag set when its file exists and is
                            // reset to NONE when the file is missing.
                            if (owner.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are then downloaded when online, and a PLAYING or
                                // STREAMING mark becomes STOPPED on each row that is not the
                                // service's current track.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Finally the current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused.
                            if (samePlaylist && currentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and rows that need no
                    // change skip ahead with continue, so changed is set only when a record was
                    // updated.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (owner.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                        owner.audioCacheService.setItemFlag(itemUri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing get a
            // non-null value.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
