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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;

public class Shoutcastradio_1585266424_0b06820955
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.ItemContextListener {
    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so the track-info dialog text, the status title and the refresh-menu flags survive
     * recreation. Renaming one side alone silently loses that value on rotation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written to the activity's own
     * getPreferences file by saveListPosition. PREF_REPEAT_MODE and PREF_PLAYLIST_MODE go to the
     * named PREFS_FILE_NAME file through getPrefs, so the two groups never share a store.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Launch extras read in onCreate. EXTRA_AUTO_PLAY_TRACK is honoured only on a fresh start with
     * no saved Bundle. EXTRA_FROM_NOTIFICATION set to true stops the default autoplay of track 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is forwarded to the load service as the
     * maximum age of the saved playlist file by onCreate and onRestart. onCreate passes 0 instead
     * when a track-info dialog or fetch is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;
    private static final String PREFS_FILE_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
    /**
     * The activity's playlist reference. It is replaced by the service's instance when the two are
     * the same playlist (onServiceConnected) and by the manager's loaded playlist in
     * PlaylistManagerReceiver, so code should read the field each time rather than keep an older
     * reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Texts for the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the dialog's views, and they are saved and restored across recreation.
     * showTrackInfo always sets artist, album and year to empty strings, which keeps those
     * sections hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the live view
     * only while the dialog is showing, onPrepareDialog reapplies it, and showTrackInfo resets it
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. A non-null value means the progress dialog (id 3) is
     * up, or should be when the activity is recreated, because it is saved as a Parcelable. It is
     * cleared when a result arrives, when the fetch is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption; showTrackInfo clears it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. When a live-stream URI equals it, onPrepareDialog skips the
     * network fetch and shows the dialog with empty stream details. It is saved to and restored
     * from the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is meant to be showing. Its OK button and cancel
     * clear it. onCreate uses it to request a playlist max age of 0, and onSaveInstanceState uses
     * it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refresh item of the options menu. It stays null until onCreateOptionsMenu runs, and also
     * when the refresh action is removed. showRefreshProgress and hideRefreshProgress set its
     * action view only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainedInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
     * remembers that a spinner was requested before the menu existed. playlistExpandable selects
     * the manager-service path for the playlist. All three are saved in the Bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Pending sound request. Type 1, 2 and 3 stand for ringtone, notification and alarm; they
     * match the context-menu group ids and are also the permission request codes. Position is the
     * track index. -1 in either field means nothing is pending, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * One-shot autoplay requests. They are consumed by whichever of onServiceConnected or
     * refreshAdapter first has both a playlist and a service. An explicit index wins over the
     * pending flag, which starts track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean isFirstStart = true;

    /**
     * Builds share text in the form "title (artist, album, year)", dropping any empty part. For
     * example, title T, artist A, album B and no year give "T (A, B)". Remote items also get their
     * URI after a space. With no title, the text is the URI alone, and a null item or empty URI
     * leaves the detail empty. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String detailsText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasTrackArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasTrackArtist = true;
                }
                boolean hasTrackAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasTrackAlbum = true;
                }
                boolean hasTrackYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasTrackYear = true;
                }
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a title alone stays bare.
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    String details = trackTitle + " (";
                    if (hasTrackArtist) {
                        details = details + trackArtist;
                        if (hasTrackAlbum) {
                            details = details + ", " + trackAlbum;
                        }
                        if (hasTrackYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasTrackAlbum) {
                        details = details + trackAlbum;
                        if (hasTrackYear) {
                            details = details + ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        details = details + trackYear;
                    }
                    trackTitle = details + ")";
                }
                detailsText = trackTitle;
                // Remote items carry the URI so the receiver of the shared text can open the
                // stream. The title is non-empty on this branch, so a separating space is added
                // before the URI.
                if (audioItem.isRemote()) {
                    detailsText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                }
            } else {
                // Without a title the URI stands in, if there is one; otherwise detailsText stays
                // empty and listening_to is formatted with an empty argument.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    detailsText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, detailsText);
    }

    /**
     * Records type and position first so every later callback can finish the job. If storage write
     * access is missing, it either shows a rationale dialog or requests the permission directly,
     * using the type as request code so onRequestPermissionsResult can tell the three sound kinds
     * apart. If access is already granted, it sets the sound at once and clears the pending
     * request.
     */
    private void startRingtoneFlow(int type, int position) {
        this.pendingRequestType = type;
        this.pendingTrackPosition = position;
        // A result other than PERMISSION_GRANTED means write access to external storage has
        // not been granted. The pending type and position are kept so the permission callback can
        // finish the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the platform reports that the user declined
            // before. Its OK button requests the permission with pendingRequestType as the request
            // code.
            boolean needExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (needExplanation) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // BUTTON_POSITIVE asks for the permission. Any other button or a cancel
                        // clears the pending request.
                        switch (which) {
                            default: {
                                Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                                Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Shoutcastradio_1585266424_0b06820955.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1585266424_0b06820955.this.pendingRequestType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                        Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                        Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly. The pending fields
            // stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        } else {
            // Maps request types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other values set nothing but still clear the
            // pending state.
            switch (type) {
                default: {
                    break;
                }
                case 1: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingTrackPosition = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum file
     * age unchanged. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1585266424_0b06820955_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585266424_0b06820955_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Bind callbacks for AudioService. The binder must be a ServiceBinder whose serviceRef holds
     * the service; any other binder type makes the cast throw ClassCastException.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Shoutcastradio_1585266424_0b06820955.this.audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            Shoutcastradio_1585266424_0b06820955.this.serviceBound = true;
            Shoutcastradio_1585266424_0b06820955.this.updateNowPlayingUi();
            // Restarts the blinking of the elapsed time when the service is paused on this
            // playlist, matching what AudioServiceReceiver does on a Paused broadcast; otherwise
            // the time would stay steady after reconnecting.
            if (Shoutcastradio_1585266424_0b06820955.this.audioService != null && Shoutcastradio_1585266424_0b06820955.this.isPlayingThisPlaylist() && Shoutcastradio_1585266424_0b06820955.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null) {
                Shoutcastradio_1585266424_0b06820955.this.blinkTimer.start();
            }
            // Three cases. If the service has no tracks, it gets this playlist without autoplay.
            // If it holds the same playlist, the activity adopts the service's instance so both
            // share one current index and state, and the adapter is pointed at it. If it holds a
            // different playlist, the service is left alone.
            if (Shoutcastradio_1585266424_0b06820955.this.playlist != null && Shoutcastradio_1585266424_0b06820955.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1585266424_0b06820955.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Shoutcastradio_1585266424_0b06820955.this.audioService.setPlaylist(Shoutcastradio_1585266424_0b06820955.this.playlist);
                    Shoutcastradio_1585266424_0b06820955.this.audioService.playerType = 3;
                    Shoutcastradio_1585266424_0b06820955.this.audioService.setAutoPlay(false);
                } else if (Shoutcastradio_1585266424_0b06820955.this.playlist.isSameAs(servicePlaylist)) {
                    Shoutcastradio_1585266424_0b06820955.this.playlist = servicePlaylist;
                    Shoutcastradio_1585266424_0b06820955.this.audioService.playerType = 3;
                    Shoutcastradio_1585266424_0b06820955.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Shoutcastradio_1585266424_0b06820955.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits for the service connection because playTrack needs audioService.
                // An explicit index is used first; otherwise a pending autoplay starts track 0.
                // Both flags are cleared so the service reconnecting after onStart does not
                // replay. As in refreshAdapter, playback starts only if the service is stopped, or
                // paused on a different playlist.
                boolean mayPlay = Shoutcastradio_1585266424_0b06820955.this.audioService.isStopped() || Shoutcastradio_1585266424_0b06820955.this.audioService.isPaused() && !Shoutcastradio_1585266424_0b06820955.this.isPlayingThisPlaylist();
                if (Shoutcastradio_1585266424_0b06820955.this.autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        Shoutcastradio_1585266424_0b06820955.this.playTrack(Shoutcastradio_1585266424_0b06820955.this.autoPlayTrackIndex);
                    }
                    Shoutcastradio_1585266424_0b06820955.this.autoPlayTrackIndex = -1;
                    Shoutcastradio_1585266424_0b06820955.this.autoPlayPending = false;
                } else if (Shoutcastradio_1585266424_0b06820955.this.autoPlayPending) {
                    if (mayPlay) {
                        Shoutcastradio_1585266424_0b06820955.this.playTrack(0);
                    }
                    Shoutcastradio_1585266424_0b06820955.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only clears serviceBound; audioService and bindRequested keep their values.
            Shoutcastradio_1585266424_0b06820955.this.serviceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Bind callbacks for AudioCacheService. On every connect the service is switched to
     * "audio_cache.dat" and then asked to load and delete this activity's own cache file, in that
     * order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Shoutcastradio_1585266424_0b06820955.this.audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            Shoutcastradio_1585266424_0b06820955.this.audioCacheBound = true;
            Shoutcastradio_1585266424_0b06820955.this.audioCacheService.switchToFile("audio_cache.dat");
            Shoutcastradio_1585266424_0b06820955.this.audioCacheService.requestLoadAndDelete("Shoutcastradio_1585266424_0b06820955_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1585266424_0b06820955.this.audioCacheBound = false;
            // Clears cacheBinding along with the bound flag.
            Shoutcastradio_1585266424_0b06820955.this.cacheBinding = null;
        }
    };
    private AudioHolder cacheBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private SyncCacheTask syncTask;
    // Toggles the elapsed time on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            // Each tick shows the state recorded in timeBlinkVisible and then flips it, so the
            // time text alternates between visible and invisible. Receivers stop the timer and
            // force the view VISIBLE so it never freezes hidden.
            if (Shoutcastradio_1585266424_0b06820955.this.timeCurrentView != null) {
                Shoutcastradio_1585266424_0b06820955.this.timeCurrentView.setVisibility(Shoutcastradio_1585266424_0b06820955.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Shoutcastradio_1585266424_0b06820955.this.timeBlinkVisible = !Shoutcastradio_1585266424_0b06820955.this.timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible;
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so the chain ends on its own after a pause or stop. A position of -1
     * shows "0:00". onStop removes it from both views it can be posted on.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Shoutcastradio_1585266424_0b06820955.this.audioService != null) {
                if (Shoutcastradio_1585266424_0b06820955.this.seekBar != null) {
                    int pos = Shoutcastradio_1585266424_0b06820955.this.audioService.getPosition();
                    if (pos != -1) {
                        Shoutcastradio_1585266424_0b06820955.this.seekBar.setProgress(pos);
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Shoutcastradio_1585266424_0b06820955.this.seekBar.setProgress(pos);
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1585266424_0b06820955.this.audioService.isPlaying()) {
                        Shoutcastradio_1585266424_0b06820955.this.seekBar.postDelayed(Shoutcastradio_1585266424_0b06820955.this.progressUpdater, 1000L);
                    }
                } else {
                    int pos = Shoutcastradio_1585266424_0b06820955.this.audioService.getPosition();
                    if (pos != -1) {
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1585266424_0b06820955.this.audioService.isPlaying()) {
                        Shoutcastradio_1585266424_0b06820955.this.timeCurrentView.postDelayed(Shoutcastradio_1585266424_0b06820955.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * App-name string id, looked up once in onCreate; share text uses it as the fallback.
     */
    private int appNameId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Toolbar tint and its accent, replaced by applyThemeColor in onCreate and
     * onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * Bundle, and AudioServiceReceiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * bindRequested blocks a second bindService call while one is in flight. playTrack and onStart
     * set it, and onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Each flag gates its context-menu entry in onCreateItemContextMenu and the matching branch in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInOptionsMenu = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread's looper and can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Delivers a metadata result. The task fields are cleared immediately so cancellation no
     * longer applies; the UI work is posted: close the progress dialog, build the texts, open
     * dialog 2. A null or empty result gives the item title only. Otherwise the title gains the
     * stream's song title after two line separators, and the stream section lists status,
     * listeners, peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a fresh one in onCreateDialog.
                    Shoutcastradio_1585266424_0b06820955.this.removeDialog(3);
                    String trackInfoDetails = "";
                    // TrackInfo2.empty() is compared by reference, not with equals.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Shoutcastradio_1585266424_0b06820955.this.trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        Shoutcastradio_1585266424_0b06820955.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        // A non-zero status selects the online text, and 0 selects offline.
                        trackInfoDetails = Shoutcastradio_1585266424_0b06820955.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Shoutcastradio_1585266424_0b06820955.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Shoutcastradio_1585266424_0b06820955.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Shoutcastradio_1585266424_0b06820955.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Shoutcastradio_1585266424_0b06820955.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoShoutcast = trackInfoDetails;
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoArtist = "";
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoAlbum = "";
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoYear = "";
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoDescription = item.description;
                    Shoutcastradio_1585266424_0b06820955.this.trackInfoScrollY = 0;
                    Shoutcastradio_1585266424_0b06820955.this.showingTrackInfo = true;
                    Shoutcastradio_1585266424_0b06820955.this.showDialog(2);
                    Shoutcastradio_1585266424_0b06820955.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
     * be the same object. It persists the enum name with commit, which writes synchronously, and
     * shows a toast only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // A missing prefs object or editor just skips persisting; the in-memory modes are already
        // set.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Same steps as setPlaylistMode, but the service receives the mode through setRepeatMode
     * rather than through a field of its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Cancelling through back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when the service is playing this activity's playlist. Otherwise play
        // is shown.
        boolean myPlaylist = playing && this.isPlayingThisPlaylist();
        // Buttons are looked up lazily, so a call before the controls exist simply skips that
        // button.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (myPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (myPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service reports a cached file that is still present on disk.
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL is never new. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * From API 23 on, writing system settings needs the user to enable it on a system screen. OK
     * opens that screen for this package with request code 50, and onActivityResult then continues
     * with startRingtoneFlow if access was given. Cancel and dismiss clear the pending request.
     */
    private void startWriteSettingsFlow(int type, int position) {
        this.pendingRequestType = type;
        this.pendingTrackPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                        Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens this app's entry on the settings screen instead
                        // of the general list.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                        Shoutcastradio_1585266424_0b06820955.this.startActivityForResult(writeSettingsIntent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Shoutcastradio_1585266424_0b06820955.this.pendingRequestType = -1;
                Shoutcastradio_1585266424_0b06820955.this.pendingTrackPosition = -1;
            }
        });
    }

    // Passes a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already matches this.playlist, the index recovery
                // below is skipped. Otherwise it runs only when the service holds the same
                // playlist as the new one; for an unrelated playlist the method returns without
                // handing the new playlist to the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is
                    // really the service's current item. Otherwise the item is looked up in the
                    // new playlist, first as an item, then by URI. For example, if the service
                    // plays index 4 but a reload moved that track to index 2, indexOf yields 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so rows drawn from the new playlist show the
                // real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, which hands it the new one
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for ringtones a phone radio. Each failure shows a long toast and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back by broadcast. ringtoneType must be a RingtoneManager constant because
     * getRingtoneTypeName throws for anything else.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!Shoutcastradio_1585266424_0b06820955.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(position)) {
                item = currentPlaylist.getItem(position);
            }
            if (item != null) {
                // Live streams are refused for every sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is refused on devices without a phone radio, while notification and
                // alarm sounds are still allowed.
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time view on first use and ignores the call when the layout has none.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * A color of -1 means using the toolbar theme's primary color; any other value is used as
     * given. If the theme attribute resolves to 0, toolbarColor keeps its previous value. The
     * color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.toolbarColor = color;
        }
        this.toolbarAccentColor = this.toolbarColor;
        // The accent starts equal to the main color and is replaced by the theme's secondary color
        // when the toolbar theme exists.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        if ((tv = (TextView)this.findViewById(R.id.time_current)) != null) {
            tv.setTextColor(this.toolbarColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.stop)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes index current, reads the item through the adapter, gives the service this playlist
     * without autoplay, then starts it with the play action and the index. Starting, not only
     * binding, keeps the service running after onStop unbinds. Nothing happens when the adapter
     * has no item or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Dropping the cached title view makes updateNowPlayingUi set the title again, since
            // it only writes the title when this field is null.
            this.trackTitleView = null;
            // If not bound yet, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the UI.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in the Bundle even when
     * no title view exists.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE and throws
     * IllegalArgumentException for anything else. The 1/2/3 request types must be mapped first,
     * because TYPE_ALARM is 4, not 3.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            }
        }
        return this.getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1) from a row
        // that is already gone.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Shoutcastradio_1585266424_0b06820955.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585266424_0b06820955");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1585266424_0b06820955_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each entry stores its action as the group id and the track position as the item id, and
     * onContextItemSelected reads both back. Groups added here are 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and either 19 delete from cache or 12 download. An invalid
     * index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone also needs a phone radio, while notification and alarm depend only on their
        // flags.
        if (this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Cache actions appear only for downloadable items that are not live streams. Delete is
        // offered when the bound cache service reports the URI cached; otherwise, including when
        // the cache service is unbound, download is offered.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            } else {
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared static checker for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 comes from startWriteSettingsFlow. If settings can now be written and both
     * pending fields are set, the storage-permission step runs; otherwise the pending request is
     * dropped. super receives every result, including 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackPosition != -1) {
                    this.startRingtoneFlow(this.pendingRequestType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts at the playlist's current index, or 0
     * without a playlist. Pause and stop are sent as started-service intents. Prev and next go to
     * the service when it holds this playlist; otherwise they only move the local current index
     * and redraw the rows. All of this is skipped while audioService is null.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int clickedId = clickedView.getId();
            if (clickedId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    this.startService(startIntent);
                    Shoutcastradio_1585266424_0b06820955.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585266424_0b06820955");
                }
            } else if (clickedId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                // isPlayingThisPlaylist is true only when audioService is non-null, so the service
                // call is reached only when a service is bound.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on
                // SEQUENTIAL or SHUFFLE.
                if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
                // cycle starts from OFF, so ONE_TRACK is sent to the service alone.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id selects the action. An id of -1 or an
     * unknown group goes to super. Every known group returns true even when a guard stopped it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Each sound type checks its allow flag first. When settings can be written it
                    // goes straight to the storage-permission step; otherwise the settings screen
                    // comes first and onActivityResult resumes the chain.
                    if (!this.ringtoneAllowed) break;
                    if (this.canWriteSettings()) {
                        this.startRingtoneFlow(1, position);
                        break;
                    }
                    this.startWriteSettingsFlow(1, position);
                    break;
                }
                case 2: {
                    if (!this.notificationAllowed) break;
                    if (this.canWriteSettings()) {
                        this.startRingtoneFlow(2, position);
                        break;
                    }
                    this.startWriteSettingsFlow(2, position);
                    break;
                }
                case 3: {
                    if (!this.alarmAllowed) break;
                    if (this.canWriteSettings()) {
                        this.startRingtoneFlow(3, position);
                        break;
                    }
                    this.startWriteSettingsFlow(3, position);
                    break;
                }
                // Share sends plain text built by describeItem through ACTION_SEND. A missing item
                // or playlist shows an error toast and starts nothing.
                case 4: {
                    Intent shareIntent = null;
                    if (!this.shareAllowed) break;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String text = this.describeItem(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent == null) break;
                    this.startActivity(shareIntent);
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(position);
                    if (item == null) break;
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                    break;
                }
                // Downloads a track and plays it when done. A PendingIntent carries the play
                // request with the index, player type, playlist id, manager prefix and title. A
                // second PendingIntent reloads the playlist file. Each gets its own
                // RequestCodes.next() value, because PendingIntents created with the same request
                // code and an equal intent are shared by the system.
                case 11: {
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(position);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) break;
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1585266424_0b06820955_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
                    }
                    Intent playlistIntent = Shoutcastradio_1585266424_0b06820955_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1585266424_0b06820955_playlist.json");
                    // Flags 0 means an existing matching PendingIntent is reused as is, without
                    // replacing its extras.
                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                    PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // With a bound cache service the download starts directly; otherwise the
                    // service is started with a DOWNLOAD intent carrying the same URI and autoplay
                    // intent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(item.uri, false, true, pending);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pending);
                        this.startService(downloadIntent);
                    }
                    Shoutcastradio_1585266424_0b06820955.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585266424_0b06820955");
                    break;
                }
                // Plain download without autoplay, sent directly or through a started-service
                // intent when the cache service is not bound.
                case 12: {
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(position);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri);
                        break;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (this.playlist == null || this.audioCacheService == null) break;
                    AudioItem item = this.playlist.getItem(position);
                    if (item == null) break;
                    this.audioCacheService.cancelDownload(item.uri);
                    break;
                }
                case 14: 
                case 15: {
                    this.playTrack(position);
                    Shoutcastradio_1585266424_0b06820955.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585266424_0b06820955");
                    break;
                }
                // Pause is sent only when the service holds this playlist and position is its
                // current index, so a menu on another row cannot pause the track that is playing.
                case 16: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (!currentPlaylist) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // Stop uses the same guard as pause: the service must hold this playlist and
                // position must be current.
                case 17: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (!currentPlaylist) break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                // Resets the stored playback progress of the track to 0. If the track is the
                // service's current one, playback is stopped first. Rows are redrawn only if
                // something was actually reset.
                case 18: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    boolean updated = false;
                    if (currentPlaylist) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (!updated) break;
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) break;
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Deletes through the bound cache service or, when unbound, through a
                // started-service DELETE intent.
                case 19: {
                    if (this.playlist == null) break;
                    AudioItem item = this.playlist.getItem(position);
                    if (item == null) break;
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteFromCache(item.uri);
                        break;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up. The
     * RecyclerView and its layout manager exist before any playlist can reach refreshAdapter.
     * Bundle state is restored before the launch intent is read, because the autoplay decisions
     * depend on whether a Bundle exists.
     */
    @Override
    public void onCreate(Bundle instanceBundle) {
        super.onCreate(instanceBundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1585266424_0b06820955_activity_title);
        ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // audio_main must contain R.id.recycler; several methods call getAdapter on it without a
        // null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name id is looked up once. -1 means it has not been set yet.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean incomingFromNotification = false;
        boolean trackInfoPending = false;
        if (instanceBundle != null) {
            this.showingTrackInfo = instanceBundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            // trackInfoPending is true when the info dialog was showing or a fetch was in
            // progress; either case makes the playlist load below use a max age of 0.
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = instanceBundle.getString(STATE_LAST_BAD_7_HTML);
            this.pendingTrackInfoItem = (AudioItem)instanceBundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = instanceBundle.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = instanceBundle.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = instanceBundle.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = instanceBundle.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = instanceBundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = instanceBundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = instanceBundle.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
            this.statusText = instanceBundle.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                // Puts the restored title back into the view before any service broadcast arrives.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = instanceBundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = instanceBundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = instanceBundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The autoplay index applies only to a fresh start, so a rotation does not replay the
            // launch track.
            this.autoPlayTrackIndex = instanceBundle == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            incomingFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Default autoplay of track 0 applies only to a fresh launch that did not come from the
        // notification.
        this.autoPlayPending = instanceBundle == null && !incomingFromNotification;
        // When the manager is idle, an expandable playlist is loaded from the saved file, with
        // expansion as the fallback. Otherwise the playlist is built synchronously from the four
        // resource arrays and shown at once. When the manager is busy, the activity waits for its
        // broadcasts and shows the spinner if it is expanding.
        if (!Shoutcastradio_1585266424_0b06820955_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585266424_0b06820955_track_types, R.array.Shoutcastradio_1585266424_0b06820955_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Shoutcastradio_1585266424_0b06820955/radio_playlist_111";
                Playlist.PlaylistExpander pe = expander.fromResources(this, R.array.Shoutcastradio_1585266424_0b06820955_track_files, R.array.Shoutcastradio_1585266424_0b06820955_track_titles, R.array.Shoutcastradio_1585266424_0b06820955_track_descriptions, R.array.Shoutcastradio_1585266424_0b06820955_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // Neither playlist nor audioService has been set at this point of onCreate, so
                // getPlaylistOrder returns SEQUENTIAL.
                pe.shuffleMode = this.getPlaylistOrder();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = this.getClass().getName();
                this.playlist = pe.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation while the manager is busy, the flags restored from the Bundle are
            // kept; only a fresh start computes them here.
            if (instanceBundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1585266424_0b06820955_track_types, R.array.Shoutcastradio_1585266424_0b06820955_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Shoutcastradio_1585266424_0b06820955_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys control music volume
        // on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's primary color.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is created once and then reused, and onPrepareDialog runs before
     * every show. Id 3 is the indeterminate fetch progress dialog and id 2 the track-info dialog.
     * removeDialog(3) discards the instance so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task with interruption and clears the
                // pending item, so onSaveInstanceState no longer saves it and recreation does not
                // restart the fetch. Nothing happens if no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Shoutcastradio_1585266424_0b06820955.this.trackInfoTask != null) {
                            Shoutcastradio_1585266424_0b06820955.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1585266424_0b06820955.this.trackInfoTask = null;
                            Shoutcastradio_1585266424_0b06820955.this.pendingTrackInfoItem = null;
                            Shoutcastradio_1585266424_0b06820955.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                        // recording the dialog as shown.
                        Shoutcastradio_1585266424_0b06820955.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Shoutcastradio_1585266424_0b06820955.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is removed, or forced onto the toolbar with its icon.
        if (!this.shareInOptionsMenu) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The refresh item is kept only when the playlist can be refreshed. If showRefreshProgress
        // ran before the menu existed, the spinner starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, stops the blink timer and drops the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The shuffle items leave handled false, so super also receives them after the mode
            // changes.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The list position is saved first, so refreshAdapter can restore it when the expanded
            // playlist arrives. The spinner is started inside expandPlaylist.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Shoutcastradio_1585266424_0b06820955.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585266424_0b06820955");
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
            // current item's URI when it is remote. For example, a now-playing text S with a
            // remote item gives listening_to(S), a space, then the URI. Without a service track it
            // describes the playlist's current item, and with nothing at all it names the app.
            case R.id.share: {
                String prefixText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        prefixText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (prefixText.length() > 0) {
                            prefixText = prefixText + " ";
                        }
                        prefixText = prefixText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // describeItem always returns the listening_to wrapping, so the app-name
                    // fallback below applies only when this branch is not taken.
                    prefixText = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = prefixText;
                if (prefixText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list position and track state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * For id 3 it starts the fitting metadata task. Live streams use StreamInfoTask unless the URI
     * matches lastBadHtml, assets use AssetInfoTask on a descriptor opened from the app's assets,
     * and everything else uses RemoteInfoTask. Each task's listener calls showTrackInfo. For id 2
     * it fills the dialog from the stored texts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 3: {
                final AudioItem item = this.pendingTrackInfoItem;
                // With no pending item, for example a progress dialog restored after the fetch
                // ended, the dialog is removed through the handler rather than during this
                // preparation call.
                if (item == null) {
                    if (this.handler == null) return;
                    this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            Shoutcastradio_1585266424_0b06820955.this.removeDialog(3);
                        }
                    });
                    return;
                }
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

                            @Override
                            public void onResult(TrackInfo2 result) {
                                Shoutcastradio_1585266424_0b06820955.this.showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // For a URL equal to lastBadHtml no request is made; the dialog opens with
                        // the title and description only.
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoTask.Listener metaDataListener = new TrackInfoTask.Listener(){

                    @Override
                    public void onResult(TrackInfo2 result) {
                        Shoutcastradio_1585266424_0b06820955.this.showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metaDataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileUrl = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "radio" and URI "a.mp3" open "radio/a.mp3". A null or empty folder uses
                        // the URI unchanged.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            fileUrl = audioFolder + "/" + fileUrl;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(fileUrl);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the task and pending item are cleared and
                        // the dialog still opens, through the handler, with empty info.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler == null) return;
                        this.handler.post(new Runnable(){

                            @Override
                            public void run() {
                                Shoutcastradio_1585266424_0b06820955.this.showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                    }
                } else {
                    RemoteInfoTask urlInfoTask = new RemoteInfoTask(metaDataListener);
                    this.trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.uri});
                }
                return;
            }
            // Id 2 falls through to the code below; every other id has already returned.
            case 2: 
        }
        // Each section follows the same rule. An empty or null field hides its heading, divider
        // and text, and a field with text shows all three.
        if (!this.showingTrackInfo || this.trackInfoView == null) return;
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            // An empty or missing title is replaced by the track_has_no_title string.
            textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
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
        View streamHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View streamLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView streamText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (streamHeading != null) {
                streamHeading.setVisibility(View.VISIBLE);
            }
            if (streamLine != null) {
                streamLine.setVisibility(View.VISIBLE);
            }
            if (streamText != null) {
                streamText.setText(this.trackInfoShoutcast);
                streamText.setVisibility(View.VISIBLE);
            }
        } else {
            if (streamHeading != null) {
                streamHeading.setVisibility(View.GONE);
            }
            if (streamLine != null) {
                streamLine.setVisibility(View.GONE);
            }
            if (streamText != null) {
                streamText.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the description has been laid out;
                // scrolling earlier would be clamped against the old content height.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable(){

                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Shoutcastradio_1585266424_0b06820955.this.trackInfoScrollY);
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
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from startRingtoneFlow and are mapped back to
     * the matching RingtoneManager types. The pending request is cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // An empty grantResults means the request was interrupted, so it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Runs only for an expandable playlist. It reads the manager's saved status: EXPANDED triggers
     * a fresh expansion, SAVED reloads the file with the one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Shoutcastradio_1585266424_0b06820955_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item, bad URL, dialog flag, dialog texts, menu flags and status title all go
     * into the Bundle. The scroll offset is captured from the live view only while the dialog is
     * showing; otherwise onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View svRoot = this.trackInfoView.findViewById(R.id.scrollview);
            if (svRoot != null) {
                this.trackInfoScrollY = svRoot.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on every start, so changes made elsewhere while this activity
        // was stopped take effect.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3, the same value every play
        // intent and playlist hand-off in this activity uses.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound in onStop.
        if (!this.audioCacheBound) {
            this.bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
        // this process arrive. The null checks prevent double registration, and onStop nulls the
        // fields so the next start registers again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Does nothing while audioService is null; after the first bind it refreshes from the
        // service kept in the field.
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so an in-flight result is not overwritten.
        if (this.playlistExpandable && !Shoutcastradio_1585266424_0b06820955_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding resets both bind flags, so onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Removing the runnable from both views ends the one-second poll while the activity is
        // stopped.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Dropping the cached views makes the next updateNowPlayingUi and state broadcast look
        // them up again and rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor) {
        // A primaryColor of -1 means no swatch color and leaves the controls background unchanged.
        // statusBarColor goes to applyThemeColor, where -1 means the theme color.
        if (primaryColor != -1) {
            this.toolbarSwatchColor = primaryColor;
            LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Private named preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the list scrolls to row 0.
            int resumeListItem = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(resumeListItem);
            }
        }
    }

    /**
     * The list position and track state go to the activity's own preferences, not the named file
     * that holds the shuffle and repeat modes. When no row is fully visible (NO_POSITION), the list is
     * stored at the top.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            SharedPreferences prefs;
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            if ((prefs = this.getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (this.playlist != null) {
                        // Stores the playlist's playback state by enum name and its current index,
                        // which may be -1.
                        String stateName = this.playlist.playbackState.name();
                        editor.putString(PREF_PLAYER_STATE, stateName);
                        int curTrack = this.playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, curTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the activity's playlist exist and isSameAs accepts the
     * service's playlist; a null service playlist is passed to isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            result = this.playlist.isSameAs(audioPlaylist);
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Before API 23 the settings permission is granted at install, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private boolean hasTelephony() {
        boolean hasTel = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm != null) {
            // If no TelephonyManager is available, the device is assumed to have telephony.
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means the device has no phone radio, as on Wi-Fi-only tablets.
            hasTel = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTel;
    }

    /**
     * Only a fully mounted, writable volume matches "mounted"; a read-only mount reports a
     * different state and returns false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, startProgressWhenReady stays true and onCreateOptionsMenu
     * starts the spinner; otherwise the spinner starts now and the flag is cleared.
     */
    private void showRefreshProgress() {
        this.startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_action_view);
            this.startProgressWhenReady = false;
        }
    }

    /**
     * Clears the spinner and the deferred request, so a later menu build does not start it.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Runs only while the service holds this playlist. The title is written only when the title
     * view is not cached, which after onStop or playTrack forces a refresh. Time text follows the
     * service position, and the one-second poll is restarted while playing.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // The runnable is removed before it is posted, so repeated calls keep a single
                    // poll chain instead of stacking several.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            // Buttons reflect the service's playing flag; updatePlayButtons still shows play
            // unless the playlist is this activity's.
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1585266424_0b06820955_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585266424_0b06820955_playlist.json");
        // The playlist is handed to the manager through its static holder before the service
        // starts, so the save request finds it there.
        Shoutcastradio_1585266424_0b06820955_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Hands the manager a playlist built with this screen's name, source, shuffle, repeat and
     * owner, together with the four resource array ids, and asks it to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1585266424_0b06820955_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Shoutcastradio_1585266424_0b06820955/radio_playlist_111";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = this.getPlaylistOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = this.getClass().getName();
        Shoutcastradio_1585266424_0b06820955_PlaylistManager.setLoadedPlaylist(pe.build());
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1585266424_0b06820955_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1585266424_0b06820955_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1585266424_0b06820955_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1585266424_0b06820955_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Shoutcastradio_1585266424_0b06820955_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshProgress();
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1585266424_0b06820955));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored after each playlist change.
        this.restoreListPosition();
        // Autoplay is consumed here only when the service is already bound; otherwise
        // onServiceConnected consumes it. Playback starts only if the service is stopped, or
        // paused on a different playlist, so a track already playing is not interrupted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean changedPlaylist = !this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && changedPlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // With no explicit index and no pending autoplay there is nothing to consume.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean changedPlaylist = !this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && changedPlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one; a missing file starts expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioIsCurrentlyPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Computed before this.playlist is replaced. It is true when the service has no
                // playlist or holds the old one, so the service is moved to the new playlist after
                // the swap.
                audioIsCurrentlyPlaying = Shoutcastradio_1585266424_0b06820955.this.audioService != null && (Shoutcastradio_1585266424_0b06820955.this.audioService.getPlaylist() == null || Shoutcastradio_1585266424_0b06820955.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585266424_0b06820955.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap, so the previous playlist's mode carries over,
                // while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585266424_0b06820955.this.getPlaylistOrder();
                loadedPlaylist = Shoutcastradio_1585266424_0b06820955_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1585266424_0b06820955.this.playlist = loadedPlaylist;
                    Shoutcastradio_1585266424_0b06820955.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585266424_0b06820955.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so the current index is
                    // restored before rows are drawn and before autoplay is consumed.
                    Shoutcastradio_1585266424_0b06820955.this.syncServicePlaylist(Shoutcastradio_1585266424_0b06820955.this.playlist);
                    Shoutcastradio_1585266424_0b06820955.this.refreshAdapter();
                    // A loaded playlist is saved back through the manager.
                    Shoutcastradio_1585266424_0b06820955.this.savePlaylist();
                    if (audioIsCurrentlyPlaying) {
                        Shoutcastradio_1585266424_0b06820955.this.audioService.setPlaylist(Shoutcastradio_1585266424_0b06820955.this.playlist);
                        Shoutcastradio_1585266424_0b06820955.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1585266424_0b06820955.this.updateNowPlayingUi();
                    // As in onServiceConnected, the elapsed time blinks when the service is paused
                    // on this playlist.
                    if (Shoutcastradio_1585266424_0b06820955.this.audioService != null && Shoutcastradio_1585266424_0b06820955.this.isPlayingThisPlaylist() && Shoutcastradio_1585266424_0b06820955.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null) {
                        Shoutcastradio_1585266424_0b06820955.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: fall back to building the playlist from resources.
                Shoutcastradio_1585266424_0b06820955.this.expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                audioIsCurrentlyPlaying = Shoutcastradio_1585266424_0b06820955.this.audioService != null && (Shoutcastradio_1585266424_0b06820955.this.audioService.getPlaylist() == null || Shoutcastradio_1585266424_0b06820955.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1585266424_0b06820955.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1585266424_0b06820955.this.getPlaylistOrder();
                loadedPlaylist = Shoutcastradio_1585266424_0b06820955_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1585266424_0b06820955.this.playlist = loadedPlaylist;
                    Shoutcastradio_1585266424_0b06820955.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1585266424_0b06820955.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1585266424_0b06820955.this.syncServicePlaylist(Shoutcastradio_1585266424_0b06820955.this.playlist);
                    Shoutcastradio_1585266424_0b06820955.this.refreshAdapter();
                    if (audioIsCurrentlyPlaying) {
                        Shoutcastradio_1585266424_0b06820955.this.audioService.setPlaylist(Shoutcastradio_1585266424_0b06820955.this.playlist);
                        Shoutcastradio_1585266424_0b06820955.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Shoutcastradio_1585266424_0b06820955.this.hideRefreshProgress();
            } else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585266424_0b06820955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name.
                    // Only ERROR_EXPANDING is acted on.
                    switch (PlaylistStatus.valueOf(status)) {
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Shoutcastradio_1585266424_0b06820955.this.hideRefreshProgress();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service is not playing this activity's playlist,
            // so another screen's playback never changes this UI.
            if (!Shoutcastradio_1585266424_0b06820955.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String stateMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                // A missing STATE extra passes null to valueOf, which throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateMessage)) {
                    case Stopped: {
                        if (Shoutcastradio_1585266424_0b06820955.this.seekBar == null) {
                            Shoutcastradio_1585266424_0b06820955.this.seekBar = (SeekBar)Shoutcastradio_1585266424_0b06820955.this.findViewById(R.id.seekbar);
                        }
                        if (Shoutcastradio_1585266424_0b06820955.this.seekBar != null) {
                            Shoutcastradio_1585266424_0b06820955.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText("0:00");
                        Shoutcastradio_1585266424_0b06820955.this.updatePlayButtons(false);
                        if (Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null && Shoutcastradio_1585266424_0b06820955.this.timeCurrentView != null) {
                            Shoutcastradio_1585266424_0b06820955.this.blinkTimer.stop();
                            Shoutcastradio_1585266424_0b06820955.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (Shoutcastradio_1585266424_0b06820955.this.statusText != null && !Shoutcastradio_1585266424_0b06820955.this.statusText.equals(Shoutcastradio_1585266424_0b06820955.this.getString(R.string.no_track))) {
                            Shoutcastradio_1585266424_0b06820955.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (Shoutcastradio_1585266424_0b06820955.this.audioService != null) {
                            Shoutcastradio_1585266424_0b06820955.this.setTrackTitle(Shoutcastradio_1585266424_0b06820955.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the user can stop a stream that is
                        // still buffering.
                        Shoutcastradio_1585266424_0b06820955.this.updatePlayButtons(true);
                        if (Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null && Shoutcastradio_1585266424_0b06820955.this.timeCurrentView != null) {
                            Shoutcastradio_1585266424_0b06820955.this.blinkTimer.stop();
                            Shoutcastradio_1585266424_0b06820955.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Shoutcastradio_1585266424_0b06820955.this.seekBar != null) {
                            Shoutcastradio_1585266424_0b06820955.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1585266424_0b06820955.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Shoutcastradio_1585266424_0b06820955.this.updateNowPlayingUi();
                        Shoutcastradio_1585266424_0b06820955.this.updatePlayButtons(true);
                        if (Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null && Shoutcastradio_1585266424_0b06820955.this.timeCurrentView != null) {
                            Shoutcastradio_1585266424_0b06820955.this.blinkTimer.stop();
                            Shoutcastradio_1585266424_0b06820955.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Only Paused starts the blink. Stopped, Preparing and Playing stop it and
                    // force the time visible.
                    case Paused: {
                        Shoutcastradio_1585266424_0b06820955.this.updatePlayButtons(false);
                        if (Shoutcastradio_1585266424_0b06820955.this.blinkTimer != null) {
                            Shoutcastradio_1585266424_0b06820955.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = Shoutcastradio_1585266424_0b06820955.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1585266424_0b06820955.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1585266424_0b06820955.this.seekBar.setProgress(pos);
                    Shoutcastradio_1585266424_0b06820955.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1585266424_0b06820955.this.setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. While the service is stopped, other text
                // blanks the title unless it already shows no_track.
                String stateMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                if (stateMessage != null && stateMessage.length() != 0) {
                    if (Shoutcastradio_1585266424_0b06820955.this.audioService != null && Shoutcastradio_1585266424_0b06820955.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1585266424_0b06820955.this.statusText != null && !Shoutcastradio_1585266424_0b06820955.this.statusText.equals(Shoutcastradio_1585266424_0b06820955.this.getString(R.string.no_track))) {
                        stateMessage = "";
                    }
                } else {
                    stateMessage = Shoutcastradio_1585266424_0b06820955.this.getString(R.string.no_track);
                }
                Shoutcastradio_1585266424_0b06820955.this.setTrackTitle(stateMessage);
            } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1585266424_0b06820955.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk for each playlist track in the background
     * and returns whether any record changed; onPostExecute then redraws the rows. The
     * cancellation check at each track lets cancel from onStop end the loop between tracks.
     */
    final class SyncCacheTask
    extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Shoutcastradio_1585266424_0b06820955 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int trackIndex;
            int numTracks;
            boolean dataChanged = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Queued downloads are started only while the device is online.
                boolean startQueuedDownloads = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, so no track counts as now playing.
                    AudioItem serviceItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    numTracks = this.activity.playlist.size();
                    trackIndex = 0;
                    while (trackIndex < numTracks && !this.isCancelled()) {
                        AudioItem playlistItem = this.activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            boolean isNowPlaying = playlistItem.isSameAs(serviceItem);
                            // A cached flag whose file is gone is cleared. A DOWNLOADED record
                            // without the flag gets the flag if its file exists, or is reset to
                            // NONE if not.
                            if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean showCached = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!showCached) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean showCached = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (showCached) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cachedState = cacheItem.state;
                                if (startQueuedDownloads && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isNowPlaying)) {
                                    // Stale PLAYING or STREAMING marks on tracks that are not now
                                    // playing become STOPPED.
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            if (isPlaying && isNowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    // The now-playing track is marked STREAMING or PLAYING while
                                    // the service plays, PAUSED while paused, and left alone
                                    // otherwise.
                                    CacheItem.CacheState playingState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    this.activity.audioCacheService.setItemStatus(fromUri, playingState);
                                    dataChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                        ++trackIndex;
                    }
                } else {
                    // Without a service only the file reconciliation runs; playing states are left
                    // unchanged.
                    numTracks = this.activity.playlist.size();
                    trackIndex = 0;
                    while (trackIndex < numTracks && !this.isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                boolean showCached = this.activity.cachedFileExists(cacheItem.fileName);
                                if (cacheItem.cached) {
                                    if (!showCached) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (showCached) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                        ++trackIndex;
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // doInBackground always returns a Boolean, so the unboxing cast holds.
            boolean dataChanged = (Boolean)res;
            if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
