/*
 * Shows a fixed list of radio stations or tracks in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService bound alongside it for offline copies. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Radio141072_PlaylistManager, which hands the result back through its shared static playlist and
 * then a local broadcast. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist and undoes all of that. The playback connection, refreshList and the
 * playlist receiver each reconcile this screen's playlist with the service's queue, whichever
 * arrives first, and start any auto-play requested by the launching intent. Context-menu actions
 * lead to sound setting behind write-settings and storage permission checks, sharing, cache
 * downloads, and a track-info dialog filled by background info tasks.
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
 * An activity that plays audio.
 */
public class Radio141072 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.ItemContextListener {

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * File name given to the playlist manager for every load, save and expand request, and for the
     * reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILE = "Radio141072_playlist.json";
    /**
     * Managed dialog ids: showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from codes 1 to 3, which tag storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by setShuffleMode
     * and setRepeatMode.
     */
    private static final String PREFS_NAME = "com.mivorio.dev278432.app473381.AudioActivity";

    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate so an open dialog survives recreation.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for the refresh menu state, the expandable flag and the title text, saved and
     * restored in the same pair of callbacks.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_NEED_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Key under which lastBad7Html is saved and restored.
     */
    private static final String STATE_NEW_HTML = "LastBad7Html";
    /**
     * Key for the parcelable track whose info was still being fetched when the activity was saved.
     */
    private static final String STATE_TRACK_INFO_URI = "GettingTrackInfo";
    /**
     * Keys in the activity-private preferences written by saveListState; only PREF_LIST_INDEX is
     * read back, by restoreScrollPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted onto the player controls.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string before they overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Most methods check it
     * for null because the service may not be connected yet.
     */
    private AudioService audioService; // Remember the audio service
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null only while registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads the
     * dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, restored after layout in onPrepareDialog and
     * reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Dialog text filled by setTrackInfo or restored from the bundle. An empty or null value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it, onPrepareDialog starts the
     * fetch for it, showTrackInfo or a cancel clears it, and it is saved in the bundle so the
     * fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch in progress, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml. A stream whose uri equals this value is not
     * queried and gets empty info instead.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist is handled by the playlist manager (loaded, expanded and saved to
     * file) instead of being built in place. It decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from a notification. It is consumed once by the
     * service connection or by refreshList, whichever finds both the playlist and the service
     * present.
     */
    private boolean shouldAutoPlay; // From Intent
    /**
     * Set when the framework asks to retain an instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only when needRefresh kept it in the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu applies it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item stays in the menu. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be visible. Both dialog buttons clear it, and it is
     * saved so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's own queue when that queue
     * isSameAs it, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioHolder pendingTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet known. Used for
     * share text when a track gives no text.
     */
    int appNameResId = -1;
    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 selects ringtone, notification or alarm,
     * and pendingItemId is the list position to apply it to.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemId = -1;
    /**
     * Read from the player preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colour values, replaced by applyThemeColor in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set before each bindService call so onStart does not bind a second time
     * while a bind from onStart or playTrack is still pending. Both flags are cleared in onStop
     * after unbinding.
     */
    private boolean serviceBound = false; // Remember audio service binding state
    private boolean serviceBinding = false; // Remember audio service binding state
    /**
     * The ringtone, notification and alarm context entries, and their actions, exist only when the
     * matching flag is set. Share starts enabled, both in the context menu and as an action-bar
     * item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Visibility applied to the time view on the next blink tick; flipped on every tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as
     * track-info results from background tasks, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * List position requested by the launching intent's AutoPlayTrack extra. It is read only when
     * there is no saved state, so a rotation does not start it again, and -1 means none.
     */
    private int autoPlayTrack = -1; // From Intent

