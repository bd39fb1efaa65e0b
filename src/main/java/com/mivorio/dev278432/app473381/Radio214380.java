/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService handling offline copies of downloadable tracks. The playlist is either
 * built straight from resource arrays in onCreate or loaded and expanded by
 * Radio214380_PlaylistManager, whose local broadcasts hand the result back through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop releases them, so service events reach the screen only between those calls. The activity
 * and the service share a Playlist instance whenever isSameAs matches, and isPlaybackActive
 * decides whether service broadcasts and controls apply here. Ringtone setting passes pendingType
 * and pendingTrack through a settings screen and a runtime permission request before
 * SetRingtoneService is started.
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

public class Radio214380 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog(DIALOG_BUSY) starts a track info fetch, and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    private static boolean playbackEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker(); // Used to determine if "Up" button (parent of this activity) should be shown.

    /**
     * Created with the activity, so runnables posted from task listeners run on the activity's
     * thread, where dialogs and toasts are touched.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Compared with 0xffffffff in onCreate and replaced by AppInfo.getAppNameId while it still
     * holds that value; the share actions use it to build a fallback text from the app name.
     */
    int appNameId = 0xffffffff;

    /**
     * Both colours are overwritten by applyThemeColor, which onCreate and onToolbarSwatchReady
     * call; themeColorDark starts equal to themeColor and is then derived from the toolbar theme
     * when one exists.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorDark = 0xdfffffff;
    private CacheSyncTask cacheTask;

    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and saved so a recreated activity knows to show it again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved and restored across recreation so the dialog can be rebuilt without a new
     * fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; set before DIALOG_BUSY is shown and cleared when a result
     * or failure arrives. It is saved as a Parcelable, so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the busy dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream url by hasNewHtml to decide whether a live stream fetch is attempted;
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle; saved in onSaveInstanceState and written back to the
     * title view in onCreate.
     */
    private String statusText;
    /**
     * Both autostart values are consumed once, by whichever of onServiceConnected or refreshList
     * first runs with both a playlist and a service; each then resets them so a rebind or list
     * refresh cannot start playback again.
     */
    private boolean autoPlay;        // Start playback automatically?
    private int autoPlayTrack = -1;  // Start the specified track automatically?
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshSpinner when the refresh menu item does not yet exist; onCreateOptionsMenu
     * then starts the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays need expansion by the playlist manager; it selects the
     * load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * The list's playlist; it is replaced by the service's instance when both are the same
     * playlist, and by the manager's result when a load or expansion finishes.
     */
    private Playlist playlist;

    /**
     * -1 in both means no request is pending; the values outlive the confirm dialog, the
     * write-settings screen and the permission prompt, and every path that ends a request resets
     * both.
     */
    private int pendingType = -1;        // Type of pending ringtone request
    private int pendingTrack = -1;       // Track index of pending ringtone request

    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested
     * stops onStart from issuing a second bind while one is pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioHolder cacheConnection;

    /**
     * Gate both the context menu entries and their handlers; each flag is checked again when an
     * item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Toggle read by the blinker; when true, the next tick shows the elapsed time label, otherwise
     * it hides it.
     */
    private boolean labelBlinking = false;

    /**
     * Views looked up lazily and cached; onStop drops the seek bar and title view so they are
     * looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connection the service instance is taken from the binder, the controls are refreshed, the
     * playlist is either adopted from the service or handed to it, and the once-only autostart
     * runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // While the service is paused on this playlist, blinking of the elapsed time label is
            // stopped.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our instance so both
                // share current index and state; an empty or missing one receives ours. A
                // different non-empty service playlist is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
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
                // An explicit track from the launching intent wins over plain autoplay. Both flags
                // are cleared so the start happens only once per bind. As in refreshList, a start is
                // issued only if the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackActive());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on every bind, including the rebind after each onStop and onStart, so both
            // cache requests repeat each time the activity becomes visible.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio214380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the visibility of the elapsed time label while playback is paused or stopped.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (labelBlinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinking = !labelBlinking;
            }
        }
    });

    /**
     * Reads the service position once per run and reposts itself 1000 ms later only while
     * isPlaying is true, so the chain ends by itself when playback pauses or stops. It posts to
     * the seek bar when there is one, otherwise to the time label, and onStop removes it from
     * both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted, and the seek
                    // bar receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated, and the repost uses the
                // label.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and label text: the title, then a parenthesised list of the non-empty
     * artist, album and year, then the uri for remote items; without a title the uri alone is
     * used. The result is always passed through the listening_to string. Example: title "Song",
     * empty artist, album "A", year "1999" gives "Song (A, 1999)".
     */
    private String buildTrackLabel(AudioItem currentItem) {
        String trackLabel = "";

        if (currentItem != null) {
            String trackTitle = currentItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = currentItem.artist;
                String trackAlbum = currentItem.album;
                String trackYear = currentItem.year;
                boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean haveYear = ((trackYear != null) && (trackYear.length() > 0));

                trackLabel = trackTitle;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a title with none of them stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel += " (";
                    // Parts are joined with ", " in the order artist, album, year, skipping empty
                    // ones; artist "B" and year "2001" give "(B, 2001)".
                    if (haveArtist) {
                        trackLabel += trackArtist;
                        if (haveAlbum) {
                            trackLabel += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        trackLabel += trackAlbum;
                        if (haveYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackLabel += trackYear;
                    }
                    trackLabel += ")";
                }

                // Remote items get their uri after a space, for example "Song (A) " followed by
                // the uri.
                if (currentItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += currentItem.uri;
                }
            } else {
                // With no title the label is the uri when it is non-empty, otherwise it stays
                // empty.
                String uri = currentItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackLabel = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Stores the request first so the permission callback can finish it. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks directly, using the type (1, 2 or
     * 3) as the request code; with the permission already held it sets the sound at once and
     * clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, so
                                        // onRequestPermissionsResult lands in the case with the
                                        // same number and uses pendingTrack.
                                        ActivityCompat.requestPermissions(Radio214380.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    // Any button other than OK clears the pending values, so a
                                    // later onActivityResult cannot resume the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }

        } else {
            // The mapping 1 ringtone, 2 notification, 3 alarm matches the context menu group ids
            // and the permission request codes; any other type sets nothing, but the pending
            // values are still cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * through. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second starts an expansion. Callers pass 0 or one day,
     * 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.action.LOAD",
                null, // uri
                Radio214380.this, // context
                Radio214380_PlaylistManager.class); // receiver
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio214380_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, then posts to the handler to close the busy dialog,
     * fill the track info fields and open the track info dialog, whose contents onPrepareDialog
     * builds from those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);

                    String shoutcastInfo = "";
                    // The check against TrackInfo2.empty() compares references; null or that
                    // instance gives a title-only dialog with no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String ls = System.getProperty("line.separator");

                        // A non-empty stream song title is appended after two line separators, so
                        // "Station" and "Tune" give "Station", a blank line, then "Tune".
                        String streamName = trackInfo.getSongTitle();
                        if (streamName.length() > 0) {
                            trackInfoTitle = item.title + ls + ls + streamName;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is reported as offline and any other value as online.
                        boolean isOnline = trackInfo.status != 0;
                        String onlineStatus = getString((isOnline) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        shoutcastInfo = onlineStatus + ls +
                                currentListeners + ls +
                                peakListeners + ls +
                                maxListeners + ls +
                                bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections, and the description starts scrolled to the top.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be separate objects, then stores the mode name under PLAYLIST_MODE. A toast appears only for
     * a non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            // This local shadows the field and holds the service's playlist.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode and the name is stored
     * under REPEAT_MODE; commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows or hides the Play and Pause buttons as needed.
     *
     * @param playing Specify true if the player is playing; false if it is paused or stopped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist; a service playing
        // another playlist still shows Play here. When both buttons are found, exactly one is
        // visible.
        boolean showPauseButton = (playing && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests whether the specified <code>newHtml</code> is different than html that previously failed.
     * This prevents us from repeatedly trying to retrieve html that fails in some unrecoverable way.
     *
     * @return true if the specified HTML is new (different than html that previously failed).
     */
    private boolean hasNewHtml(String newHtml) {
        // Null never counts as new, and a url equal to lastBadHtml returns false, which makes
        // onPrepareDialog skip the fetch.
        return (newHtml != null) && (!newHtml.equals(lastBadHtml));
    }

    /**
     * Write-settings access is granted on a system settings screen, not by a runtime prompt. This
     * opens that screen for the package with request code 50, and onActivityResult resumes with
     * the stored values once canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    // Brings the new playlist's current track in line with the one the audio service is playing,
    // then hands the playlist to the service.
    private void saveTracks(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Re-alignment happens only when the service's playlist does not match the current
                // field but isSameAs the new one; if it is the same as neither, the method returns
                // without handing anything to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the one being
                    // played; otherwise the new playlist is searched by item, then by uri.
                    // Example: the service index points at X while Y plays, and Y sits at 2 in the
                    // new list, so index 2 is used.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when nothing matched, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the list draws the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs the cached time label, which exists only after getCurrentTimeView has run; the label
     * is made visible as blinking starts.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created once and reused.
     */
    private void showToast(String messageStr) {
        if ((messageStr != null) && (messageStr.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageStr);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified color found in the toolbar swatch to places where we want the theme color applied.<br>
     */
    private void applyThemeColor(int newThemeColor) {
        // For 0xffffffff the colour comes from the toolbar theme's primary colour; without a
        // toolbar theme themeColor keeps its previous value. Any other value is used as given.
        if (newThemeColor == 0xffffffff) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, themeId);
                newThemeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                themeColor = newThemeColor;
            }
        } else {
            themeColor = newThemeColor;
        }

        themeColorDark = themeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, themeId);
            // The dark variant blends the toolbar theme's colour with the theme color. Without a
            // toolbar theme it equals themeColor.
            themeColorDark = ThemeUtils.getSecondaryColor(toolbarTheme, themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour; play, pause and stop are tinted,
        // and the title and elapsed time text are coloured.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(themeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(themeColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and a phone device when a ringtone is asked for. Each failure shows a long toast; on
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtonePurpose) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Radio214380.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtonePurpose)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedTrack = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedTrack = playlist.getItem(trackIndex);
            }
            if (selectedTrack != null) {

                if (selectedTrack.type.isLiveStream()) {
                    Toast.makeText(
                            Radio214380.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtonePurpose)),
                            Toast.LENGTH_LONG
                    ).show();

                } else {
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still proceed.
                    if (!isPhoneDevice()) {
                        if (ringtonePurpose == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    Radio214380.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                    }

                    Intent svcIntent = new Intent(Radio214380.this, SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                    svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtonePurpose);
                    startService(svcIntent);
                }

            } else {
                Toast.makeText(
                        Radio214380.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    Radio214380.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service each time before starting it, sending
                    // the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String analyticsEvent = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio214380");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the list's current index moves and the list is redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio214380.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist, else
                // the list advances in MANUAL mode and redraws.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio214380.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getPlayMode.
                Playlist.ShuffleMode mode = getPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each.
                // Without a playlist the mode is read as OFF, so the first press sets ONE_TRACK on
                // the service and in the preferences.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, for example from a row that has no adapter position, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        String analyticsEvent = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio214380");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id of each item encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. Ids: 6 info, 1 ringtone (phones only), 2
        // notification, 3 alarm, 4 share, then 12 download or 19 delete from cache.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selectedTrack = playlist.getItem(trackIndex);
                if (selectedTrack != null) {
                    menu.setHeaderTitle(selectedTrack.title);
                    menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (isPhoneDevice()) {
                        menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The offline cache's items for a file that can be downloaded
                if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                    // Without a bound cache service the cache cannot be asked, so Download is
                    // offered.
                    if (audioCacheService != null && audioCacheService.isCached(selectedTrack.uri)) {
                        menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                    } else {
                        menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio214380_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen: if the permission is now held and
        // both pending values are set, the ringtone request resumes, otherwise they are cleared.
        // super always runs afterwards.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        setRingtoneWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items whose id is -1 do not carry a track index and go straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Each of groups 1 to 3 rechecks its flag, then goes to the storage permission
                // step when settings are writable, or to the settings screen first. The item is
                // consumed even when the flag is false.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                // Shares the track label; an empty label falls back to the app name, missing data
                // shows a toast, and the chooser starts only when an intent was built.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(trackIndex);
                        if (selectedTrack != null) {
                            String trackInfo = buildTrackLabel(selectedTrack);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(
                                    Radio214380.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                Radio214380.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            case 6:
                // Stores the item and shows the busy dialog; onPrepareDialog then starts the
                // matching info task.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        pendingItem = selectedTrack;
                        showDialog(DIALOG_BUSY);
                    }
                }
                return true;

            case 11:
                // Downloads the track and plays it afterwards through a PendingIntent that starts
                // AudioService with the track index, playlist id, manager prefix, title and a
                // nested PendingIntent to reload the playlist. The cache service is called
                // directly when bound, otherwise it gets a DOWNLOAD intent with AUTOPLAY true.
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && !selectedTrack.type.isLiveStream()) {
                        final int downloadRequestCode = RequestCodes.next();
                        final Playlist playlistRef = playlist;
                        final String itemTitle = selectedTrack.title;
                        final Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlistRef.playlistId);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio214380_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", itemTitle);
                        }

                        final Intent loadPlaylistIntent = Radio214380_PlaylistManager.createLoadIntent(
                                this,
                                "Radio214380_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and reload intents are not matched to each other or to
                        // earlier ones.
                        PendingIntent loadPlaylistPendingIntent = PendingIntent
                                .getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedTrack.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                        null, // uri
                                        getApplicationContext(), // context
                                        AudioCacheService.class); // receiver
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            String analyticsEvent = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio214380");

                        } else {
                            Toast.makeText(
                                    Radio214380.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                return true;

            case 12:
                // Plain download with no autoplay; without a bound cache service a DOWNLOAD intent
                // with AUTOPLAY false is sent.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && !selectedTrack.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedTrack.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
                                    null, // uri
                                    getApplicationContext(), // context
                                    AudioCacheService.class); // receiver
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                return true;

            case 14:
            case 15:
            {
                playTrack(trackIndex);

                String analyticsEvent = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio214380");
            }
            return true;

            case 16:
                // Pause and stop (groups 16 and 17) act only when the chosen track is the current
                // one in the service's playlist.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaybackActive = ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex)));

                    if (isPlaybackActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaybackActive = ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex)));

                    if (isPlaybackActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18:
                // Resets the stored progress to 0; if the track is the one the service plays,
                // playback stops first. The list redraws only when a reset happened, which needs
                // the service to hold the track or the cache service to be bound.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    boolean isPlaybackActive = ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex)));

                    if (isPlaybackActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
                return true;

            case 19:
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedTrack.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
                                    null, // uri
                                    getApplicationContext(), // context
                                    AudioCacheService.class); // receiver
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedTrack.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio214380_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
        // id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three playback buttons are cached and routed to onClick.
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
        recyclerView.setLayoutManager(layoutManager); // needed by recyclerView

        // Retrieve the theme colors to be used by the activity and its views, buttons, etc.
        if (appNameId == 0xffffffff) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a fetch was in progress; it
        // later selects a playlist load with age 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autostart track is read only on a fresh start, so recreation does not replay it;
            // plain autoplay is off after a restore or when launched from a notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = !((savedInstanceState != null) || fromNotification);

        // If the manager is idle, an expandable playlist is loaded from its saved file, otherwise
        // the playlist is built from the resource arrays and shown at once. If the manager is
        // busy, the result comes later by broadcast and only the spinner is shown while it
        // expands.
        if (!Radio214380_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio214380_track_types,
                    R.array.Radio214380_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 1000L * 60 * 60 * 24 is 86,400,000 ms, one day; the long literal keeps the
                    // product in long arithmetic.
                    age = 1000L * 60 * 60 * 24;
                }
                loadPlaylist(age);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio214380/radio_playlist_71";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio214380_track_files,
                        R.array.Radio214380_track_titles,
                        R.array.Radio214380_track_descriptions,
                        R.array.Radio214380_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlayMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio214380_track_types,
                        R.array.Radio214380_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Radio214380_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff makes applyThemeColor take the colour from the toolbar theme.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // The busy dialog's cancel stops the running task and clears the pending fetch; the track
        // info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can read it.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_BUSY:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_BUSY);
                        }
                    }
                });
                dialog = pd;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        // The share item is pinned to the toolbar when enabled, otherwise removed.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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

        // The refresh item is kept only when needed; if a spinner was requested before the menu
        // existed, it starts now. Without the item refreshMenuItem is null, so showRefreshSpinner
        // only records the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The pending task is cancelled and the service reference dropped before super runs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                processed = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position before expansion replaces the list, so
                // refreshList can restore it.
                saveListState();

                expandPlaylist();

                String analyticsEvent = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio214380");

                processed = true;
                break;

            case R.id.share: {
                String trackInfo = "";
                // Share prefers the service's now-playing text whenever the service has a track,
                // even from another playlist; text equal to no_track counts as empty, and remote
                // items add their uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String albumTitle = audioService.getNowPlayingText();
                    if ((albumTitle != null) && (albumTitle.length() > 0) && (!albumTitle.equals(getString(R.string.no_track)))) {
                        trackInfo = (getString(R.string.listening_to, albumTitle));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }

                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = buildTrackLabel(currentItem);
                    }
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);

                processed = true;
                break;
            }

            // The shuffle entries leave processed false, so super also receives them after the
            // mode is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise super handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, playback state name and current index are stored each time the activity
        // pauses.
        saveListState();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTitleText != null) {
                            // A null or empty title shows the track_has_no_title string.
                            String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            trackInfoTitleText.setText(titleText);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setText(trackInfoArtist);
                                trackInfoArtistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setText(trackInfoAlbum);
                                trackInfoAlbumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearText != null) {
                                trackInfoYearText.setText(trackInfoYear);
                                trackInfoYearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (trackInfoYearText != null) {
                                trackInfoYearText.setVisibility(View.GONE);
                            }
                        }


                        View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutHeading != null) {
                                shoutHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutLine != null) {
                                shoutLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutText != null) {
                                trackInfoShoutText.setText(trackInfoShoutcast);
                                trackInfoShoutText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutHeading != null) {
                                shoutHeading.setVisibility(View.GONE);
                            }
                            if (shoutLine != null) {
                                shoutLine.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutText != null) {
                                trackInfoShoutText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setText(trackInfoDescription);
                                trackInfoDescriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has been
                                    // laid out; before layout the scroll view cannot move yet.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_BUSY:
                // The item is copied into a final local so the listeners keep it after pendingItem
                // is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Network operations must not run on the main thread, so the stream info
                        // is fetched by an AsyncTask.
                        String htmlUrl = item.uri;
                        // A url equal to lastBadHtml skips the fetch and passes
                        // TrackInfo2.empty(), which produces a title-only dialog.
                        if (hasNewHtml(htmlUrl)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    // A null result clears the pending state and posts dismissal
                                    // of the busy dialog plus a failure toast.
                                    if (trackInfo != null) {
                                        showTrackInfo(item, trackInfo);
                                        return;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_BUSY);
                                                Toast.makeText(
                                                        Radio214380.this,
                                                        getString(R.string.unable_to_get_track_info),
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(htmlUrl);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                if (trackInfo != null) {
                                    showTrackInfo(item, trackInfo);
                                    return;
                                }
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_BUSY);
                                            Toast.makeText(
                                                    Radio214380.this,
                                                    getString(R.string.unable_to_get_track_info),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with a non-empty playlist folder: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3". An IOException from openFd
                        // takes the same failure path.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetFile = item.uri;
                                String trackFolder = (playlist != null) ? playlist.folder : null;
                                if ((trackFolder != null) && (!"".equals(trackFolder))) {
                                    assetFile = trackFolder + "/" + assetFile;
                                }

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFile);
                                assetTask.execute(assetDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_BUSY);
                                            Toast.makeText(
                                                    Radio214380.this,
                                                    getString(R.string.unable_to_get_track_info),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other items are fetched by uri with RemoteInfoTask.
                            RemoteInfoTask trackInfoTask = new RemoteInfoTask(listener);
                            pendingTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        }
                    }

                } else {
                    // With no pending item, for example after recreation with no fetch in
                    // progress, the busy dialog is only dismissed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_BUSY);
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request code is the pending type; on a grant the stored track is used. The pending
        // values are cleared afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: EXPANDED status triggers a new expansion, SAVED a load
        // with a one-day age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio214380_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = 1000L * 60 * 60 * 24;
                loadPlaylist(age);
            }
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate restores 0.
        super.onSaveInstanceState(outState);

        // A saved pendingItem is restored in onCreate and makes onPrepareDialog restart the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        super.onStart();
        // The player type is reloaded from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bindRequested guard keeps a second bind from being issued while the first is still
        // pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent bindIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
                        null, // uri
                        Radio214380.this, // context
                        AudioService.class); // receiver
                bindIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so there is one registration per start.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference is current; if the bind has not completed yet,
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && (!Radio214380_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting bindRequested with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // progressUpdater may be queued on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared views are looked up again on next use; a null title view also lets
        // updatePlaybackUi write the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Applies the specified color found in the toolbar swatch to places where we want the toolbar color applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {

        // Colorize various background elements
        LinearLayout layout = null;

        // A swatch colour of 0xffffffff leaves the controls background unchanged; the text colour
        // is always passed on, where that same value selects the theme colour.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(primaryTextColor);

    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist template with the current shuffle mode and repeat OFF, stores it as the
     * manager's current playlist, then sends EXPAND with the resource array ids, file name and
     * save-after flag. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.action.EXPAND",
                null, // uri
                getApplicationContext(), // context
                Radio214380_PlaylistManager.class); // receiver

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio214380/radio_playlist_71";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio214380_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio214380_track_files);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio214380_track_titles);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio214380_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio214380_track_types);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio214380_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and later only given the new playlist, then the
        // saved scroll position is applied.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio214380));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autostart mirrors onServiceConnected: playback starts only when the service is
                // stopped, or paused on a different playlist. Example: service paused on this
                // playlist means no start, yet both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    boolean serviceQueued = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceQueued)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    boolean serviceQueued = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceQueued)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file for shuffle and repeat modes; scroll position and track state go instead to
        // the activity-private file from getPreferences.
        return getSharedPreferences(
                "com.mivorio.dev278432.app473381.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;

        // Precedence: the playlist's mode, then the service's, then SEQUENTIAL.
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
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Missing saved state scrolls to position 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible; position 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // Active means the service holds this playlist, not that it is playing; paused and stopped
        // count too.
        boolean playbackActive = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
        return playbackActive;
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // Without the menu item the request is only recorded, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        boolean pendingStart = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            pendingStart = false;
        }

        startProgressWhenReady = pendingStart;
    }

    /**
     * Also cancels any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Runs only when the service holds this playlist. The title is written only when
        // trackTitleView is null, which happens after onStop or playTrack.
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String elapsedTime = TimeFormatter.format(position);
                        setCurrentTimeText(elapsedTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Removing first keeps repeated calls from starting a second
                            // one-second chain.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }

                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetProgress() {
        // The seek bar is looked up here and cached; other code uses it only once this has run.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Cached after the first lookup; the blinker and startBlinking use the cached field.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTimeText(String elapsedTime) {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(elapsedTime);
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so it is in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.action.SAVE",
                null, // uri
                Radio214380.this, // context
                Radio214380_PlaylistManager.class); // receiver
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
                "Radio214380_playlist.json");
        Radio214380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the playlist index first, then takes the item from the adapter at that index; with no
     * adapter or item nothing is sent. If the service is not bound, the play intent is also used
     * to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                startService(svcIntent);

                // Clearing the cached title view makes updatePlaybackUi write the new track's
                // title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    private void setTrackTitle(String titleStr) {
        statusText = titleStr;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(titleStr);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtonePurpose) {
        int stringId;
        switch (ringtonePurpose) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtonePurpose));
        }
        return getString(stringId);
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
     * Every broadcast is ignored while the service does not hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, starts blinking and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress, shows Play and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing refreshes the controls, shows Pause and starts blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        startBlinking();
                        break;

                    // Paused shows Play and stops blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String elapsedTime = TimeFormatter.format(position);
                    setCurrentTimeText(elapsedTime);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    String elapsedTime = TimeFormatter.format(position);
                    setCurrentTimeText(elapsedTime);
                }

            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text while the service is stopped becomes
                // "" unless the title already reads no_track.
                if ((titleStr == null) || (titleStr.length() == 0)) {
                    titleStr = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    titleStr = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(titleStr);

            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String messageStr = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (messageStr != null) {
                    setTrackTitle(messageStr);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one; a service with no playlist counts as queued.
                boolean queuedToService = (audioService != null &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist loadedPlaylist = Radio214380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is forced to OFF while the previous shuffle mode is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    saveTracks(playlist);

                    refreshList();
                    savePlaylist();
                    if (queuedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving or the playback refresh; the
                // spinner hides whether or not a playlist arrived.
                boolean queuedToService = (audioService != null &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist expandedPlaylist = Radio214380_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    saveTracks(playlist);

                    refreshList();
                    if (queuedToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();

            } else if ("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev278432.app473381.Radio214380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    // Only ERROR_EXPANDING hides the spinner; valueOf needs an exact
                    // PlaylistStatus name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the service's playback, returning whether anything changed; onPostExecute redraws
     * the list only for a true result on an uncancelled task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio214380 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Without a playlist and a cache service nothing is checked and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean network = NetworkState.isConnected();
                AudioItem currentItem = null;
                // When the service holds another playlist the current item is AudioItem.empty(),
                // so no item is treated as current.
                boolean servicePlaylist = false;
                if (activity.audioService != null) {
                    servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (servicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item; a partial pass still returns
                        // the changes made so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged cached file stays flagged only if its file still
                                    // exists. Otherwise the flag is cleared.
                                    boolean fileExists = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded, unflagged item becomes flagged when its file
                                    // is present. Otherwise it is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state comes from the cache item read before the updates
                                // above. With a network, QUEUED downloadable non-live items start
                                // downloading; otherwise a PLAYING or STREAMING item that is not
                                // current is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if ((network) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!servicePlaylist || !isCurrent) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves its status
                            // alone.
                            if (servicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service only the file and flag checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed boolean from doInBackground.
            Boolean changed = (Boolean) result;
            if ((!isCancelled() && changed) && (activity.recyclerView != null)) {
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
}
