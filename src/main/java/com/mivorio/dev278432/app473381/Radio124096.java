/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Radio124096_PlaylistManager to load or expand it, and that result comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, so views are only updated while the activity is
 * started. Activity and service hold Playlist objects that are compared with isSameAs, and most
 * controls and broadcasts act only when the service is playing this activity's playlist. Setting
 * ringtones and fetching track info are multi-step flows that keep their state in fields across
 * dialogs, permission callbacks and background tasks.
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
 * Acts as the click listener for the control buttons and as the track-click and context-menu
 * listener that PlaylistAdapter calls back into for each row.
 */
public class Radio124096 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
    
    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG is a progress dialog whose preparation starts the lookup, and
     * TRACK_INFO_DIALOG shows the trackInfo* fields that the lookup fills in.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int GETTING_TRACK_INFO_DIALOG = 3;
    
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour of the music controls, set only when onToolbarSwatchReady receives a
     * primary colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when the title view could not be found. It is saved
     * and restored with the instance state, and it is compared against the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so every use below checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share paths use it for their fallback text.
     */
    int appNameId = -1;
    private AudioHolder boundAdapter;
    /**
     * Ringtone action waiting on a permission answer: request code 1, 2 or 3 (ringtone,
     * notification, alarm) and the track index it applies to. -1 in both means nothing is pending,
     * and each completion, refusal or cancel path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarColor, which runs at the end of onCreate, replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindPending stops onStart and playTrack from issuing a second bindService while one is
     * outstanding, and onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Context-menu switches. With these values the ringtone, notification and alarm entries are
     * not added, and share is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each blinkTimer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the main thread after
     * the current callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of TRACK_INFO_DIALOG, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by TRACK_INFO_DIALOG. They are saved in onSaveInstanceState and read back in
     * onCreate so the dialog can be redrawn after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is in progress; it is
     * saved as a parcelable so onCreate can tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Location of a stream whose info lookup is to be skipped; a stream with this exact location
     * gets the empty info straight away. It is marked volatile, and it is saved and restored under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while TRACK_INFO_DIALOG is meant to be visible. The dialog's OK and cancel handlers set
     * it back to false, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    
    // Playlist and related values
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to build the list. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is cleared after its first use, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlay;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    // Menu items
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed, so
     * onCreateOptionsMenu can start it later. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Layout elements used by multiple methods
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    // Receiver that is notified when an audio or radio track changes state
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
      
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Another playlist is being played, so ignore all messages.
                return;
            }
            
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    // Update "Now Playing" display
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing counts as playing, so the pause button shows while the track is
                    // buffering.
                    updatePlayPauseButtons(true);
                    // Stopping the blink also forces the time view visible, because the blink may
                    // have left it hidden mid-cycle.
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Clear end of last track
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Leaves the title alone when it already shows the no_track message. Otherwise
                    // it blanks the title, so a stopped player shows no stale track name.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Update audio UI
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Update audio UI
                    updatePlayPauseButtons(false);
                    // Starts the blink so that a paused position flashes; the Preparing, Stopped
                    // and Playing branches stop it again.
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows, so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text with the same position; only the first moves
                // the seek bar. A missing extra counts as position 0.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else { // Audio player with no seekbar
                    position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Non-empty text that arrives
                // while the service is stopped is blanked unless the title already reads no_track.
                // For example, a title arriving after Stop while statusText is "Song A" sets the
                // title to "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; an intent without a message leaves the title as
                // it is.
                String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    // ServiceConnection that is notified when the audio service is bound.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Service reference from the binder; it is checked for null before the playlist sync
            // below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the time, title and buttons up to date immediately, rather than waiting for
            // the next broadcast.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A screen that reconnects to a paused service that holds this playlist starts the
                // time blinking, as a Paused broadcast would.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Sync the service with the activity's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity's playlist. A service holding a different
                // playlist is left alone, so whatever it is playing keeps playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Take over the service's instance when it holds the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance means index and state changes the
                        // service makes are seen directly by the adapter and by
                        // isPlayingThisPlaylist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over plain autoplay, and both
                // flags are cleared so the start happens once. As in refreshAdapter, it plays only
                // when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the flag; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection that is notified when the cache service is bound.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After binding, points the cache service at "audio_cache.dat" and asks it to load and
            // delete "Radio124096_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124096_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops boundAdapter along with the binding flag.
            boundAdapter = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Everything that stops it
     * afterwards sets the view back to VISIBLE.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Builds "title (album, artist, year)", leaving out empty parts and dropping the parentheses
     * when all three are empty. Title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". A remote item then gets " " and its uri appended, giving "Song (Band, 1999)
     * U" for uri U.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) { 
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title, so use the location instead
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        
        // The result is always wrapped in the listening_to string, so callers checking for an
        // empty result get the wrapper even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request so the permission callbacks can finish it, then needs
     * WRITE_EXTERNAL_STORAGE. If the permission is already held, the ringtone is set now and the
     * pending fields are cleared. Otherwise the user either sees a rationale dialog first or is
     * asked directly, and the answer comes back in onRequestPermissionsResult under the same
     * request code (1, 2 or 3).
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        // Check whether we have permission to write to external storage
        int hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Requests under pendingRequestCode as it stands when OK is
                                    // tapped, which onRequestPermissionsResult maps back to a
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Radio124096.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                default:
                                    // Nothing/cancelled
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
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
                // No explanation needed. Request permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                
                // Result comes back in onRequestPermissionsResult(int, String[], int[])
            }
        } else {
            // Maps request code 1, 2 or 3 to a RingtoneManager type. Any other code sets nothing,
            // but the pending fields are still cleared below.
            switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS. onCreate passes 0 when a track-info dialog was open or being fetched and
     * one day otherwise, and onRestart passes one day. PlaylistManagerReceiver gets
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start loading the playlist which will come back with broadcast.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.LOAD", null,
                this, Radio124096_PlaylistManager.class);
        // Files, titles, descriptions and types not needed.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124096_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Handles a finished or skipped stream lookup. It clears the in-progress markers at once, but
     * posts the dialog work to the handler so it runs on the main thread after the current
     * callback returns. The progress dialog is then removed and TRACK_INFO_DIALOG is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Dismiss progress dialog later, not immediately
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Null, or the very object that TrackInfo2.empty() returns (compared by
                    // reference), counts as no info, and only the item's own title and description
                    // are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. Item "Station" with song "Tune" gives
                        // "Station", a blank line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + line + line + info.getSongTitle() : item.title;
                        // A non-zero status reads as online, and zero reads as offline. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast = status
                                + line + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + line + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + line + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + line + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; 
                    }
                    // Stream info never fills artist, album or year, so onPrepareDialog hides
                    // those three sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlist, which may be the
     * same object. It then stores the mode's name under PLAYLIST_MODE with a synchronous commit.
     * Menu choices pass a null message, so only the indicator button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null) {
            playlist.shuffleMode = value;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Same pattern as setPlaylistMode for repeat: the service is told through setRepeatMode, the
     * activity's playlist is updated, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        
        if (playlist != null) {
            playlist.repeatMode = value;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value it receives.
     * Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playback is active and the service holds this
        // playlist. If the service is playing another playlist, this screen still offers play.
        boolean imPlaying = playing && isPlayingThisPlaylist();

        // Change the button to say what action will result when pressed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (imPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (imPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when url is non-null and differs from lastBadHtml. A null url gives false, so a live
     * stream with no uri goes straight to the empty-info path.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Explains why WRITE_SETTINGS is needed and opens the system settings screen for it.
     * 
     * @param requestCode Kept so that the action can be repeated in onActivityResult(int, int, Intent).
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Ask the user why the app needs this permission
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system write-settings screen for this package. Request code 50
                    // sends the user's return to onActivityResult, which checks canWriteSettings
                    // again and then continues with setRingtoneWithPermission using the pending
                    // values kept here.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    // Any button other than OK, and cancelling the dialog, drops the pending
                    // request so a later permission result does not act on it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queuing
     * behind it. Null or empty messages show nothing.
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
     * A primary of -1 means the colour comes from the toolbar theme attribute. If that theme is
     * missing, primaryColor keeps its previous value. secondaryColor is derived from the themed
     * context and the primary colour, and falls back to the primary colour. The play, pause and
     * stop icons and the two text views are then tinted with primaryColor.
     */
    private void applyToolbarColor(int primary) {
        if (primary == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony available for the ringtone type. The first failure shows a long
     * toast and returns. When all pass, the item, the playlist folder and the type are handed to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(service);
    }

    /**
     * Finds the time view lazily, because onStop and layout changes can leave the field null.
     * Without the view in the layout, the text is simply dropped.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Starts playback of the specified track.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
    
            startService(serviceIntent);
            
            // updateNowPlaying sets the title only when trackTitleView is null, so clearing it
            // here forces the new track's title in on the next update.
            trackTitleView = null;
            
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Only a bound service gets an immediate refresh. An unbound one gets its refresh
                // from onServiceConnected, which calls updateNowPlaying.
                updateNowPlaying();
            }
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the saved state keeps the text even when the
     * view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a service to expand the playlist. The result comes back as a broadcast.
     */
    private void expandPlaylist() {
        // Builds an empty playlist shell with the name, the current shuffle mode, repeat OFF and
        // this class as owner. It hands the shell to the manager through the static
        // setCurrentPlaylist, with the four resource arrays and the JSON file name.
        // SAVE_AFTER_EXPANDING asks for the result to be saved too. The answer is
        // PLAYLIST_EXPANDED or an ERROR broadcast, and each of them stops the spinner started
        // here.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124096_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio124096/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        
        Playlist builtPlaylist = builder.build();
        Radio124096_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio124096_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio124096_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio124096_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio124096_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124096_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist, so the row layout
     * is set up once. The saved scroll position is restored either way. The launch-intent autoplay
     * is then used up the same way onServiceConnected does it. If the service is not bound yet,
     * the flags survive for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio124096);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (autoPlayTrackIndex >= 0) {
                // Plays only when the service is stopped, or paused on a different playlist, so a
                // paused track of this playlist is not restarted from the list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlay = false;
            } else if (autoPlay) {
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Named preferences file shared by every activity that opens it by this name, unlike
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The activity's playlist comes first, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, with 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }
    
    /**
     * Save position of the first completely visible item.
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is (for example an empty list). It
        // also stores the playlist's playback state and current track when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(android.content.Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * False while the service is unbound or before any playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before Android M, apps do not need a runtime grant to write settings, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * and that blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * If the menu has not been created yet, the request is only recorded, and onCreateOptionsMenu
     * starts the spinner once refreshItem exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start a spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the time, title and play or pause button.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                String timeText = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes through the static setter before the save intent is sent, as
        // expandPlaylist does for its shell.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.action.SAVE", null,
                this, Radio124096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124096_playlist.json");
        Radio124096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track when it
     * plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the activity's own instance, the
                // current-index lookup is skipped and only the player state and playlist are
                // handed over.
                if (!oldPlaylist.matches(playlist)) {
                    // When the service holds an unrelated playlist, it is left untouched and keeps
                    // its list.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service on the same track when the list changes. If the old index
                    // is -1, or now points at a different item than the service's current one, the
                    // service's item is searched in the new list, first by item and then by uri.
                    // For example, a track that moved from index 2 to 5 gives index 5; a track
                    // that was removed gives -1, and the new list's index is left as it was.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currentTrack = newPlaylist.indexOf(playerItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state before replacing the
                // old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Updates the time every second and reschedules itself only while the service is playing. It
     * posts on the seek bar when there is one, and on the time view otherwise. onStop removes it
     * from both views so no update outlives the started state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
     * ERROR broadcasts, and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
      
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. It is true when the service is bound and
                // holds either no playlist or the same one as the activity's old playlist, so the
                // service follows the reload only when it had been playing this screen's list.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF, and shuffle is carried over from the playlist being
                // replaced, because getPlaylistMode runs before the assignment below.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // The manager passes its result through its static current playlist. A null here
                // changes nothing.
                Playlist newPlaylist = Radio124096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved straight back; the expanded case skips this
                    // step because SAVE_AFTER_EXPANDING already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the track resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist information is available so update Activity's copy.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio124096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusPlaylist = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusPlaylist != null) {
                    // STATUS must name a PlaylistStatus constant; valueOf throws for an unknown
                    // name. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusPlaylist);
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
     * Brings the cache state of the playlist's items in line with the files on disk and the
     * service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio124096 activity;

        public CacheSyncTask() {}
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changedItem = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String url;
                CacheItem item;
                // Queued downloads start only on Wi-Fi; the rest of the reconciliation runs on any
                // network.
                boolean onWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, so no track is treated as current.
                    final AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    CacheItem.CacheState state;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        
                        url = trackItem.uri;
                        final boolean sameAudioItem = trackItem.isSameAs(audioItem);
                        // Brings the cached flag in line with the disk. A flagged item whose file
                        // is missing loses its flag. An unflagged DOWNLOADED item gains the flag
                        // when its file exists, and goes back to NONE when it does not.
                        if (activity.cacheService.isDownloaded(url)) {
                            item = activity.cacheService.getCacheItem(url);
                            if (item.cached) {
                                final boolean fileExists = activity.cacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changedItem = true;
                                }
                            } else {
                                state = item.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                            }
                            state = item.state;
                            // Only remote tracks that are not live streams are downloaded; live
                            // streams cannot be cached.
                            if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                // Download media
                                if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                    activity.cacheService.download(trackItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Turn playing state into stopped state if no longer playing.
                                if (!samePlaylist || !sameAudioItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changedItem = true;
                                }
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the service's live state, whatever its earlier cache state was.
                        if (samePlaylist && sameAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changedItem = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changedItem = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the file reconciliation runs and no playback states
                    // are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                item = activity.cacheService.getCacheItem(url);
                                if (item.cached) {
                                    final boolean fileExists = activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changedItem = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = activity.cacheService != null
                                            && item.fileName != null && item.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any item changed, which makes onPostExecute refresh every row on the main
            // thread.
            return changedItem;
        }
        
        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // A cancelled task leaves the rows untouched, even when it had changed cache items.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return  True if this should use toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @param primaryColor Color for the background of the music controls.
     * @param secondaryColor Color for the music control buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary colour of -1 leaves the controls' background as it is. The secondary colour is
        // passed as the tint for the buttons and texts, so applyToolbarColor treats it as its
        // primary.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio124096_activity_title);

        // Swaps the controls placeholder for the radio_controls layout; if inflating returns
        // nothing, the placeholder is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View replacement = stub.inflate();
            if (replacement == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are given click listeners here.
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
        
        // Looks up the app name once; the share actions use it for their fallback text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        
        boolean tryingToGetTrackInfo = false;
        boolean fromNotification = false;

        // Restores the state written by onSaveInstanceState. A saved trackInfoItem means a lookup
        // was cut off, and tryingToGetTrackInfo then forces a fresh playlist load below.
        if (savedInstanceState != null) {
            tryingToGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tryingToGetTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                tryingToGetTrackInfo = true;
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
        }
    
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is read only on a fresh start, so a rotation does not replay the
            // requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlay is only set on a fresh start that did not come from a notification.
        autoPlay = savedInstanceState == null && !fromNotification;

        // Skipped while the manager is already busy, because its result will arrive by broadcast
        // once onStart registers the receiver. An expandable list is loaded with a maximum age of
        // 0 when a track-info dialog is involved, and of one day (24 × 3600000 = 86400000 ms)
        // otherwise. A plain list is built from the resources right here and shown at once.
        if (!Radio124096_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124096_track_types, R.array.Radio124096_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long anHour = 3600000L;
                final long aDay = 24 * anHour;
                long maxAge = showingTrackInfo || tryingToGetTrackInfo ? 0 : aDay;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio124096/radio_playlist_18";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio124096_track_files,
                        R.array.Radio124096_track_titles, R.array.Radio124096_track_descriptions,
                        R.array.Radio124096_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources; after recreation they
            // were restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124096_track_types, R.array.Radio124096_track_files);
            }
            if (Radio124096_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // Applies the theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
        // User pressed the HOME button whilst this activity is running.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124096_activity_title);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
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
        
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that refreshItem can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflate, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(newMode, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(newMode, null);
            break;
        }
            
        // The repeat choices change nothing while no playlist is loaded.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                handled = true;
            }
            break;
        }
            
        case R.id.share: {
            String shareText = "";
            // Prefers the service's now-playing text wrapped in listening_to, skipping it when it
            // is the no_track message, and appends the uri for remote items. Without a service
            // track, the playlist's current item is formatted; when the text is still empty, the
            // app name is shared instead.
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, name);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // This will cause a broadcast which will change the track list of the playlist.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio124096");
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with the START action and player type 3. bindPending keeps a second bind from
        // being issued before onServiceConnected runs.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so each is registered once per started period. LocalBroadcastManager
        // delivers nothing to them while the activity is stopped.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev278432.app473381.Radio124096.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Refreshes the display at once when the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If a track is being loaded, we save that so we get the track info back.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving
        // or expanding it.
        if (playlistExpandable && !Radio124096_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only what is bound, then clears the flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Stops the one-second update chain on whichever view it was posted to.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Drops the cached views, so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Saving here covers every way of leaving the screen, including the refresh and stop
        // paths.
        saveScrollPosition();
        
        configRetained = false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The result of the write-settings screen opened by requestWriteSettingsPermission. If
        // permission is now granted, the pending ringtone action continues with the storage
        // permission check; otherwise it is dropped.
        case 50:  // Request Write Permission
            // Repeat what we did last
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User said no
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again and
        // SAVED reloads with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124096_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones setRingtoneWithPermission asks with. The track index
        // comes from pendingTrackIndex, because the permission result does not carry it. An empty
        // result array means the request was cancelled, and nothing is set.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    
        // Both these must be reset after all cases.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * For buttons
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        Intent action;
        switch (v.getId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.prev: {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the activity's playlist pointer moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                // Tell service to go to previous track
                action = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(action);
            } else {
                // Not playing this list, so only move the playlist's current track.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            }
        case R.id.next: {
            if (isPlayingThisPlaylist()) {
                // We tell the service to go to next track instead.
                action = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(action);
            } else {
                // Not playing this list, so only move the playlist's current track.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            }
        case R.id.play: {
            if (audioService != null) {
                // Play always hands the activity's playlist to the service, replacing whatever it
                // held. It starts at the playlist's current index, or at 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                action = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                action.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
                action.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService(action);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124096");
            }
            break;
            }
        case R.id.pause: {
            if (audioService != null) {
                // We tell the service to pause or resume, but the button
                // doesn't change until we get a STATE_CHANGE broadcast.
                action = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(action);
            }
            break;
            }
        case R.id.indicator_shuffle: {
            // This toggles between the two alternatives as on/off
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode,  getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode,  getString(R.string.audio_shuffle_is_off));
            }
            break;
            }
        case R.id.indicator_repeat: {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist it
            // starts from OFF.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // This just cycles between the options
            switch (currentRepeatMode) {
            case OFF:  // Repeating was off
                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                         getString(R.string.repeating_current_song));
                 break;
             case ONE_TRACK:  // Only repeat current track
                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                         getString(R.string.repeating_all_songs));
                 break;
             case ALL_TRACKS:  // Repeat whole playlist
                 setRepeatMode(Playlist.RepeatMode.OFF,
                         getString(R.string.repeat_is_off));
                 break;
             }
             break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        
        String title = null;
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Set the context menu for the row clicked
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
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
        // Remote tracks that are not live streams are offered deletion when cached and download
        // otherwise.
        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so it goes to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        
        final int position = item.getItemId();
        boolean done = false;

        AudioItem audioItem;
        Intent intent;
        Intent intentWhile;
        Intent action;

        switch (item.getGroupId()) {
        // Each ringtone type needs the write-settings grant first. With it, the flow moves on to
        // the storage permission in setRingtoneWithPermission; without it, the user is sent to the
        // settings screen and the request is kept pending.
        case 1:  // Set ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            done = true;
            break;
        case 2:  // Set notification
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            done = true;
            break;
        case 3:  // Set alarm
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            done = true;
            break;
        case 4: // Share
            done = true;
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        String nowPlaying = formatNowPlaying(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case 6:  // Info about track/file
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            done = true;
            break;
        case 11:  // Download and play
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Builds a PLAY intent carrying the track index, player type 3, the playlist
                    // id, the manager's action prefix, an optional title, and a PendingIntent that
                    // reloads the playlist JSON. It is wrapped in a PendingIntent for the cache
                    // service to fire once the download finishes. Each PendingIntent gets its own
                    // code from RequestCodes.next(), so the two are not merged into one.
                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String playName = audioItem.title;
                        intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124096_PlaylistManager.getActionPrefix());
                        if (playName != null && !playName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", playName);
                        }
                        Intent loadPlaylistIntent = Radio124096_PlaylistManager.createLoadIntent(this,
                                "Radio124096_playlist.json");
                        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pIntent);
                            } else {
                                intentWhile = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pIntent);
                                startService(intentWhile);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio124096");
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            done = true;
            break;
        case 12:  // Download without playing
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same routing as download-and-play, but with autoplay off and no play
                        // intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intentWhile = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intentWhile);
                        }
                    }
                }
            }
            done = true;
            break;
        case 13:
            // Cancelling needs both a playlist and a bound cache service; otherwise nothing
            // happens.
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            done = true;
            break;
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio124096");
            done = true;
            break;
        case 16:  // Pause
            if (audioService != null) {
                // Only pause if we're playing this playlist
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    action = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
            }
            done = true;
            break;
        case 17:  // Stop
            if (audioService != null) {
                // Only stop if we're playing this playlist
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    action = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
            }
            done = true;
            break;
        case 18:
            boolean changed = false;
            if (audioService != null && playlist != null) {
                // Resets the saved progress of the track to 0. If it is the track now playing,
                // playback is stopped first; for any other track only the progress is reset.
                // Either way the rows are redrawn.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            done = true;
            break;
        case 19:  // Delete from cache
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // started.
                        cacheService.deleteFromCache(audioItem.uri);
                    } else {
                        intentWhile = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intentWhile.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                        startService(intentWhile);
                    }
                }
            }
            done = true;
            break;
        }
        return done || super.onContextItemSelected(item);
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124096");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the contents of the dialog from xml
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case TRACK_INFO_DIALOG:
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable, after the new text has
                    // been laid out.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG:
            // Preparing the progress dialog starts the lookup that matches the track's kind.
            // Streams use StreamInfoTask, or the empty info when the location equals lastBadHtml;
            // assets use AssetInfoTask and other files use RemoteInfoTask. Each result ends in
            // showDialog(TRACK_INFO_DIALOG).
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose info page already failed is not asked again.
                    if (!differsFromLastBadHtml(trackItem.uri)) {
                        // A stream whose location equals lastBadHtml skips the network lookup and
                        // shows the dialog straight from TrackInfo2.empty(), so only the item's
                        // own title and description appear.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    } else {
                        trackInfoItem = trackItem;
                        StreamInfoTask newTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        });
                        infoTask = newTask;
                        newTask.execute(new String[]{trackItem.uri});
                    }
                } else {
                    trackInfoItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        // For files, the result's title, album, artist and year are shown. A null
                        // result falls back to the item's title with the other three empty.
                        @Override
                        public void onResult(TrackInfo2 info) {
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            trackInfoTitle = info != null ? info.title : trackItem.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(listener);
                        infoTask = newTask;
                        try {
                            // The asset path is the playlist folder plus the uri when a folder is
                            // set. Folder "radio" and uri "a.mp3" give "radio/a.mp3", and with no
                            // folder just "a.mp3" is opened.
                            String location = trackItem.uri;
                            // Asset tracks are stored below the playlist's folder.
                            String parent = playlist != null ? playlist.folder : null;
                            if (parent != null && !"".equals(parent)) {
                                location = parent + "/" + location;
                            }
                            newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        String message = getString(R.string.unable_to_get_info_for_file, trackItem.title);
                                        Toast.makeText(Radio124096.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask newTask = new RemoteInfoTask(listener);
                        infoTask = newTask;
                        newTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next handler
                // turn.
                if (handler != null) {
                    // Dismiss progress dialog later, not immediately
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and stops the blink, so neither one touches this activity
        // after it is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        blinkTimer.stop();
        
        super.onDestroy();
    }

}