    /**
     * Runs when bindService from onStart or playTrack completes. It takes the service from the
     * binder, refreshes the controls, then decides which playlist the service should hold and
     * whether to start auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. The value from get() is checked for
            // null below before the service is used.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isRadio();
            // Update UI
            updatePlaybackUi();
            // If the service is already paused on this playlist when the screen binds, the elapsed
            // time starts blinking at once, as it does after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Set the audio service to use the correct playlist
            if (playlist != null && audioService != null) {
                Playlist svcQueue = audioService.getPlaylist();
                if (svcQueue != null && svcQueue.size() != 0) {
                    if (playlist.isSameAs(svcQueue)) {
                        // Use the service's playlist
                        playlist = svcQueue;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        // Refresh adapter with new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on another playlist. For example, if it is paused on this playlist
                // nothing starts, and the user's paused position is kept.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared so a later reconnection does not play it again. The return skips the
                    // generic auto-play below, since a specific track was already handled.
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // Same start rule as above, but from the first track.
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only marks the binding as gone; audioService is not cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service is pointed at the shared cache data file and asked to
            // load and delete this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio141072_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingTask is dropped together with the binding.
            cacheBound = false;
            pendingTask = null;
            isCachingEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Ticks from the blinker alternate the time view between shown and hidden. The flag is
            // flipped after it is applied, so with the flag starting false the first tick hides
            // the time and the next shows it. stopBlinking forces the view visible afterwards.
            if (timeView != null) {
                if (titleBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position once a second. It reschedules itself only while the
            // service reports playing, so the chain ends by itself when playback pauses or stops.
            // A position of -1 means there is no position and is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so onStop's removeCallbacks on that same view
                        // cancels it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the time view alone shows progress, and the next tick is
                // posted on the time view; onStop removes callbacks from both views.
                isRadio();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed answers for this screen: no seek bar, radio mode, now-playing text shown, no caching.
     * isCachingEnabled is what the service connection passes to setAutoPlay, so that value is
     * false.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Repeat mode of this screen's playlist, or OFF when there is none yet.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static String getEventName() {
        // Lower-cases "Radio" and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track, wrapped in the listening_to string. For title "Jazz FM",
     * artist empty, album "Live" and year "1999" the inner text is "Jazz FM (Live, 1999)", and a
     * remote track gets " " plus its uri appended. A null track passes an empty title to the
     * format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String title = "";
        if (track != null) {
            title = track.title;
            // With no title, the uri alone is used, without tags and without appending the uri a
            // second time. With neither a title nor a uri the text is empty.
            if (title == null || title.length() <= 0) {
                // Try to display something useful
                title = track.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = track.uri;
                }
            } else {
                String artistTag = track.artist;
                String albumTag = track.album;
                String yearTag = track.year;
                boolean artistAvailable = artistTag != null && artistTag.length() > 0;
                boolean albumAvailable = albumTag != null && albumTag.length() > 0;
                boolean yearAvailable = yearTag != null && yearTag.length() > 0;
                // The bracket joins whichever of artist, album and year are present, in that
                // order, with ", " between them. It is added only when at least one is present.
                if (artistAvailable || albumAvailable || yearAvailable) {
                    title = title + " (";
                    if (artistAvailable) {
                        title = title + artistTag;
                        if (albumAvailable) {
                            title = title + ", " + albumTag;
                        }
                        if (yearAvailable) {
                            title = title + ", " + yearTag;
                        }
                    } else if (albumAvailable) {
                        title = title + albumTag;
                        if (yearAvailable) {
                            title = title + ", " + yearTag;
                        }
                    } else if (yearAvailable) {
                        title = title + yearTag;
                    }
                    title = title + ")";
                }
                // Remote tracks also show their address, separated by a space unless the title
                // part is empty.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Applies a track as a sound once external storage may be written. Codes 1, 2 and 3 select
     * ringtone, notification and alarm. The pending fields let the rationale dialog and
     * onRequestPermissionsResult finish the same request later.
     */
    private void saveTrackAsSound(int requestCode, int itemId) {
        // This request code is used as a flag (so multiple permissions cannot
        // be requested simultaneously at the moment)
        pendingPermissionCode = requestCode;
        pendingItemId = itemId;

        // Without the storage permission, the request is either explained first with a confirm
        // dialog or made directly. Either way the result comes back through
        // onRequestPermissionsResult under this request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both buttons, so `which`
                        // separates OK, which makes the request, from Cancel, which drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio141072.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionCode);
                                break;
                            default:
                                // Reset permission code and pending item id
                                pendingPermissionCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or a tap outside drops the pending request in
                // the same way as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset permission code and pending item id
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The permission has been granted
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset permission code and pending item id
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing an age limit for the
     * manager to apply. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and NOT_LOADED leads to a full expand.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.LOAD", null,
                this, Radio141072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by info-task listeners and by the fallback paths in onPrepareDialog. The task and
     * pending item are cleared at once, and the UI work is posted so that it runs on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack. Scroll is reset because this is fresh content.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's queue (which may be the
     * same object), then stores it under PLAYLIST_MODE. A null or empty message, as the
     * options-menu paths pass, means no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcQueue;
        if (audioService != null) {
            svcQueue = audioService.getPlaylist();
        } else {
            svcQueue = null;
        }
        if (svcQueue != null) {
            svcQueue.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place when this
                // returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes through the service's own setter rather than its queue's field, then to
     * this playlist, then to preferences under REPEAT_MODE. The toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. When the info is neither null
     * nor the empty instance, the title gains the stream's song title after a blank line, and the
     * metadata text is built from the listener counts and bitrate. Artist, album and year are
     * always blanked, so the dialog hides those sections for info set here.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String metadataText;
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            // Any non-zero status is reported as online; 0 is reported as offline.
            int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            // One line each for status, current and unique listeners, peak, maximum and bitrate,
            // joined with the platform line separator.
            metadataText =
                getString(statusId) + sep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without stream info, only the item's own title and description remain, and the
            // trackInfoShoutcast section is hidden because its text is empty.
            trackInfoTitle = item.title;
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show a dialog to confirm receiving a permission request
     *
     * @param message The explanatory message
     * @param buttonListener The dialog action button handler
     * @param cancelListener The dialog cancel handler
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers must check `which`. The cancel
        // listener covers dismissal without a button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Update the current play/pause status.
     * @param isPlaying Whether the song is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing is reported and the service holds this playlist. For
        // example, if the service is playing another screen's list, this screen still shows Play.
        // The buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        boolean playPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the
        // service turns the name into a path and the file's existence decides.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Use this method to check whether to refresh
    private boolean isNewHtml(String url) {
        // True for any non-null url that differs from lastBad7Html. While lastBad7Html is null,
        // every non-null url counts as new.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Explains the need for the system write-settings grant. OK opens the system screen for this
     * package, and onActivityResult then retries saveTrackAsSound with the stored code and item.
     * Cancel or dismissal drops them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // Track item and code so request can be re-sent
        pendingPermissionCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        // Reset permission code and pending item id
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Reset permission code and pending item id
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Hand the given playlist to the audio service, keeping the position of the track being played.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service a new playlist without losing the track it is on. Callers pass the
        // playlist field itself after replacing it, so the first test compares the service queue
        // with the new list. A null service queue skips the index work and takes the list as it
        // is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcQueue = audioService.getPlaylist();
            if (svcQueue != null) {
                Playlist.prepare();
                // If the service's queue is neither a match for this screen's list nor the same as
                // the new list, it belongs to something else, and the method returns without
                // touching the service.
                if (!svcQueue.matches(playlist)) {
                    if (!svcQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Figure which track is playing
                    int startTrack = svcQueue.getCurrentIndex();
                    if (startTrack == -1 || !AudioItem.areSame(svcQueue.getItem(startTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find matching track
                            startTrack = newPlaylist.indexOf(item);
                            if (startTrack == -1) {
                                // Try matching by uri as well
                                startTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            startTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(startTrack)) {
                        newPlaylist.setCurrentIndex(startTrack);
                    }
                }
                // Update state as well so it can be remembered
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The one reusable Toast is created on first use and then
     * only re-texted.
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

    /**
     * Colours the player controls. -1 means use the primary colour of the toolbar theme; if that
     * theme attribute is missing, the previous primaryColor stays. The play, pause and stop icons
     * are tinted with SRC_IN, so only their shapes take the colour, and the title and time texts
     * are recoloured.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // Use default toolbar theme color from styles.xml
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        // The secondary colour is derived from the chosen primary colour inside the toolbar
        // theme's context, and falls back to the primary colour itself.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified track as a ringtone, notification or alarm sound
     *
     * @param id   the item ID
     * @param type the RingtoneManager sound type
     */
    private void setAsSound(int id, int type) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // position is valid, that the track is not a live stream, and, for ringtones only, that
        // the device has telephony. The first failed check shows its own toast and stops.
        // Otherwise SetRingtoneService does the work in the background and reports to
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position gives null and reaches the could-not-get-item toast instead
                // of an exception from getItem.
                AudioItem track = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start a service to create the ringtone in the background
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", track);
                    // The playlist folder is passed with the item so the service can find the
                    // track's file.
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily because it lives in the stub-inflated controls and is
        // missing until they exist.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Plays the track at a list position. The position becomes the playlist's current index, and
     * the item is checked through the adapter. The service receives the playlist with auto-play
     * off, then a play intent carrying TRACK_INDEX. Nothing is sent while the service is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Update playlist (change track or may be using another list)
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackUi fetches the now-playing text only when titleView is null, so
            // clearing it here makes the title refresh for the new track.
            titleView = null; // Refresh title info for the new track
            // If not yet bound, the same play intent is used to bind, and playbackConnection
            // refreshes the UI once connected. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved text and the
        // checks against no_track stay current.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager sound types are accepted; any other type throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Expand the playlist and show the refresh progress.
     */
    private void refreshPlaylist() {
        // Rebuilds the playlist from resource arrays through the manager. An empty shell with this
        // screen's id and the current shuffle mode is published as the shared playlist before the
        // service starts, the manager expands it from the four arrays and saves it to
        // PLAYLIST_FILE, and the spinner runs until an EXPANDED or ERROR_EXPANDING broadcast
        // arrives.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio141072_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio141072/radio_playlist_88";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is OFF here, but PlaylistManagerReceiver puts back the screen's current repeat
        // and shuffle modes on the expanded list.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio141072_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio141072_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio141072_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio141072_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio141072_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Refresh the list of audio files.
     */
    private void refreshList() {
        // Puts the current playlist into the list, creating the adapter on first use and swapping
        // its playlist later, then scrolls to the saved position. It also handles intent auto-play
        // for the case where the playlist arrives after the service connected; playbackConnection
        // covers the opposite order.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Set the list adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio141072));
        } else {
            // Replace existing playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Handle track selected in intent
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Same start rule as in playbackConnection: start when the service is stopped, or
                // paused on another list. For example, if it is paused on this list, nothing
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves shouldAutoPlay untouched, so a later call can still act on
                // it.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            }
            // Reached only when the service and playlist were both present, so auto-play is
            // consumed once.
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The name is shared with other audio screens of the app, so
        // shuffle and repeat settings are common to them.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from this screen's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists yet.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the position saved by saveListState from the activity-private preferences,
        // defaulting to 0, the top of the list.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstItem = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when there is a playlist, its playback state
     * and current index. Called from onPause and before a refresh, so the list comes back at the
     * same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example an empty list) is stored as 0, so the restore scrolls to
            // the top.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The time view is forced visible, because a blink may have stopped on a hidden tick.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's queue isSameAs this screen's playlist. Broadcasts and
        // button handlers use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant applies, so writing system settings counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        // The seek bar is looked up lazily. Both the bar and the time text go back to the start.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony; only a phone type of NONE
        // means no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Without the menu item, the request is remembered and onCreateOptionsMenu calls this
        // again. After the spinner is applied the flag is cleared, so the saved flag is true only
        // while a request is still pending.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            refreshSpinning = false;
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Always clears the pending flag, so a later menu creation does not start the spinner
        // again.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        // The blinker runs the visibility toggle defined above until stopBlinking.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Update the track title and time.
     */
    private void updatePlaybackUi() {
        // Refreshes the controls only when the service holds this playlist. The title is fetched
        // only while titleView is null, which is after onStop or playTrack. Position -1 shows
        // 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Start progress updater
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The current playlist is published as the shared playlist before the SAVE request is
        // started, so the manager can write that list to PLAYLIST_FILE.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.action.SAVE", null,
                this, Radio141072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio141072_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        // Start playing audio service with active playlist and play track at item position
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141072");
    }

    /**
     * Show context menu for a track item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // The group id of each entry encodes its action, and the item id carries the list
        // position; onContextItemSelected switches on both. Group 1 is ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info, 12 download and 19 delete from cache.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            // The track-info entry needs a real item, so a null item gets only the generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Phone intents fail without a standard radio
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(19, itemId, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, itemId, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title text handed to the base class for analytics.
        return getString(R.string.Radio141072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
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
        // Asks the shared ParentChecker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the grant is now present and a request is
        // pending, saveTrackAsSound runs again, which still checks the storage permission.
        // Otherwise the pending request is dropped. The base class receives every result.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check if requested permission was granted
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemId != -1) {
                    // Attempt the set ringtone action again
                    saveTrackAsSound(pendingPermissionCode, pendingItemId);
                }
            } else {
                // Reset permission code and pending item id
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist. Pause and stop are forwarded to the service. The shuffle and
     * repeat indicators go to toggleMode.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141072");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Go to previous track
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // No track is playing - go back by one track
                playlist.previous();
                // Redraw the list to show the new position
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Go to next track
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // No track is playing - go forward by one track
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                // Redraw the list to show the new position
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle ||
                viewId == R.id.indicator_repeat) {
            toggleMode(v);
        }
    }

    /**
     * Handle an indicator (toggle) button. Alternate between shuffle modes, or
     * loop repeat modes.
     */
    private void toggleMode(View v) {
        // Shuffle flips between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
        if (v.getId() == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle button pressed while shuffle is off
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Shuffle button pressed while shuffle is on
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else {
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position. -1 marks an entry not made by onCreateItemContextMenu,
        // so the base class handles it.
        int itemId = item.getItemId(); // Adapter position
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the track and shows the progress dialog; onPrepareDialog for
        // that dialog starts the actual fetch.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // For each sound type the write-settings grant is checked first. saveTrackAsSound then
            // handles the storage permission, and requestWriteSettingsPermission resumes the same
            // code through onActivityResult.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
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
            // Starts a download that plays when finished. The play PendingIntent carries the
            // position, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads the playlist from PLAYLIST_FILE in case the service is not running when the
            // download ends.
            case 11: { // Download track and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // PendingIntents are matched by request code and intent action, not
                        // extras, and flags 0 reuse an existing one with its old extras. Fresh
                        // codes from RequestCodes.next keep each download's play and reload
                        // intents separate.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String title = track.title;
                        // Set up pending intent to play the track, and start downloading it
                        Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", audioPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio141072_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        // Include a way to recreate the playlist in case the service
                        // isn't running when the download finishes
                        Intent loadIntent = Radio141072_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The bound cache service is called directly. Without it, a DOWNLOAD
                        // intent with the same autoplay intent starts the cache service.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio141072");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Same fallback as above: call the bound service, or otherwise start it
                        // with a DOWNLOAD intent without autoplay.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(track.uri);
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141072");
                break;
            // Pause and stop act only when the service holds this playlist and that row is its
            // current track, so acting on another row cannot interrupt playback.
            case 16: // Pause audio if this track is playing
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop audio if this track is playing
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // If the row is the track now playing from this list, playback stops first. Either
            // way, the cached progress of the row's uri returns to 0 when the cache service is
            // bound, and the rows are redrawn only if something changed.
            case 18: // Stop and reset the cached item
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached audio file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Same split as downloading: the bound service deletes directly, otherwise
                        // a DELETE intent starts the cache service.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(track.uri);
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
     * Order matters. Controls are inflated and wired before lookups that use them, the recycler is
     * set up before refreshList can fill it, and saved state is restored before the playlist
     * decisions that read showingTrackInfo, needRefresh and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141072_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout defines rather than replacing it with the
            // stub's inflated id.
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // Set initial values based on saved state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(STATE_NEW_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_URI);
            // A saved pending track means a fetch was still running, so the track-info state
            // counts as being restored.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restore status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The title text is restored straight into the view, so an error or track title
            // survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_NEED_PROGRESS_ACTION);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Playlist playback parameters may be passed in by intent
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Only a fresh start reads the requested track, so recreation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only autoplay on a new start
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // Create playlist
        if (!Radio141072_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141072_track_types, R.array.Radio141072_track_files);

            if (playlistExpandable) {
                // Load existing playlist file
                needRefresh = true;
                // The age limit is one day normally, and 0 while the track-info dialog is shown or
                // being restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio141072/radio_playlist_88";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio141072_track_files,
                        R.array.Radio141072_track_titles, R.array.Radio141072_track_descriptions,
                        R.array.Radio141072_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio141072_track_types, R.array.Radio141072_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio141072_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Force volume keys to control media, not ringer or alarm
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colour until onToolbarSwatchReady supplies another.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once and then reused; onPrepareDialog fills them each time
        // they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Create dialog with a scrollview for text
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and discards the dialog. With
                // no task it does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Stop connecting
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon when enabled, and removed from the
        // menu otherwise.
        if (shareInMenu) {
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

        // Hide the refresh menu item if the playlist can't be refreshed
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its result from being posted to a destroyed activity. The
        // service reference is dropped and the blinker stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen has no current-track jump and only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first so the refreshList that follows the expand can
                // restore it.
                saveListState(); // Save current position
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141072");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist. Without one they are left unhandled and go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track placeholder, and appends the uri of a remote current item. Without a
                // service track, the playlist's current item is used; with neither, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // Append URL
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle choices are applied, then reported as unhandled, so the base class also
                // sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items this switch leaves unhandled, including the shuffle choices, go on to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember list position
        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores one after
     * recreation, which is why the fetch is started here and not at the click.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info view only while the dialog should be showing. An empty title shows
            // the no-title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView metadata = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, trackInfoShoutcast, description) shows its
                // heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (metadata != null) {
                        metadata.setText(trackInfoArtist);
                        metadata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (metadata != null) {
                        metadata.setVisibility(View.GONE);
                    }
                }
                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                metadata = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (metadata != null) {
                        metadata.setText(trackInfoAlbum);
                        metadata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (metadata != null) {
                        metadata.setVisibility(View.GONE);
                    }
                }
                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                metadata = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (metadata != null) {
                        metadata.setText(trackInfoYear);
                        metadata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (metadata != null) {
                        metadata.setVisibility(View.GONE);
                    }
                }
                // Metadata from Shoutcast or other stream provider
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                metadata = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (metadata != null) {
                        metadata.setText(trackInfoShoutcast);
                        metadata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (metadata != null) {
                        metadata.setVisibility(View.GONE);
                    }
                }
                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                metadata = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (metadata != null) {
                        metadata.setText(trackInfoDescription);
                        metadata.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, because
                        // scrolling before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (metadata != null) {
                        metadata.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by track kind: live streams, asset files, or remote files. Each
            // listener calls showTrackInfo, which replaces the spinner with the info dialog.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Get the stream information
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track; // Use with dialog updates/rotations
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(track, info);
                            }
                        });
                        trackInfoTask = streamInfoTask; // May be used with dialog cancellation
                        streamInfoTask.execute(track.uri);
                        return;
                    }
                    // Stream info not attempted
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = track; // Use with dialog updates/rotations
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 info) {
                        showTrackInfo(track, info);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String trackUri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder means the uri is already the asset path. For
                        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                        assetInfoTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Online file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(track.uri);
                return;
            }
            // Track is null
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the values saveTrackAsSound passed as request codes. A grant applies
        // the stored item; a denial or empty result does nothing. Other codes go to the base
        // class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset permission code
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-backed playlists, the manager's last status decides what happens on return.
        // EXPANDED runs a fresh expand, and SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio141072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag only; the base class decides what is retained.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Mirrors the restore in onCreate. The dialog scroll offset is read live from the view,
        // and only while the dialog is showing.
        super.onSaveInstanceState(savedState);

        // A fetch still running is saved, so onPrepareDialog can start it again after recreation.
        if (pendingTrackItem != null) {
            savedState.putParcelable(STATE_TRACK_INFO_URI, pendingTrackItem);
        }
        savedState.putString(STATE_NEW_HTML, lastBad7Html);

        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean(STATE_NEED_PROGRESS_ACTION, refreshSpinning);
        savedState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        savedState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change made elsewhere
        // applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service unless already bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create audio service receiver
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

        // Create ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This call does nothing until the service is connected; the connection callback repeats
        // it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed playlist is saved on stop, unless the manager is already saving or
        // expanding and will write the file itself.
        if (playlistExpandable && !Radio141072_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop updating UI if audio was bound
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for broadcasts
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

        // The updater may be queued on either view, so both queues are cleared.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Fix view leak
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int navigationIconColor) {
        // A background of -1 means no swatch colour, so the controls keep their background. The
        // icon colour is passed on in any case, and -1 there means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Need to recolor player controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(navigationIconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Layout hosting the recycler, the control stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver to listen for intents from the SetRingtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are recognised but lead to no screen change.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing really
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
                // Nothing really
            }
        }
    }

    /**
     * Broadcast receiver to listen for intents from the PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the playlist manager: a loaded or expanded list replaces this
            // screen's playlist, a missing file triggers an expand, and an expand error stops the
            // spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether we were playing
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist svcQueue = audioService.getPlaylist();
                    // isPlaying is true when the service has no queue or is on the old playlist,
                    // so that it can be handed the new list below.
                    isPlaying = (svcQueue == null) || svcQueue.isSameAs(playlist);
                }
                // Override the saved settings
                Playlist.RepeatMode sRepeatMode = getRepeatMode();
                Playlist.ShuffleMode sShuffleMode = getPlaylistMode();
                Playlist nPlaylist = Radio141072_PlaylistManager.getSharedPlaylist();
                if (nPlaylist != null) {
                    playlist = nPlaylist; // Use the new playlist
                    // Modify playlist with user settings
                    playlist.repeatMode = sRepeatMode;
                    playlist.shuffleMode = sShuffleMode;
                    // Order: move the service to the new list without losing its track, show the
                    // list, then save it with the restored modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // isPlaying can only be true when audioService was non-null above, so the
                    // service is present here.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    isRadio();
                    updatePlaybackUi();
                    // Resumes blinking when the service is paused on the newly loaded list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether we were playing
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist svcQueue = audioService.getPlaylist();
                    isPlaying = (svcQueue == null) || svcQueue.isSameAs(playlist);
                }
                // Override the saved settings
                Playlist.RepeatMode sRepeatMode = getRepeatMode();
                Playlist.ShuffleMode sShuffleMode = getPlaylistMode();
                Playlist nPlaylist = Radio141072_PlaylistManager.getSharedPlaylist();
                // Same steps as a load, without saving, since the expand request already asked the
                // manager to save. The spinner stops even when no playlist came back.
                if (nPlaylist != null) {
                    playlist = nPlaylist;
                    // Modify playlist with user settings
                    playlist.repeatMode = sRepeatMode;
                    playlist.shuffleMode = sShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing really
            } else if ("com.mivorio.dev278432.app473381.Radio141072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. Only ERROR_EXPANDING changes anything: it
                // stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * A BroadcastReceiver class to listen for intents from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies service broadcasts to the controls, but only while the service is on this
            // screen's playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Audio service is not playing anything we care about
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name. Preparing shows the title early and
                // resets progress. Stopped resets and shows Play. Playing restarts the updater.
                // Paused blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            // Update title early
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Don't cover up service error
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        isRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0. With a seek bar, the bar and the time
                    // are both updated.
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }
                isRadio();
                int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track placeholder. A new text arriving while
                // the service is stopped, with a title other than that placeholder, is blanked
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track); // Need to display something
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't cover up service error
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                // Not presently used
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error messages go into the title, and statusText keeps them for the checks
                // above.
                String msg = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and list through it.
         */
        Radio141072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean cacheAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, a placeholder item is used so that no
                    // track counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Checks isCancelled on each step, so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when the network is online and the
                                // track is downloadable and not live. A PLAYING or STREAMING
                                // record for a track that is not current becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag fixes run; play states are
                    // not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // false unless some record was changed above.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, an unchanged cache or a missing list causes no redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
