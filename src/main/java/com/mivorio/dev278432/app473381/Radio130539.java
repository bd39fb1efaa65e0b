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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, so taps on rows and long-press menus come back into
 * playTrack and onContextItemSelected here.
 */
public class Radio130539 extends MivorioActivity implements View.OnClickListener
        , PlaylistAdapter.TrackClickListener
        , PlaylistAdapter.ItemContextListener
{
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Managed dialog ids. The progress dialog (3) starts the info lookup in onPrepareDialog, and
     * showTrackInfo later swaps it for the info dialog (2), which onPrepareDialog fills from the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * These request codes double as the pending sound type. requestRingtone passes the type as the
     * permission request code, and onRequestPermissionsResult maps each code back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;
    /**
     * Request code of the system write-settings screen. When onActivityResult sees it and the
     * permission is now granted, it resumes the parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each entry's item id is the playlist position, so
     * onContextItemSelected reads the group to choose the action and the item id to find the
     * track.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED_COPY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_CURRENT_TRACK_AT_BEGINNING = 18;

    /**
     * One file name is passed to the manager for load, expand and save, so all three act on the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio130539_playlist.json";
    /**
     * Handed to the cache service's requestLoadAndDelete as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Radio130539_cache.dat";
    /**
     * Named preferences file for the shuffle and repeat modes, written by setShuffleMode and
     * setRepeatMode. It is separate from the per-activity preferences that hold the scroll
     * position.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Used as the analytics category and as the activity type for analytics; getEventPrefix
     * lowercases it.
     */
    private static final String CLASS_NAME = "Radio";
    private static final String EVENT_PLAY = "Play";
    private static final String EVENT_REFRESH = "Refresh";

    /**
     * Name given to every list this activity builds, both the resource list in onCreate and the
     * header list in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Radio130539/radio_playlist_81";

    /**
     * Last non-negative-one title color from onToolbarSwatchReady, painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * Stays at -1 until onCreate resolves it; the share actions use it to name the app in their
     * fallback text.
     */
    int appNameId = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync outlives the bindings it reads through.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A sound request waiting on a permission, as a request code (1 to 3) plus a playlist
     * position. Each path resets both to -1 once the request is done, refused or cancelled, and
     * onActivityResult retries only when both are set.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while that dialog shows, restored in
     * onCreate, and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Info dialog fields. fillTrackInfo sets them, the saved-state bundle carries them across
     * recreation, and onPrepareDialog hides the section of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight, or null. It is saved as GettingTrackInfo, so a
     * recreated activity treats the lookup as pending and avoids the one-day cache age in
     * loadPlaylist.
     */
    AudioItem trackItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by differsFromLastBad; a match skips the network query. It
     * is carried across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText. It is restored in onCreate, and the Stopped and
     * now-playing handlers compare it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Recomputed by applyToolbarColor. Only iconColor is painted onto the controls there.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind is in flight so that onStart and playTrack do not bind twice; onStop clears
     * it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blink runnable will apply to the time label.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread even
     * when they are posted from a task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True while the info dialog is meant to be shown. It is cleared by the dialog's OK and cancel
     * listeners and kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either by refreshAdapter or by onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the list comes from the manager's expansion. It decides whether onCreate loads the
     * file, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Playing the first row
     * clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioHolder audioHolder;

    /**
     * Binding to the audio service. On connect it reconciles the two lists and runs any pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service reference that all later calls in this class go
            // through.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Title, time and buttons are refreshed before the lists are reconciled, so a
            // reconnect shows what is already playing.
            updateNowPlaying();

            // A paused track of this list restarts the blinking time label, which otherwise starts
            // only on a Paused broadcast.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    // When the service already holds a non-empty list that isSameAs this one, the
                    // activity adopts the service's object, so both share one index and playback
                    // state. A different non-empty list in the service is left untouched.
                    if (playlist.isSameAs(playlistCopy)) {
                        playlist = playlistCopy;

                        // Same player type that every play intent here carries in its PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the shared object so the rows show the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                }
                else {
                    // A missing or empty list in the service is replaced by this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over plain autoplay, and both
                // flags are cleared so playback starts only once.
                // As in refreshAdapter, playback on the same list is never interrupted.
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent();
                if (autoPlayTrack >= 0) {
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayStart)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops here; audioService keeps its last reference.
            // serviceBindRequested also stays set, so onStart will not rebind until onStop clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service, which the context menu and CacheSyncTask query for download
     * state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is switched to its shared file name first, and only then is this
            // activity's cache file passed to requestLoadAndDelete.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioHolder is dropped together with the flag.
            cacheBound = false;
            audioHolder = null;
        }
    };

    // Toggles the elapsed time label while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when blinkOn is true and hides it otherwise, then flips
            // the flag, so successive ticks alternate. stopBlinking forces the label visible so it
            // never stays hidden.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself once a second for as long as the service reports playing. updateNowPlaying
     * queues it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            // With a seek bar the callback is requeued on the seek bar, otherwise on the time
            // label, which is why onStop removes it from both views.
            if (seekBar != null) {
                int seekBarPos = audioService.getPosition();
                // A position of -1 means the service has none: the bar is set to -1 and the label
                // reads 0:00.
                if (seekBarPos != -1) {
                    seekBar.setProgress(seekBarPos);
                    setTimeText(TimeFormatter.format(seekBarPos));
                }
                else {
                    seekBar.setProgress(seekBarPos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
                return;
            }

            // Without a seek bar only the label is updated.
            int seekBarPos = audioService.getPosition();
            if (seekBarPos != -1)
                setTimeText(TimeFormatter.format(seekBarPos));
            else
                setTimeText("0:00");
            if (audioService.isPlaying())
                timeCurrent.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds the share line for one item: the title with a parenthesised list of whichever of
     * album, artist and year are non-empty, the URI appended for remote items, or the bare URI
     * when there is no title. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String year = item.year;

                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "Jazz", no album, artist "Ann", year "1999" gives "Jazz (Ann,
                // 1999)". With none of the three, no parentheses are added.
                if (haveAlbum || haveArtist || haveYear) {
                    currentTitle += " (";
                    if (haveAlbum) {
                        currentTitle += albumTitle;
                        if (haveArtist)
                            currentTitle += ", " + artistName;
                        if (haveYear)
                            currentTitle += ", " + year;
                    }
                    else if (haveArtist) {
                        currentTitle += artistName;
                        if (haveYear)
                            currentTitle += ", " + year;
                    }
                    else if (haveYear)
                        currentTitle += year;

                    currentTitle += ")";
                }
                // Remote items get the URI after a space, as in "Jazz (Ann) http-uri".
                if (item.isRemote()) {
                    if (currentTitle.length() > 0)
                        currentTitle += " ";
                    currentTitle += item.uri;
                }
                text = currentTitle;
            }
            else {
                // No title: the URI alone is used, or an empty text when the URI is empty too.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Parks the request first so the asynchronous permission paths can finish it. With storage
     * permission already granted, the sound is set at once and the record is cleared.
     */
    private void requestRingtone(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int permissionCheckResult =
            ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
            // The request code picks the RingtoneManager type; any other value sets nothing but
            // still clears the record.
            switch (type) {
                case REQUEST_STORAGE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
        else {
            // When the system asks for a rationale, a confirm dialog comes first. OK then requests
            // the permission, while Cancel, any other button or backing out clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType still holds the type here, so the result arrives
                                    // under the same request code as in the direct branch below.
                                    ActivityCompat.requestPermissions(Radio130539.this
                                        , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }
                    , new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else {
                // The sound type itself is the request code; onRequestPermissionsResult maps it
                // back.
                ActivityCompat.requestPermissions(this
                    , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file. The age limit is in
     * milliseconds, and onCreate passes DateUtils.DAY_IN_MILLIS (one day) or 0. The result arrives as a
     * PlaylistManager broadcast.
     */
    private void loadPlaylist(long requestMaxAge) {
        // The LOAD action is addressed explicitly to the manager service class.
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.LOAD", null, this, Radio130539_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", requestMaxAge);

        // The reply is handled by PlaylistManagerReceiver, which is registered only between
        // onStart and onStop.
        startService(loadIntent);
    }

    /**
     * Clears the in-flight markers at once, so a save in between no longer records a pending
     * lookup. The dialog work then runs on the handler's thread: drop the progress dialog, fill
     * the fields, reset the scroll and show the info dialog. It is called from the task listeners,
     * and directly from onPrepareDialog for a stream whose URL matches lastBadHtml.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so it is neither kept nor
                    // restored after this point.
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The result of differsFromLastBad is not used here.
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * The artist, album and year fields are reset to empty on every call, so onPrepareDialog hides
     * those sections. The description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String shoutcastText;
        // Real info means any result other than the instance TrackInfo2.empty() returns.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune". An empty song title leaves "Station" alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + info.getSongTitle()
                    : audioItem.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate. A status of 0 counts as offline.
            shoutcastText =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The service's list can be a separate object, so the mode is written to both lists. It is
     * then stored by enum name under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist playlistCopy;
        if (audioService != null)
            playlistCopy = audioService.getPlaylist();
        else
            playlistCopy = null;
        if (playlistCopy != null)
            playlistCopy.shuffleMode = shuffleMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0)
            showToast(infoMessage);
    }

    /**
     * The service gets the mode through setRepeatMode, this list gets it directly, and it is
     * stored by enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0)
            showToast(infoMessage);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause in place of play only when asked to and when the service holds this list;
     * otherwise play is visible. The buttons are looked up lazily because onStop does not keep
     * them.
     */
    private void updateControls(boolean showPause) {
        boolean show = showPause && isPlayingCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise the service resolves the path
     * and the file's existence decides.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Example: lastBadHtml null and url "x"
     * give true, and a null url gives false.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The parameters shadow the fields, which is why the listeners use qualified names. OK opens
     * the system write-settings screen, whose return reaches onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request)
            , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the settings screen at this application.
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio130539.this.pendingType = -1;
                            Radio130539.this.pendingIndex = -1;
                            break;
                    }
                }
            }
            , new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Radio130539.this.pendingType = -1;
                    Radio130539.this.pendingIndex = -1;
                }
            });
    }

    // Keeps the current track position when a reloaded playlist matches the player's list
    private void syncAfterLoad(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service has no list, the
        // new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches the list shown so far, the index search is skipped.
                // Otherwise the new list must be isSameAs the service list, or the method returns
                // without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service list's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI, and -1 means it was not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copying the state lets the rows show whether the track is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service takes over the new list in every case that reaches this line.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A null or empty text shows nothing; otherwise the one reused Toast gets the new text.
     */
    private void showToast(String contents) {
        if (contents != null && contents.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(contents);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // -1 means no color was supplied: the toolbar theme's primary color is used, and without a
        // toolbar theme iconColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = toolbarTextColor;
            }
        }
        else
            iconColor = toolbarTextColor;

        // The accent falls back to iconColor, and with a toolbar theme it comes from that theme's
        // secondary color, with iconColor passed as its default.
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Only iconColor is applied: as a tint on play, pause and stop, and as the text color of
        // the title and time labels.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(iconColor);
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(iconColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for ringtones a telephony device. Each failure shows a long toast, and only a
     * full pass starts the ringtone service.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String time) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(time);
    }

    /**
     * The list's index is set first, and the item is then read through the adapter. Without an
     * adapter item or a service nothing is sent, though the index change remains.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service receives this list, player type 3 and autoplay off before the PLAY intent
        // with TRACK_INDEX, so it plays from this list.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the label makes the next updateNowPlaying look it up again and set the
            // title, since that method sets the title only when trackTitle is null.
            trackTitle = null;
            // Not bound yet: the same intent is used to bind, and onServiceConnected then
            // refreshes the display.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is recorded even when the label cannot be found, so onSaveInstanceState still
     * keeps it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(text);
    }

    /**
     * Names the sound type for toasts. Callers pass only the three RingtoneManager types, and any
     * other value throws.
     */
    private String getSoundTypeName(int type) {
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
            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventPrefix() {
        return CLASS_NAME.toLowerCase() + "_event";
    }

    /**
     * Stores a list header in the manager's static slot and starts EXPAND with the four resource
     * array ids. The header carries the shared name, the AUTOMATIC source, the current shuffle
     * mode, repeat off and the class name as id. The manager is asked to save after expanding, and
     * the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio130539_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = PLAYLIST_KEY;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Taking the current shuffle mode keeps a refresh from resetting it.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio130539_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio130539_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio130539_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio130539_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio130539_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter with the row layout on first use and only swaps the list afterwards,
     * then restores the saved scroll. A pending autoplay follows, but only once both a list and a
     * service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio130539));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;
        // Example: a stopped service plays the requested row. A service paused on another list
        // plays it too. A paused service on this same list, or any playing service, keeps going.
        // The request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList)
                playTrack(0);
        }
        else
            return;

        // Both autoplay branches end here, so a started or skipped autoplay is never retried; with
        // nothing pending the method returned above.
        autoPlayOnStart = false;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefers this list's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Without a list the cycle in onClick starts from OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the first visible row saved by saveState from this activity's own preferences, with 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Does nothing without a layout manager. It stores the first fully visible row and, when a
     * list exists, its playback state name and current index.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as for an empty list, is stored as row 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * The label is forced visible so that a stop in the hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central test of whether the service holds this activity's list. Button states, broadcasts
     * and prev or next all depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime permission for writing system settings, so writing
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * Looks up the seek bar again because onStop nulls it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * No TelephonyManager counts as a phone; otherwise any phone type except none does.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Acts only while the service holds this list. The title is set only when trackTitle is null,
     * the time comes from the position or reads 0:00, and the buttons follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null)
                    setTitleText(audioService.getNowPlayingText());

                int seekBarPos = audioService.getPosition();
                setTimeText(seekBarPos != -1 ? TimeFormatter.format(seekBarPos) : "0:00");

                if (audioService.isPlaying() && timeCurrent != null) {
                    // The updater is removed before it is posted, so repeated calls leave a single
                    // copy queued.
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The list itself travels through the manager's static slot; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.action.SAVE", null, this, Radio130539_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio130539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventPrefix(); getActivityTitleForAnalytics();
        Analytics.logEvent(CLASS_NAME, EVENT_PLAY, "Radio130539");
    }

    /**
     * Adds entries only for a valid position, using the position as each entry's item id. A null
     * item still gets the sound and share entries under a generic title, but no info or cache
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone needs a telephony device as well as the flag, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri))
                    menu.add(MENU_GROUP_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(MENU_GROUP_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio130539_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CLASS_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the settings screen with permission now granted and a complete record,
     * requestRingtone runs, and it may still ask for storage permission. Without permission the
     * record is cleared. The super call runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1)
                        requestRingtone(pendingType, pendingIndex);
                }
                else
                    pendingType = pendingIndex = -1;
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // prev and next go to the service only while it holds this list. Otherwise they move this
        // list's own index and redraw the rows, or toast when there is no list.
        if (id == R.id.prev) {
            if (isPlayingCurrent())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.play) {
            // Play hands this list to the service whatever it held before, starting at the current
            // index, or at 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventPrefix(); getActivityTitleForAnalytics();
                Analytics.logEvent(CLASS_NAME, EVENT_PLAY, "Radio130539");
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whichever list it holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, shuffleText);
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String shuffleText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, shuffleText);
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    {
                        String repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatText);
                    }
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    {
                        String repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatText);
                    }
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    {
                        String repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatText);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        // An item id of -1 carries no position and goes to the super handler.
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent sendIntent = null;
        switch (groupId) {
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // lookup.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackItem = audioItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;
            }
            // For each sound type the settings permission comes first, and requestRingtone then
            // handles the storage permission.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_STORAGE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_STORAGE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(REQUEST_STORAGE_ALARM, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_STORAGE_ALARM, position);
                    }
                }
                break;
            // The item's share line is sent through the system share chooser, with the app name as
            // a fallback text.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            sendIntent.setType("text/plain");
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Playback starts once the download has finished
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 3, the list id, the
                        // manager's preferences name, the title when not empty, and a
                        // PendingIntent for the manager's LOAD of the saved list file.
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio130539_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        Intent loadIntent = Radio130539_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startServiceAfterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, the download starts directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY and the same PendingIntent starts that
                        // service.
                        if (startServiceAfterDownloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, startServiceAfterDownloadIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", startServiceAfterDownloadIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix(); getActivityTitleForAnalytics();
                            Analytics.logEvent(CLASS_NAME, EVENT_PLAY, "Radio130539");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Downloads for the cache only, without autoplay, again either through the bound
            // service or through a DOWNLOAD intent.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.download(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteFromCache(audioItem.uri);
                    }
                }
                break;

            // Both entries play the row through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED_COPY:
                playTrack(position);
                getEventPrefix(); getActivityTitleForAnalytics();
                Analytics.logEvent(CLASS_NAME, EVENT_PLAY, "Radio130539");
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current track, playback stops and the saved progress returns to 0.
            // For any other row only the progress is reset, which needs the cache service. The
            // rows are redrawn only when something changed.
            case MENU_GROUP_START_CURRENT_TRACK_AT_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean positionChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        positionChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio130539_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, so those
        // lookups find the inflated views. NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept for the share fallback text.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoPending;

        // Restores the dialog state, status text and menu flags. A saved trackItem means a lookup
        // was in flight, so info counts as pending even when no dialog was showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so a recreated activity does not replay. A
            // launch from the notification also suppresses playing the first row.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, the list will arrive as a broadcast, and only the
        // flags are set here. Otherwise an expandable list is loaded from the file, and a fixed
        // list is built from resources and shown at once.
        if (!Radio130539_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this
                , R.array.Radio130539_track_types
                , R.array.Radio130539_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no info pending asks for a file up to one day old,
                // and a recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = PLAYLIST_KEY;

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio130539_track_files
                        , R.array.Radio130539_track_titles
                        , R.array.Radio130539_track_descriptions
                        , R.array.Radio130539_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // The service is usually not bound yet at this point, so refreshAdapter only fills
                // the rows, and autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start during a load, expandability is computed now and also keeps the
            // refresh entry; after recreation the restored flags stand.
            if (savedInstanceState == null)
                playlistExpandable = needRefresh = Playlist.isExpandable(this
                    , R.array.Radio130539_track_types
                    , R.array.Radio130539_track_files);

            // An expansion already running shows the spinner, deferred until the menu exists if
            // need be.
            if (Radio130539_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Theme colors apply until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
            // onSaveInstanceState stop treating the dialog as open.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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

            case DIALOG_TRACK_PROGRESS:
                dlg = new ProgressDialog(this);
                ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                // Cancelling stops only a running lookup; with no task, the dialog is just
                // dismissed.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is kept as an always-visible action with its icon, or removed when the share menu
        // is disabled.
        if (shareMenuEnabled) {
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

        // The refresh entry stays only for expandable lists, and a spinner requested earlier
        // starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels the lookup and stops the blink timer so no callback touches views after destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retValue = false;

        switch (menuItem.getItemId()) {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            // The scroll position is saved before the expansion, so refreshAdapter can restore it
            // when the new list arrives.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventPrefix(); getActivityTitleForAnalytics();
                Analytics.logEvent(CLASS_NAME, EVENT_REFRESH, "Radio130539");
                retValue = true;
                break;
            // The repeat entries do nothing and fall through to the super handler when there is no
            // list.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;

            // Prefers the service's now-playing text unless it is empty or equals no_track, and
            // appends the URI of a remote item. Without a track, the current item of this list is
            // used, and without either, the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = getNowPlayingText(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                retValue = true;
                break;
            }

            // The shuffle entries leave retValue false, so the super handler also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
        }

        // process additional menu options
        if (!retValue)
            retValue = super.onOptionsItemSelected(menuItem);

        return retValue;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
        // Saves the scroll position on every pause.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while it is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                // The artist, album, year, shoutcast and description sections follow one pattern:
                // heading, separator and text are shown with the text when it is non-empty, and
                // all three are hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; it is restored only
                            // when a description section exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;

            case DIALOG_TRACK_PROGRESS:
                final AudioItem audioItem = trackItem;
                // Without an item there is nothing to look up, and the dialog is removed on a
                // later handler turn.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // The lookup branches by kind: a live stream is queried by StreamInfoTask unless
                // its URL matches lastBadHtml, an asset goes through AssetInfoTask, and any other
                // item goes through RemoteInfoTask.
                if (audioItem.type.isLiveStream()) {
                    // A live stream that differsFromLastBad accepts is queried by StreamInfoTask.
                    // Otherwise the dialog shows the empty info at once.
                    if (differsFromLastBad(audioItem.uri)) {
                        trackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    trackItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3", while
                            // an empty or null folder opens "a.mp3".
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the info dialog still appears with
                            // the item title and description and no stream section.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask urlInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] {audioItem.uri});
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
     * The request code selects the sound type, and a denial just drops the request. The record is
     * cleared after every result, including codes passed to the super handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only expandable lists act on restart. An EXPANDED status triggers a fresh expansion,
            // and a SAVED status reloads with a one-day age; any other status does nothing.
            AdManager.reset();
            PlaylistStatus status = Radio130539_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackItem != null)
            outState.putParcelable("GettingTrackInfo", trackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is left out and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and player type 3 unless a bind is already done or in flight.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when missing, so a start without a stop in between does not
        // register them twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // This does nothing until the service is bound; onServiceConnected repeats it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved before unbinding, unless a save is already running.
        if (playlistExpandable && !Radio130539_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // The updater may be queued on either view, so it is removed from both.
        if (timeCurrent != null)
            timeCurrent.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // The views are nulled so they are looked up again; updateNowPlaying then sets the title
        // afresh.
        trackTitle = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 leaves the controls bar background unchanged. The body color is
        // passed on, where -1 again means the theme default.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both ringtone service results are recognised and left without any action.
     */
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAsPlayer is computed before the field is replaced, so it compares the
                // service with the old list, and it is also true when the service holds no list.
                boolean sameAsPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list comes from the manager's static slot and takes over the old list's
                // repeat and shuffle modes.
                Playlist newPlaylist = Radio130539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list is synced, shown, saved back, then given to the service when the
                    // service was playing the old list, and finally the now-playing display is
                    // refreshed.
                    syncAfterLoad(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the list is not saved here and the spinner stops
                // whether or not a list arrived.
                boolean sameAsPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio130539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAfterLoad(playlist);

                    refreshAdapter();

                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev278432.app473381.Radio130539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string is converted by enum name, and only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback of another
            // screen's list leaves these controls alone.
            if (!isPlayingCurrent())
                return;

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the title and the pause button, stops blinking and resets
                    // the progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    // updateNowPlaying also requeues the progress updater for the new track.
                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // clears the title instead, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text.
                String errorMessageText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessageText != null)
                    setTitleText(errorMessageText);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it on a
         * background thread.
         */
        Radio130539 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean doUpdate = false;
            // Needs both a list and a bound cache service; otherwise it reports no change.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean isOnline = NetworkState.isOnline();

                if (radio.audioService != null) {
                    // Computed once before the loop. When the service holds another list, the
                    // current item is AudioItem.empty(), and every match below is also gated on
                    // isPlayingCurrent.
                    boolean isPlayingCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // The loop checks for cancellation on every item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        // Only items the cache service knows as downloaded have their flags and
                        // states checked against the files.
                        if (radio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // Kept items lose their keep flag unless the cached file still exists
                            // on disk.
                            if (cacheItem.cached) {
                                if (!radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(url, false);
                                    doUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item that is not kept gets the keep flag when its
                                // file exists, and goes back to NONE when it does not; either way
                                // the rows need a redraw.
                                if (radio.cacheFileExists(cacheItem.fileName))
                                    radio.audioCacheService.setItemFlag(url, true);
                                else
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                doUpdate = true;
                            }

                            // The state is the one read before any flag or status change above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are only sent to download while data use is allowed,
                            // and only when they are downloadable and not live.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream())
                                    radio.audioCacheService.download(audioItem.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrent)) {
                                // A PLAYING or STREAMING marker on any item that is not the
                                // service's current track of this list becomes STOPPED.
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                doUpdate = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and otherwise unchanged.
                        if (isPlayingCurrent && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    doUpdate = true;
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    doUpdate = true;
                                }
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                doUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // audio service is not available, we can only clean up our cache
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        if (radio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                            // The same file checks as above, without queue handling or playback
                            // states.
                            if (cacheItem.cached) {
                                if (radio.cacheFileExists(cacheItem.fileName))
                                    continue;
                                radio.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (radio.cacheFileExists(cacheItem.fileName))
                                    radio.audioCacheService.setItemFlag(url, true);
                                else
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            doUpdate = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // The Boolean result tells onPostExecute whether to redraw.
            return doUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean doUpdate = (Boolean) result;

            // Rows are redrawn only for a task that was not cancelled and that changed something.
            if (!isCancelled() && doUpdate && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
